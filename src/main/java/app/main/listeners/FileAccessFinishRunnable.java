/*
 * Deferred close for the file access activity: when it isn't already finishing, default EventBus
 * subscribers receive the "fileren" string and then the activity finishes.
 */
package app.main.listeners;

import com.mp.videoplayer.activity.fayalaccess;

public class FileAccessFinishRunnable implements Runnable {
    public final fayalaccess activity;

    public FileAccessFinishRunnable(fayalaccess activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!this.activity.isFinishing()) {
            try {
                org.greenrobot.eventbus.EventBus.getDefault().post("fileren");
            } catch (Throwable e) {
                // Any error from posting is printed and swallowed, so the finish() call below
                // still runs.
                e.printStackTrace();
            }
            this.activity.finish();
        }
    }
}
