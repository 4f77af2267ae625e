package app.video.core.player.view;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its callback once a second (message 1) while one is set; the video view uses it to keep
 * the screen on only while the video plays. Clearing the callback and message 1 stops it.
 */
public class PlaybackTicker {
    public Runnable callback;
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1 && callback != null) {
            callback.run();
            PlaybackTicker.this.handler.sendEmptyMessageDelayed(1, 1000L);
        }
        return true;
    });

    public void start(Runnable callback) {
        this.callback = callback;
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }
}
