/*
 * Reacts to storage being ejected or mounted. On eject it saves the queue, marks storage as
 * unmounted and closes files on external storage. On mount it counts the mount, reloads the queue,
 * marks storage as mounted and broadcasts queue and metadata changes; any other action is ignored.
 */
package app.service.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mp.videoplayer.audio.service.MediaPlaybackService;

public class MediaMountReceiver extends BroadcastReceiver {

    public final MediaPlaybackService service;

    public MediaMountReceiver(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The intent must carry an action, and an eject intent must carry a data URI, since both
        // are used without a null check.
        if (action.equals("android.intent.action.MEDIA_EJECT")) {
            // The queue is saved before storage is marked unavailable and its files are closed.
            this.service.saveQueue(true);
            this.service.storageMounted = false;
            String path = intent.getData().getPath();
            this.service.closeExternalStorageFiles();
        } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            this.service.mediaMountedCount++;
            this.service.reloadQueue();
            this.service.storageMounted = true;
            this.service.notifyChange("com.android.music.queuechanged");
            this.service.notifyChange("com.android.music.metachanged_aby");
        }
    }
}
