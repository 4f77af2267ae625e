/*
 * A single test that makes a 10-second clip and stores a saved position into the view's own
 * preferences before the clip is opened. It then checks playback starts at or past that position,
 * moves to a new position, and reads back the saved keys.
 */
package player;

import launcher.HostMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.mp.videoplayer.video.widget.ABVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.video.library.VideoFileUtils;

@RunWith(RobolectricTestRunner.class)
public class ABVideoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Resume: a file opens at its saved position and plays; the position it is left at is saved again. */
    @Test
    public void resumesAtSavedPositionAndSavesItAgain() throws Exception {
        String path = HostMedia.make(tmp.getRoot(), "a.mp4", 10).getPath();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ABVideoView view = new ABVideoView(activity);
        SharedPreferences prefs = view.preferences;
        // Saves 4000 ms out of a 10000 ms duration.
        VideoFileUtils.saveProgress(path, 4000L, 10000L, prefs, true);

        view.videoPath = path;
        view.uri = Uri.parse(path);
        view.openVideo();
        // Idling the main looper lets the posted prepare, seek and start run before playback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.isPlaying());
        assertTrue(view.mediaPlayer.getCurrentPosition() >= 4000L);
        view.seekTo(6000L);
        shadowOf(Looper.getMainLooper()).idle();
        view.pause();
        view.savePosition(path, true);
        // The saved position sits under the path followed by "lastpos".
        assertEquals(6000L, prefs.getLong(path + "lastpos", 0L));
        // prog100 holds percent played: 6000 of 10000 ms gives 60.
        assertEquals(60, prefs.getInt(path + "prog100", 0));
    }
}
