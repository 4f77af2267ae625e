package videolib;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import app.util.AppUtils;

import mediastore.MediaStoreTest;

/** Typing a name on the video search screen lists the matching videos; a tap plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {
    static void settle(AsyncTask task) throws InterruptedException {
        for (int i = 0; i < 200 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typeFindPlay() throws Exception {
        // the storage walk starts at the root the app took when it started
        File root = new File(AppUtils.externalStoragePath);
        MediaStoreTest.make(root, "Movies/Trips/sea walk.mp4", "testsrc=d=1:s=160x120");
        MediaStoreTest.make(root, "Movies/Clips/park.mp4", "testsrc=d=1:s=160x120");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        VideoSrchActivity activity = Robolectric.buildActivity(VideoSrchActivity.class).setup().get();
        sak_search search = (sak_search) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        settle(search.loadTask);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("WALK", false);
        settle(search.searchTask);
        assertEquals(1, search.mediaAdapter.items.size());
        assertEquals("sea walk.mp4", search.mediaAdapter.items.get(0).name);

        search.recyclerView.measure(0, 0);
        search.recyclerView.layout(0, 0, 480, 800);
        search.recyclerView.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mp.videoplayer.video.activity.VideoPlayActivity", started.getComponent().getClassName());
        assertEquals(List.of(search.mediaAdapter.items.get(0).path), MyApplication.AppState.pendingPlaylist);
    }
}
