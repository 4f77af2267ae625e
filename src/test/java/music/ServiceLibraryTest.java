/*
 * Installs three 2-second songs, grants read access to storage and loads the service's library
 * with LibraryLoadTask, blocking until the task reports success. It then walks the browse tree
 * from the root, through the album list, into one album's songs. Finally it plays the second song
 * through the session callback and reads the service's state.
 */
package music;

import static launcher.Host.waitFor;
import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import com.mp.videoplayer.audio.service.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.auto.library.LibraryLoadTask;
import app.auto.library.QueueBuilder;
import playback.aidl.IPlaybackService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Controllers browse the library through the service's media browser and play from it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLibraryTest {
    @Test
    public void browserListsAlbumsAndPlaysFromTheirSongs() throws Exception {
        SongStore.install(3, 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // A one-element array lets the anonymous listener set the flag that the polling lambda
        // reads.
        final boolean[] loaded = {false};
        new LibraryLoadTask(service.library, new MediaPlaybackService.ServiceLibraryListener() {
            @Override
            public void onLibraryLoaded(boolean success) {
                loaded[0] = success;
            }
        }).execute();
        waitFor(() -> loaded[0]);
        // The root offers four browse categories.
        assertEquals(4, service.children("__ROOT__").size());
        List<MediaBrowserCompat.MediaItem> albums = service.children("__BY_ALBUM__");
        // All three songs share one album_id, so the album list holds a single entry.
        assertEquals(1, albums.size());
        List<MediaBrowserCompat.MediaItem> songs = service.children(albums.get(0).getMediaId());
        assertEquals(3, songs.size());
        // the artist queue holds the artist's album
        assertEquals(1, QueueBuilder.buildArtistQueue(service.library).size());
        assertTrue(songs.get(1).isPlayable());
        // The second song is row id 2, and idling the main looper runs the posted playback work
        // before audioId is read.
        service.new SessionCallback().onPlayFromMediaId(songs.get(1).getMediaId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.audioId);
        assertTrue(service.playing);
        assertFalse(IPlaybackService.Stub.asInterface(service.onBind(new Intent())).isFavorite());
    }
}
