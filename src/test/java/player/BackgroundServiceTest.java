/*
 * Prepares and starts a player on clip a, then hands it to VideoPlaybackService together with a
 * two-file list [a, b] and current path a. The service should start in the foreground with a
 * notification. Each later step sends a notification action through onStartCommand and checks the
 * service's player and current path.
 */
package player;

import launcher.HostMedia;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.media.video.player.abMediaPlayer;
import com.mp.videoplayer.video.services.VideoPlaybackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A handed-over player plays on in the service; the notification's next, play/pause and close act on it, and the end of a file plays the next. */
    @Test
    public void serviceTakesPlayerAndObeysNotification() throws Exception {
        String a = HostMedia.make(tmp.getRoot(), "a.mp4", 3).getPath();
        String b = HostMedia.make(tmp.getRoot(), "b.mp4", 3).getPath();
        abMediaPlayer player = new abMediaPlayer();
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(a), null);
        player.prepareAsync();
        // Idling runs the asynchronous prepare to completion before start is called.
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
        VideoPlaybackService service = Robolectric.buildService(VideoPlaybackService.class).create().get();
        // Passes the list [a, b], with a as the current path.
        service.attachPlayer(player, 3, new Stack<>(), new ArrayList<>(Arrays.asList(a, b)), 0, 0, false, a);
        assertTrue(service.playing);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The toggle action pauses the player that is playing.
        service.onStartCommand(new Intent("action_toggle_pause_noti"), 0, 1);
        assertFalse(service.player.isPlaying());
        // Next moves to b, and idling lets the new file prepare and start.
        service.onStartCommand(new Intent("action_next"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(b, service.currentPath);
        assertTrue(service.player.isPlaying());
        service.onStartCommand(new Intent("action_previous"), 0, 3);
        // Sends previous, then advances the looper 4 seconds, past the 3-second length of each
        // clip, and expects b again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(b, service.currentPath);
        // The close action leaves the service without a player.
        service.onStartCommand(new Intent("video.player.music.action_close"), 0, 4);
        assertNull(service.player);
    }
}
