/*
 * Drives the video playlist screens under Robolectric through three paths: a folder selection on
 * the home list fills a new playlist, the player adds its own video to a new playlist, and the
 * player's queue sheet reorders its list. Before each test the static database instance is cleared
 * and the storage root is taken from Home.storage(). Paths such as Movies/Trips/sea.mp4 and
 * Movies/Clips/park.mp4 are built under that root. Dialog steps are followed by idling the main
 * looper, because the next dialog or the database write is posted rather than done at once.
 */
package videolib;

import launcher.HostMedia;
import mediastore.HomeTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static launcher.Host.waitFor;
import static mediastore.HomeTest.shown;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.activity.VideoPlayActivity;
import com.mp.videoplayer.video.db.AppDatabase;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.clip.fragment.PlaylistDetailFragment;
import app.clip.fragment.QueueDialog;
import app.clip.fragment.PlaylistFragment;
import app.clip.fragment.VideoFolderFragment;
import app.data.playlist.VideoPlaylistDetailEntity;
import app.playlist.dao.VideoPlaylistDao;

/** Video playlists from the home screen: fill one from the folder list and from the player, open it, play, reorder, remove. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistScreensTest {
    /**
     * Home.freshBus runs after every test, so the next test starts from what it sets up rather
     * than from this test's leftovers.
     */
    @After
    public void newBus() throws Exception {
        Home.freshBus();
    }

    /**
     * Storage root from Home.storage(); the tests build their video paths under it.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance stops a database held from an earlier test from being
        // reused, so AppDatabase.getDatabase is left to open one for this test.
        AppDatabase.instance = null;
        root = Home.storage();
    }

    /**
     * Precondition: the latest dialog is the add-to-playlist list, or the first cast throws. Row 0
     * of that list opens the name dialog, which gets the name and OK. Each idle lets the posted
     * step finish before the next dialog is read.
     */
    static void create(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.playlist_name)).setText(name);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only file names, in row order, so that "…/Movies/Trips/sea.mp4" compares as "sea.mp4"
     * whatever the storage root is.
     */
    static List<String> names(List<VideoPlaylistDetailEntity> entries) {
        List<String> names = new ArrayList<>();
        for (VideoPlaylistDetailEntity entry : entries) names.add(new File(entry.videoPath).getName());
        return names;
    }

    /**
     * The home list loads four rows. Rows 2 and 3 are the two video folders and row 1 opens the
     * playlist screen, as the waits below check.
     */
    @Test
    public void fillFromTheFoldersOpenPlayReorderAndRemove() throws Exception {
        MainActivity main = HomeTest.start();
        VideoFolderFragment home = (VideoFolderFragment) shown(main);
        waitFor(() -> home.getAdapter().folders.size() == 4);
        // The long tap starts selection on row 2, so the plain tap on row 3 joins the selection
        // instead of opening the folder.
        Home.longTap(main.findViewById(R.id.rv), 2);
        HomeTest.tap(main.findViewById(R.id.rv), 3);
        // The menu callback is called directly with a RoboMenuItem; no action bar view is clicked.
        home.getActionModeCallback().onActionItemClicked(home.actionMode, new RoboMenuItem(R.id.action_addtoplaylist));
        create("Trips");

        HomeTest.tap(main.findViewById(R.id.rv), 1);
        // The adapter's items stay null until loading ends, so the check for null must come before
        // the size.
        waitFor(() -> shown(main) instanceof PlaylistFragment && ((PlaylistFragment) shown(main)).adapter.items != null
                && ((PlaylistFragment) shown(main)).adapter.items.size() == 1);
        PlaylistFragment playlists = (PlaylistFragment) shown(main);
        // The new playlist has two videos, one from each selected folder: park.mp4 and sea.mp4.
        assertEquals(2, playlists.adapter.items.get(0).videoCount);
        // a selection of playlists plays all their videos
        Home.longTap(main.findViewById(R.id.rv), 0);
        playlists.actionCallback.onActionItemClicked(playlists.actionMode, new RoboMenuItem(R.id.action_play));
        // The player gets its queue through the static pendingPlaylist rather than through the
        // intent, so both videos of the selected playlist must be there.
        assertEquals(com.mp.videoplayer.video.activity.VideoPlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, MyApplication.AppState.pendingPlaylist.size());
        HomeTest.tap(main.findViewById(R.id.rv), 0);
        waitFor(() -> shown(main) instanceof PlaylistDetailFragment && ((PlaylistDetailFragment) shown(main)).adapter.videos != null
                && ((PlaylistDetailFragment) shown(main)).adapter.videos.size() == 2);
        PlaylistDetailFragment detail = (PlaylistDetailFragment) shown(main);
        // This is the same database the screen writes to, because setUp cleared the instance
        // before the app opened it.
        VideoPlaylistDao dao = AppDatabase.getDatabase(main).getVideoPlaylistDao();
        long id = detail.playlistId;
        assertEquals(List.of("park.mp4", "sea.mp4"), names(detail.adapter.videos));

        // getNextStartedActivity already consumed the intent from the play action, so this one
        // comes from the tap. Row 1 is sea.mp4, which gives currentpos 1, and the queue is still
        // the whole playlist of 2.
        HomeTest.tap(main.findViewById(R.id.rv), 1);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(1, player.getIntExtra("currentpos", -1));
        assertEquals(2, MyApplication.AppState.pendingPlaylist.size());

        // a drag swaps the two rows' places in the database
        detail.adapter.onItemMove(0, 1);
        // The database is read right after the move with no idle, so onItemMove must write the new
        // order synchronously.
        assertEquals(List.of("sea.mp4", "park.mp4"), names(dao.getDetailsByPlaylistIds(new long[]{id})));
        // the moved row's menu acts on the video that row now shows
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.rv)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_menu).performClick();
        assertEquals(1, detail.adapter.menuPosition);

        // select one row and remove it from the playlist; the file stays
        Home.longTap(main.findViewById(R.id.rv), 0);
        detail.actionCallback.onActionItemClicked(detail.actionMode, new RoboMenuItem(R.id.action_remove));
        waitFor(() -> detail.adapter.videos.size() == 1);
        assertEquals(List.of("park.mp4"), names(detail.adapter.videos));
        assertEquals(List.of("park.mp4"), names(dao.getDetailsByPlaylistIds(new long[]{id})));
    }

    @Test
    public void thePlayerAddsItsVideoToANewPlaylist() throws Exception {
        // The player is launched the way another app would open a file: ACTION_VIEW with a file
        // URI, taken through setup() to the resumed state.
        String sea = new File(root, "Movies/Trips/sea.mp4").getPath();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(sea)));
        intent.setClassName(RuntimeEnvironment.getApplication(), VideoPlayActivity.class.getName());
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        shadowOf(player).clickMenuItem(R.id.action_addtoplaylist);
        create("Evening");
        VideoPlaylistDao dao = AppDatabase.getDatabase(player).getVideoPlaylistDao();
        // The database is new for this test, so the playlist made just above is the only one and
        // sits at index 0.
        long id = dao.getPlaylistsWithCount().get(0).id;
        assertEquals(List.of("sea.mp4"), names(dao.getDetailsByPlaylistIds(new long[]{id})));
    }

    @Test
    public void theQueueSheetReordersThePlayersListAndATapPlaysARow() throws Exception {
        String park = new File(root, "Movies/Clips/park.mp4").getPath();
        // A second video in the same folder as park.mp4 gives the player's list two rows to
        // reorder.
        String rain = HostMedia.make(root, "Movies/Clips/rain.mp4", 1).getPath();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(park)));
        intent.setClassName(RuntimeEnvironment.getApplication(), VideoPlayActivity.class.getName());
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        shadowOf(player).clickMenuItem(R.id.action_queue);
        shadowOf(Looper.getMainLooper()).idle();
        QueueDialog queue = (QueueDialog) player.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        // The sheet marks row 0 (park.mp4, the video opened) as playing.
        assertEquals(0, queue.adapter.selectedPosition);

        // dragging the second row to the top reorders the player's own list
        queue.adapter.onItemMove(1, 0);
        assertEquals(List.of(rain, park), player.playlist);
        RecyclerView rows = queue.getView().findViewById(R.id.recycler_view_ordr);
        // Measuring and laying out at the configured 360x640 screen creates the view holders that
        // the tap needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 360, 640);
        // After the move, row 0 holds rain, so the tap must switch the player's currentPath to
        // rain.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rain, player.currentPath);
    }
}
