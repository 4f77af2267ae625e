/*
 * Drives a playlist's whole life through the real MainActivity, using the three-song library that
 * MusicTestBase builds. A playlist is made from an album's menu, found in the playlists tab,
 * reordered, trimmed, played, renamed and deleted. After each UI step the test reads the
 * playlist's song ids straight from the Room DAO, so the assertions check what was stored rather
 * than what is drawn. The playback service is bound before the activity starts, so a tap on a song
 * reaches it.
 */
package library;

import static launcher.Host.waitFor;
import static launcher.Host.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.video.db.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.filebrowser.AudioFragment;
import app.filebrowser.TrackDetailsFragment;
import app.data.playlist.PlaylistEntity;
import app.playlist.dao.PlaylistDao;
import app.playlist.ui2.PlaylistUtils;
import app.ui.playlist.PlaylistDetailFragment;
import playback.aidl.IPlaybackService;

public class MusicPlaylistTest extends MusicTestBase {
    /**
     * Fills the name field of the dialog shown last and presses OK through confirm, which also
     * idles the main looper; both the new-playlist dialog and the rename dialog go through here.
     */
    static void name(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_name)).setText(name);
        confirm();
    }

    /**
     * Looks up the playlist's id by name and asks PlaylistUtils for its song ids in stored order,
     * which lets the reorder assertions compare arrays element by element.
     */
    long[] songs(PlaylistDao dao, String name) {
        return PlaylistUtils.getSongIdsForPlaylists(app, new long[]{dao.getIdByName(name)});
    }

    @Test
    public void playlistsAreCreatedReorderedTrimmedPlayedRenamedAndDeleted() throws Exception {
        IPlaybackService service = service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body) != null);
        // Waiting for any fragment before the menu click means the click lands after the home
        // screen is in place.
        shadowOf(activity).clickMenuItem(R.id.action_music);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof AudioFragment);
        AudioFragment audio = (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        PlaylistDao dao = AppDatabase.getDatabase(app).getPlaylistDao();

        // A new playlist "Mix" made from album First's menu.
        audio.pager.setCurrentItem(0);
        // Pager pages are found by the tag the androidx FragmentPagerAdapter gives them, built
        // from the pager id and the page position; page 0 holds the albums.
        Fragment albums = audio.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Two rows are expected, albums First and Second.
        waitFor(() -> rows(albums) == 2);
        LibraryMenusTest.row(albums, 0).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_addtoplaylist);
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first picker entry leads to the naming dialog that name fills.
        picker.performItemClick(picker.getChildAt(0), 0, 0);
        name("Mix");
        long[] mix = songs(dao, "Mix");
        // Album First holds Alpha and Beta, hence two songs.
        assertEquals(2, mix.length);

        // The playlists tab: "Recently added", favourites and Mix; the first opens the recent songs.
        audio.pager.setCurrentItem(4);
        Fragment playlists = audio.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4");
        // Three rows are expected, the two built-in lists and Mix, so Mix sits at row 2.
        waitFor(() -> rows(playlists) == 3);
        LibraryMenusTest.row(playlists, 0).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof TrackDetailsFragment);
        Fragment recent = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // All three tones are new, so the recent list shows 3 rows.
        waitFor(() -> rows(recent) == 3);
        // Popping the back stack returns to the tabs, and the playlists fragment found earlier is
        // used again below.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Mix's songs: reordered, one removed, and a tap plays the rest.
        LibraryMenusTest.row(playlists, 2).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof PlaylistDetailFragment);
        PlaylistDetailFragment detail = (PlaylistDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        waitFor(() -> rows(detail) == 2);
        // The two adapter calls act out a drag of row 0 onto row 1; with mix = {A, B}, the stored
        // order must become {B, A}.
        detail.adapter.onItemMove(0, 1);
        detail.adapter.onItemMoveFinished(0, 1);
        assertArrayEquals(new long[]{mix[1], mix[0]}, songs(dao, "Mix"));
        // After the swap, row 1 holds mix[0], so removing it leaves only mix[1].
        LibraryMenusTest.row(detail, 1).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_remove);
        assertArrayEquals(new long[]{mix[1]}, songs(dao, "Mix"));
        waitFor(() -> rows(detail) == 1);
        LibraryMenusTest.row(detail, 0).performClick();
        waitFor(() -> LibraryMenusTest.queued(service) == 1);
        assertTrue(service.isPlaying());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Mix renamed to Road, then deleted.
        LibraryMenusTest.row(playlists, 2).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_rename);
        name("Road");
        // Finding the one song under the new name shows the rename kept the playlist's contents.
        assertEquals(1, songs(dao, "Road").length);
        LibraryMenusTest.row(playlists, 2).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_delete);
        confirm();
        waitFor(() -> rows(playlists) == 2);

        // Two playlists that share a sort order are both listed.
        int listed = dao.getPlaylistSummaries().size();
        dao.insertPlaylists(new PlaylistEntity("Walk", 50), new PlaylistEntity("Run", 50));
        // listed is taken before the insert, so the +2 holds whatever lists exist already; two
        // lists with the same sort order must both appear rather than one hiding the other.
        assertEquals(listed + 2, dao.getPlaylistSummaries().size());
    }
}
