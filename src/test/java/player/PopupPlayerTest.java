/*
 * The popup service gets its playlist from the static MyApplication.AppState.pendingPlaylist and
 * its start index and time from intent extras. It is built with create followed by startCommand,
 * and idling lets the player prepare and start. The test then checks the start point, toggles
 * playback by tapping the render view, and lets time pass to reach the next file.
 */
package player;

import launcher.HostMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.video.services.videoflt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Popup: the handed-over list plays from the given index and time; tapping pauses; the end plays the next file. */
    @Test
    public void playsHandedOverListInPopup() throws Exception {
        String a = HostMedia.make(tmp.getRoot(), "a.mp4", 4).getPath();
        String b = HostMedia.make(tmp.getRoot(), "b.mp4", 4).getPath();
        // Set before the service starts, because the intent carries only the index and the time.
        MyApplication.AppState.pendingPlaylist = new ArrayList<>(Arrays.asList(a, b));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), videoflt.class).setAction(videoflt.ACTION_START)
                .putExtra("currentpos", 0).putExtra("key_vidtme", 1500L);
        videoflt popup = Robolectric.buildService(videoflt.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(popup.isPlaying());
        assertEquals(a, popup.mediaPlayer.getDataSource());
        assertTrue(popup.mediaPlayer.getCurrentPosition() >= 1500L);
        // Each tap on the render view toggles playback, so two taps leave it playing.
        popup.renderView.performClick();
        assertFalse(popup.isPlaying());
        popup.renderView.performClick();
        // Playback starts at 1.5 s into a 4-second clip, so 3 more seconds pass its end and b
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(b, popup.mediaPlayer.getDataSource());
        assertTrue(popup.isPlaying());
    }
}
