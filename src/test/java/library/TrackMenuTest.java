/*
 * Hosts the song list on its own and uses each entry of a track's overflow menu against the bound
 * playback service and the system. Two songs are queued, one is set as the ringtone and shared,
 * and one file is deleted.
 */
package library;

import static launcher.Host.waitFor;
import static launcher.Host.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

import org.junit.Test;

import app.filebrowser.SongListFragment;
import playback.aidl.IPlaybackService;

public class TrackMenuTest extends MusicTestBase {
    long idOf(RecyclerView rv, int row) {
        // Reads column 0 of the TrackAdapter's cursor at the given row as the song id, or returns
        // -1 when the row is out of range.
        return ((app.ui.library.TrackAdapter) rv.getAdapter()).cursor.moveToPosition(row) ? ((app.ui.library.TrackAdapter) rv.getAdapter()).cursor.getLong(0) : -1;
    }

    @Test
    public void trackMenuQueuesSetsRingtoneSharesAndDeletes() throws Exception {
        IPlaybackService service = service();
        SongListFragment songs = new SongListFragment();
        host(songs);
        waitFor(() -> rows(songs) == 3);
        RecyclerView rv = list(songs.getView());
        long first = idOf(rv, 0), second = idOf(rv, 1);

        // Child index equals adapter position here only because all three rows fit without
        // scrolling.
        rv.getChildAt(0).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_addtoqueue);
        rv.getChildAt(1).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_addtoqueue);
        // Two separate queue actions must append, in the order they were made.
        assertArrayEquals(new long[]{first, second}, service.getQueue());

        rv.getChildAt(0).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_setring);
        confirm();
        // The ringtone setting must hold the song's content URI, which is the audio collection URI
        // followed by the song's id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + first, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        rv.getChildAt(0).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_send);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        rv.getChildAt(2).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_delete);
        confirm();
        waitFor(() -> rows(songs) == 2);
        // Row 2 is Gamma, so deleting it must remove its file from disk as well as its row.
        assertFalse(new java.io.File(other, "gamma.mp3").exists());
    }
}
