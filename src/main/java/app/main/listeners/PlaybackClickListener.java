/*
 * Click handler that opens the player for the current mode: the video player screen when the
 * application-wide videoMode flag is set, and otherwise the audio playback screen.
 */
package app.main.listeners;

import android.content.Intent;
import android.view.View;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.audio.activ.Activity_Playback;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

public final class PlaybackClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        // The flag is read at click time, so a mode change made before the tap is picked up.
        if (MyApplication.AppState.videoMode) {
            activity.startActivity(new Intent(activity, VideoPlayActivity.class));
        } else {
            activity.startActivity(new Intent(activity, Activity_Playback.class));
        }
    }

    public PlaybackClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
