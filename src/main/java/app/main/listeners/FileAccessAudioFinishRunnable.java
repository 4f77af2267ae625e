/*
 * Deferred close for the audio file access screen: if the screen is still open, it posts the
 * "fileren" string on the default EventBus and then finishes the activity.
 */
package app.main.listeners;

import com.mp.videoplayer.activity.fayalaccessaudio;

public class FileAccessAudioFinishRunnable implements Runnable {
    public final fayalaccessaudio activity;

    public FileAccessAudioFinishRunnable(fayalaccessaudio activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!this.activity.isFinishing()) {
            try {
                org.greenrobot.eventbus.EventBus.getDefault().post("fileren");
            } catch (Throwable e) {
                // A failed post is printed and ignored, so the activity still finishes.
                e.printStackTrace();
            }
            this.activity.finish();
        }
    }
}
