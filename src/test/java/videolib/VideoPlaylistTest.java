/*
 * Runs a playlist through its whole life using PlaylistDialogs on a plain AppCompatActivity:
 * create with two videos, refuse a duplicate name, add a third video, rename, delete. Each step is
 * checked straight in VideoPlaylistDao. latest() idles the main looper before reading a dialog,
 * because the dialogs are shown through it.
 */
package videolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import app.data.playlist.VideoPlaylistDetailEntity;
import app.data.playlist.VideoPlaylistEntity;
import app.playlist.dao.VideoPlaylistDao;
import app.playlist.ui2.PlaylistDialogs;

/** Create, fill, rename and delete a video playlist through the app's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaylistTest {
    AppCompatActivity activity;
    VideoPlaylistDao dao;

    @Before
    public void setUp() {
        // Clearing the static instance makes getDatabase open a database for this test. The
        // AppCompat theme is set because AppCompat dialogs need one on the context they are built
        // from.
        AppDatabase.instance = null;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        dao = AppDatabase.getDatabase(activity).getVideoPlaylistDao();
    }

    /**
     * Idles first, so a dialog posted to the main looper has been shown before it is read.
     */
    static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the name field of the latest dialog, presses the given button, then idles so the
     * write it posts is done.
     */
    static void typeAndPress(String name, int button) {
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playlistLifecycle() {
        PlaylistDialogs.showCreatePlaylist(activity, new ArrayList<>(Arrays.asList("/v/a.mp4", "/v/b.mp4")));
        typeAndPress("Trips", AlertDialog.BUTTON_POSITIVE);
        VideoPlaylistEntity trips = dao.getPlaylistsWithCount().get(0);
        assertEquals("Trips", trips.name);
        // The two paths passed at creation are counted as the playlist's videos.
        assertEquals(2, trips.videoCount);

        // a name in use keeps OK disabled
        PlaylistDialogs.showCreatePlaylist(activity, null);
        AlertDialog again = latest();
        ((EditText) again.findViewById(R.id.playlist_name)).setText("Trips");
        // The name check keeps OK disabled for a name already in use; the dialog is dismissed so
        // it is not the latest one later.
        assertFalse(again.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        again.dismiss();

        // row 0 is "new"; row 1 the first playlist: the video goes after the others
        PlaylistDialogs.showAddToPlaylist(activity, new ArrayList<>(Arrays.asList("/v/c.mp4")));
        // Row 0 is the "new" row, so row 1 is Trips. The detail rows must then read a, b, c.
        latest().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ArrayList<String> order = new ArrayList<>();
        for (VideoPlaylistDetailEntity e : dao.getDetailsByPlaylistIds(new long[]{trips.id})) order.add(e.videoPath);
        assertEquals(Arrays.asList("/v/a.mp4", "/v/b.mp4", "/v/c.mp4"), order);

        PlaylistDialogs.showRename(activity, trips.id, trips.name);
        typeAndPress("Holiday", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Holiday", dao.getPlaylistName(trips.id));

        // Deleting must remove both the playlist and its detail rows.
        PlaylistDialogs.confirmDelete(activity, trips.id);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dao.getPlaylistsWithCount().isEmpty());
        assertTrue(dao.getDetailsByPlaylistIds(new long[]{trips.id}).isEmpty());
    }
}
