/*
 * Deferred task that fires the main activity's settings click handler, as if that control had been
 * tapped, unless the activity is already finishing.
 */
package app.main.listeners;

import android.view.View;

import com.mp.videoplayer.activity.MainActivity;

public final class DelayedClickRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        // A finishing activity is skipped so the deferred work never acts on one that is being
        // closed.
        if (!mainActivity.isFinishing()) {
            View.OnClickListener onClickListener = mainActivity.settingsClickListener;
            if (onClickListener != null) {
                // The handler gets a null view, so it must not depend on its argument.
                onClickListener.onClick(null);
            }
        }
    }

    public DelayedClickRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
