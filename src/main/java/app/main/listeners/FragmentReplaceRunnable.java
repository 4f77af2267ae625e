/*
 * Deferred task that shows the given support fragment in the activity's container_body, tagged
 * with the activity's fragmentTag, after it removes any framework fragment held in that container.
 * It does nothing once the activity is finishing, and any exception from either transaction is
 * printed and dropped.
 */
package app.main.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

public final class FragmentReplaceRunnable implements Runnable {
    public final Fragment fragment;
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Fragment fragment = this.fragment;
        MainActivity.Companion companion = MainActivity.Companion;
        if (!mainActivity.isFinishing()) {
            try {
                // The framework settings fragment leaves the container too.
                android.app.Fragment settings = mainActivity.getFragmentManager().findFragmentById(R.id.container_body);
                if (settings != null) mainActivity.getFragmentManager().beginTransaction().remove(settings).commitAllowingStateLoss();
                FragmentManager supportFragmentManager = mainActivity.getSupportFragmentManager();
                FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
                beginTransaction.replace((int) R.id.container_body, fragment, mainActivity.fragmentTag);
                // Allowing state loss lets the swap commit even after the activity's state was
                // saved, where a plain commit() would throw.
                beginTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public FragmentReplaceRunnable(MainActivity mainActivity, Fragment fragment) {
        this.activity = mainActivity;
        this.fragment = fragment;
    }
}
