/*
 * Checks that typing on the video search screen lists matching videos and that a tap plays one.
 * Two videos are made under the root taken from AppUtils.externalStoragePath. Environment and the
 * media provider are pointed there, and the test waits for the fragment's load task and then its
 * search task. The tap must start VideoPlayActivity with only the tapped video queued.
 */
package videolib;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.providers.media.MediaProvider;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoSrchActivity;
import com.mp.videoplayer.video.sakalam.sak_search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import app.util.AppUtils;

import launcher.HostMedia;

/** Typing a name on the video search screen lists the matching videos; a tap plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {
    @Test
    public void typeFindPlay() throws Exception {
        // the storage walk starts at the root the app took when it started
        File root = new File(AppUtils.externalStoragePath);
        HostMedia.make(root, "Movies/Trips/sea walk.mp4", 1);
        HostMedia.make(root, "Movies/Clips/park.mp4", 1);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        VideoSrchActivity activity = Robolectric.buildActivity(VideoSrchActivity.class).setup().get();
        sak_search search = (sak_search) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // A null loadTask also ends the wait, for the case where no load was ever started.
        waitFor(() -> search.loadTask == null || search.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("WALK", false);
        waitFor(() -> search.searchTask == null || search.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, search.mediaAdapter.items.size());
        assertEquals("sea walk.mp4", search.mediaAdapter.items.get(0).name);

        // Laying out at 480x800 creates child 0 so it can be clicked.
        search.recyclerView.measure(0, 0);
        search.recyclerView.layout(0, 0, 480, 800);
        search.recyclerView.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mp.videoplayer.video.activity.VideoPlayActivity", started.getComponent().getClassName());
        // The queue handed to the player through pendingPlaylist holds just the tapped video's
        // path.
        assertEquals(List.of(search.mediaAdapter.items.get(0).path), MyApplication.AppState.pendingPlaylist);
    }
}
