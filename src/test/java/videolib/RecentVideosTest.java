/*
 * Checks that the recently added screen lists videos newest first and leaves out a video in a
 * dot-folder. It also checks that the menu toggle lets VideoFileUtils.scanDeviceVideos find that
 * hidden video. Storage is a temporary folder exposed through ShadowEnvironment and a registered
 * MediaProvider, and the screen is a DetailFragment added to a plain AppCompatActivity.
 */
package videolib;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.FrameLayout;

import com.android.providers.media.MediaProvider;

import androidx.appcompat.app.AppCompatActivity;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.clip.fragment.DetailFragment;
import app.video.library.VideoFileUtils;
import launcher.HostMedia;

/** The recently added screen lists the newest videos first and shows hidden ones only when asked. */
@RunWith(RobolectricTestRunner.class)
public class RecentVideosTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits until loadTask has finished and the adapter's items are set, then returns the names in
     * display order.
     */
    static List<String> shown(DetailFragment fragment) throws InterruptedException {
        waitFor(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED && fragment.adapter.items != null);
        List<String> names = new ArrayList<>();
        for (MediaWrapper video : fragment.adapter.items) names.add(video.name);
        return names;
    }

    @Test
    public void newestFirstAndHiddenOnRequest() throws Exception {
        File root = tmp.getRoot();
        // secret.mp4 sits under .private, a dot-folder. sea.mp4 gets a far older modification time
        // than park.mp4, so newest first means park, then sea.
        HostMedia.make(root, "Movies/.private/secret.mp4", 1);
        HostMedia.make(root, "Movies/Trips/sea.mp4", 1).setLastModified(1_000_000_000L);
        HostMedia.make(root, "Movies/Clips/park.mp4", 1);
        // Environment and the "media" content provider must both point at the temporary root
        // before the fragment starts its load.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container is given the id the fragment transaction adds into.
        container.setId(R.id.container_body);
        activity.setContentView(container);
        DetailFragment fragment = new DetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container_body, fragment).commitNow();
        assertEquals(List.of("park.mp4", "sea.mp4"), shown(fragment));

        // the menu's toggle lets the storage walk (a swipe) find the hidden folder's video
        assertEquals(2, VideoFileUtils.scanDeviceVideos(null, activity).size());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_showHiden));
        ArrayList<String> walked = new ArrayList<>();
        for (MediaWrapper video : VideoFileUtils.scanDeviceVideos(null, activity)) walked.add(video.name);
        assertEquals(List.of("park.mp4", "secret.mp4", "sea.mp4"), walked);
    }
}
