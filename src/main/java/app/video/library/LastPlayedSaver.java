/*
 * Posts the string "last_played" on the default EventBus, reaching subscribers registered for
 * String events.
 */
package app.video.library;

import org.greenrobot.eventbus.EventBus;

public class LastPlayedSaver implements Runnable {
    @Override
    public void run() {
        EventBus.getDefault().post("last_played");
    }
}
