/*
 * Click handler that starts VideoSrchActivity from the main activity with a plain explicit intent
 * and ignores the clicked view.
 */
package app.main.listeners;

import android.content.Intent;
import android.view.View;

import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.activity.VideoSrchActivity;

public final class VideoSearchClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        MainActivity.Companion companion = MainActivity.Companion;
        // No extras are attached, so the search screen opens with no query or state from the main
        // screen.
        activity.startActivity(new Intent(activity, VideoSrchActivity.class));
    }

    public VideoSearchClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
