/*
 * Runs QueryBrowserActivity with the platform's media-search intents. A search for "Ann" lists
 * matching rows, tapping a song queues just that song, and tapping the artist opens its tracks. A
 * play-from-search intent for the artist "Bob" then starts Gamma and closes the screen.
 */
package library;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ListView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.QueryBrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.filebrowser.SearchFragment;
import app.filebrowser.TrackDetailsFragment;
import playback.aidl.IPlaybackService;

public class QueryBrowserTest extends MusicTestBase {
    /**
     * Steps the adapter's cursor from row 0 until moveToPosition fails past the end. Returns the
     * first row whose column 1 equals the given MIME string, or -1, and leaves the cursor on that
     * row.
     */
    static int rowOf(SearchFragment search, String mime) {
        Cursor c = search.adapter.getCursor();
        for (int i = 0; c.moveToPosition(i); i++) if (mime.equals(c.getString(1))) return i;
        return -1;
    }

    @Test
    public void mediaSearchListsMatchesOpensAnArtistPlaysASongAndPlayFromSearchPlays() throws Exception {
        IPlaybackService service = service();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH).putExtra(SearchManager.QUERY, "Ann");
        QueryBrowserActivity screen = Robolectric.buildActivity(QueryBrowserActivity.class, intent).setup().get();
        SearchFragment search = (SearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_body);
        waitFor(() -> search.adapter.getCursor() != null);
        ListView list = search.getView().findViewById(R.id.listview);
        int song = rowOf(search, "audio/mpeg");
        // Passing the adapter's own row id mirrors a real tap, and afterwards the queue must hold
        // only that id.
        list.performItemClick(list.getChildAt(song), song, search.adapter.getItemId(song));
        waitFor(() -> LibraryMenusTest.queued(service) == 1);
        assertArrayEquals(new long[]{search.adapter.getItemId(song)}, service.getQueue());
        int artist = rowOf(search, "artist");
        list.performItemClick(list.getChildAt(artist), artist, search.adapter.getItemId(artist));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof TrackDetailsFragment);
        // Ann has two songs, Alpha and Beta.
        waitFor(() -> rows(screen.getSupportFragmentManager().findFragmentById(R.id.container_body)) == 2);

        Intent play = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Bob")
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/artist");
        // The screen must already be finishing when setup returns; Gamma is Bob's only song.
        assertTrue(Robolectric.buildActivity(QueryBrowserActivity.class, play).setup().get().isFinishing());
        waitFor(() -> LibraryMenusTest.queued(service) == 1);
        assertTrue(service.isPlaying());
        assertEquals("Gamma", service.getTrackName());
    }
}
