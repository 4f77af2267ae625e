/*
 * Drives the queue screen over a bound MediaPlaybackService that already holds ids 1, 2 and 3. It
 * covers a drag-and-drop reorder, a removal from a row menu, saving to a playlist picked from a
 * dialog, and clearing. Each step is checked on the service's queue, and the save is checked in
 * the playlist database in the queue's order.
 */
package music;

import static launcher.Host.waitFor;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.Activity_queue;
import com.mp.videoplayer.audio.service.MediaPlaybackService;
import com.mp.videoplayer.video.db.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.filebrowser.QueueFragment;
import app.playlist.ui2.PlaylistUtils;
import app.ui.library.TrackCursorAdapter;
import app.util.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The queue screen reorders, removes, saves (in its order) and clears the service's queue. */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    @Test
    public void queueIsReorderedRemovedSavedAndCleared() throws Exception {
        SongStore.install(3, 2);
        Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        // The queue is opened before the screen starts, so the fragment lists it on its first
        // load.
        service.open(new long[]{1, 2, 3}, 0);
        Activity_queue screen = Robolectric.buildActivity(Activity_queue.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        QueueFragment queue = (QueueFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // the queue cursor is built off the main thread
        waitFor(() -> queue.list.getAdapter().getCount() == 3);

        // Dropping item 0 at index 2 gives [2,3,1]; the current track 1 moves with it, so the
        // position becomes 2.
        queue.list.dropListener.drop(0, 2);
        assertArrayEquals(new long[]{2, 3, 1}, service.getQueueIds());
        assertEquals(2, service.queuePosition);

        TrackCursorAdapter rows = (TrackCursorAdapter) queue.list.getAdapter();
        // menuPosition picks the row the menu acts on; row 0 is now track 2.
        rows.menuPosition = 0;
        rows.onMenuItemClick(new RoboMenuItem(R.id.action_remove));
        assertArrayEquals(new long[]{3, 1}, service.getQueueIds());

        shadowOf(screen).clickMenuItem(R.id.action_save_playlist);
        shadowOf(Looper.getMainLooper()).idle();
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the picker is expected to be the default favourites playlist, which the lookup
        // below finds by name.
        picker.performItemClick(picker.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        long favourites = AppDatabase.getDatabase(app).getPlaylistDao().getIdByName(AppUtils.getDefaultFavorite(app));
        // The playlist must hold [3,1], the queue's order after the reorder and removal, not the
        // ids in sorted order.
        assertArrayEquals(new long[]{3, 1}, PlaylistUtils.getSongIdsForPlaylists(app, new long[]{favourites}));

        // Clearing must empty the service's queue and stop playback.
        shadowOf(screen).clickMenuItem(R.id.action_clear_playlist);
        assertEquals(0, service.getQueueIds().length);
        assertFalse(service.playing);
    }
}
