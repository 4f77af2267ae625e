/*
 * Rate dialog callback exposed as a single shared instance; logValue only formats the given number
 * with Integer.toString.
 */
package app.main.listeners;

import com.mp.videoplayer.activity.MainActivity;

import app.rate.RateDialogCallback;

public final class IntLogListener implements RateDialogCallback {
    public static final IntLogListener instance = new IntLogListener();

    public final void logValue(int value) {
        MainActivity.Companion companion = MainActivity.Companion;
        Integer.toString(value);
    }
}
