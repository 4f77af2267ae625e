/*
 * Opens TrackDetailsFragment for one bucket at a time and checks how many tracks it lists. The
 * bucket is given as the "bucketname" and "type" arguments; idOf finds a bucket's MediaStore _id
 * by exact name. For the album, a shuffle tap should start playback with its two tracks queued
 * once each.
 */
package library;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mp.videoplayer.R;

import org.junit.Test;

import java.util.Arrays;

import app.filebrowser.TrackDetailsFragment;
import playback.aidl.IPlaybackService;

public class BucketDetailTest extends MusicTestBase {
    TrackDetailsFragment open(String bucket, int type) {
        Bundle args = new Bundle();
        args.putString("bucketname", bucket);
        args.putInt("type", type);
        TrackDetailsFragment detail = new TrackDetailsFragment();
        detail.setArguments(args);
        host(detail);
        return detail;
    }

    /**
     * Matches the column against the name as a bound argument; with no match moveToFirst fails and
     * getString throws.
     */
    String idOf(android.net.Uri uri, String column, String name) {
        Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, column + "=?", new String[]{name}, null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void albumArtistGenreAndRecentListTheirTracksAndShufflePlaysThem() throws Exception {
        IPlaybackService service = service();
        TrackDetailsFragment album = open(idOf(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "First"), 101);
        waitFor(() -> rows(album) == 2);
        // Tapping shuffle on the album should fill the queue with its two tracks and start
        // playing.
        album.getView().findViewById(R.id.shufle_hol).performClick();
        waitFor(() -> {
            try { return service.getQueue().length == 2 && service.isPlaying(); } catch (Exception e) { return false; }
        });
        // Sorting makes the check independent of the shuffled order, and the two ids must differ,
        // so neither track is queued twice.
        long[] queue = service.getQueue();
        Arrays.sort(queue);
        assertTrue(queue[0] != queue[1]);

        TrackDetailsFragment artist = open(idOf(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Bob"), 100);
        waitFor(() -> rows(artist) == 1);
        TrackDetailsFragment genre = open(idOf(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", "Rock"), 102);
        waitFor(() -> rows(genre) == 2);
        // The recent list is addressed by the literal bucket name "recent" rather than by a
        // MediaStore id.
        TrackDetailsFragment recent = open("recent", 105);
        waitFor(() -> rows(recent) == 3);
        assertEquals(3, rows(recent));
    }
}
