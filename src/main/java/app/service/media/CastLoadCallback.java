/*
 * Handles the result of loading media on a cast receiver. It always notifies the service that the
 * cast connection updated and marks cast media as loaded. On success it seeks to the start and
 * starts playback if it is not already playing; on failure it clears the loaded flag again.
 */
package app.service.media;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.mp.videoplayer.audio.service.MediaPlaybackService;
import com.mp.videoplayer.audio.service.MediaPlaybackService.ServiceCastHandler;

public class CastLoadCallback implements ResultCallback {
    public final ServiceCastHandler serviceHandler;

    public CastLoadCallback(ServiceCastHandler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    @Override
    public void onResult(Result result) {
        // The result must be a RemoteMediaClient.MediaChannelResult or this cast throws.
        RemoteMediaClient.MediaChannelResult mediaChannelResult = (RemoteMediaClient.MediaChannelResult) result;
        serviceHandler.service.notifyChange("com.android.music.castupdateconnected");
        serviceHandler.service.castMediaLoaded = true;
        if (mediaChannelResult.getStatus().isSuccess()) {
            serviceHandler.service.seekTo(0L);
            MediaPlaybackService mediaPlaybackService2 = serviceHandler.service;
            if (!mediaPlaybackService2.playing) {
                mediaPlaybackService2.play();
                return;
            }
            return;
        }
        // Reached only when the status is not successful, undoing the flag set above.
        serviceHandler.service.castMediaLoaded = false;
        StringBuilder sb2 = new StringBuilder("Media loaded NOT successfully: ");
        sb2.append(mediaChannelResult.getStatus());
        sb2.toString();
    }
}
