/*
 * Deferred refresh of the main screen's now-playing view and cast mini view from the stored
 * preferences, followed by setting the activity's resumeRefresh flag.
 */
package app.main.listeners;

import android.content.SharedPreferences;

import com.mp.videoplayer.activity.MainActivity;

import app.cast.CastManager;
import app.util.MediaUtils;

public final class MainUpdateRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        boolean isConnected;
        MainActivity mainActivity = this.activity;
        if (!mainActivity.isFinishing()) {
            SharedPreferences sharedPreferences = mainActivity.prefs;
            CastManager castManager = mainActivity.castHelper;
            // Without a cast manager the views are drawn as not connected instead of failing on
            // null.
            if (castManager == null) {
                isConnected = false;
            } else {
                isConnected = castManager.isConnected();
            }
            MediaUtils.updateNowPlayingView(sharedPreferences, mainActivity, isConnected, mainActivity.nowPlayingView, mainActivity.castMiniView);
            // The flag is set only after a refresh has actually run, and a finishing activity
            // leaves it unchanged.
            mainActivity.resumeRefresh = true;
        }
    }

    public MainUpdateRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
