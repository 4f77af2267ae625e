package app.main.listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mp.videoplayer.activity.MainActivity;

/**
 * Completion callback for a remote-config fetch; starts a RemoteConfigSyncTask only when the task
 * reports success.
 */
public final class RemoteConfigFetchListener implements OnCompleteListener {
    public final d.e.d.v.g_2 remoteConfig;
    public final MainActivity mainActivity;

    @Override
    public final void onComplete(Task task) {
        MainActivity activity = this.mainActivity;
        d.e.d.v.g_2 config = this.remoteConfig;
        MainActivity.Companion companion = MainActivity.Companion;
        // On a failed fetch nothing is synced, so the previous config stays in use.
        if (task.o()) {
            new RemoteConfigSyncTask(activity, config).execute(new Void[0]);
        }
    }

    public RemoteConfigFetchListener(MainActivity mainActivity, d.e.d.v.g_2 remoteConfig) {
        this.mainActivity = mainActivity;
        this.remoteConfig = remoteConfig;
    }
}
