/*
 * Deferred task that clears exitRequested on the main activity; unlike the other runnables here,
 * it does not check isFinishing first.
 */
package app.main.listeners;

import com.mp.videoplayer.activity.MainActivity;

public final class ResetFlagRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        mainActivity.exitRequested = false;
    }

    public ResetFlagRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
