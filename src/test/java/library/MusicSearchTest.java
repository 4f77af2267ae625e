/*
 * Types into the search screen's toolbar SearchView and checks the mixed result list. A partial
 * query finds an album whose tracks open in a detail fragment, and a second query lists the song
 * Gamma.
 */
package library;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.Activity_search;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.filebrowser.TrackDetailsFragment;
import app.model.AlbumInfo;
import app.model.TrackInfo;

public class MusicSearchTest extends MusicTestBase {
    @Test
    public void typingListsSongsAlbumsArtistsAndAnAlbumOpensItsTracks() throws Exception {
        Activity_search search = Robolectric.buildActivity(Activity_search.class).setup().get();
        // The search item is in the toolbar menu, which may not be inflated right after setup, so
        // the test waits for it before reading the action view.
        waitFor(() -> ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search) != null);
        SearchView view = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Passing false leaves the query unsubmitted, so the results come from typing alone.
        view.setQuery("Fir", false);
        waitFor(() -> search.resultsAdapter.getItemCount() > 0);
        int album = -1;
        // The loop keeps the last AlbumInfo index it meets; album > 0 requires at least one entry
        // ahead of that album.
        for (int i = 0; i < search.resultsAdapter.items.size(); i++)
            if (search.resultsAdapter.items.get(i) instanceof AlbumInfo) album = i;
        assertTrue(album > 0);
        search.showBucket(String.valueOf(((AlbumInfo) search.resultsAdapter.items.get(album)).id), 101);
        waitFor(() -> search.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof TrackDetailsFragment);
        Fragment detail = search.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Album First has two tracks, Alpha and Beta.
        waitFor(() -> rows(detail) == 2);

        view.setQuery("Gam", false);
        waitFor(() -> search.resultsAdapter.items.size() > 1 && search.resultsAdapter.items.get(1) instanceof TrackInfo);
        assertEquals("Gamma", ((TrackInfo) search.resultsAdapter.items.get(1)).title);
    }
}
