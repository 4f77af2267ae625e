/*
 * Completion callback for a remote config fetch: on success it starts a RemoteConfigSyncTask with
 * the activity and config instance, and failed tasks are ignored.
 */
package app.main.listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mp.videoplayer.activity.MainActivity;

public final class RemoteConfigFetchListener implements OnCompleteListener<Boolean> {
    public final FirebaseRemoteConfig remoteConfig;
    public final MainActivity mainActivity;

    @Override
    public final void onComplete(Task<Boolean> task) {
        MainActivity activity = this.mainActivity;
        FirebaseRemoteConfig config = this.remoteConfig;
        MainActivity.Companion companion = MainActivity.Companion;
        if (task.isSuccessful()) {
            // Success alone triggers the sync; the task's Boolean result is not read, so the sync
            // runs whether it is true or false.
            new RemoteConfigSyncTask(activity, config).execute(new Void[0]);
        }
    }

    public RemoteConfigFetchListener(MainActivity mainActivity, FirebaseRemoteConfig remoteConfig) {
        this.mainActivity = mainActivity;
        this.remoteConfig = remoteConfig;
    }
}
