/*
 * Drives MainActivity's music screen and checks each of its pager tabs against the storage's
 * audio. music starts a fresh activity, waits for its first fragment, taps the music menu item and
 * waits until an AudioFragment fills the container. tab switches the pager and fetches that page's
 * fragment. The test checks the row counts per tab, taps that play or open songs, a refresh after
 * a new file, the sort menus, and then the tab set and selected tab that come from stored
 * preferences.
 */
package library;

import launcher.HostMedia;
import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.filebrowser.AudioFragment;
import app.player.music.adapter.CursorRecyclerAdapter;
import playback.aidl.IPlaybackService;

public class AudioTabsTest extends MusicTestBase {
    MainActivity activity;

    /**
     * Each call builds a new activity and stores it in the field, so lambdas that read activity
     * see the latest one.
     */
    AudioFragment music() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waiting here lets the start's fragment transaction land before the menu click replaces
        // it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body) != null);
        shadowOf(activity).clickMenuItem(R.id.action_music);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof AudioFragment);
        return (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    Fragment tab(AudioFragment audio, int position) {
        // Idling runs the pager's pending fragment transaction; the tag looked up is the one
        // FragmentPagerAdapter gives a page, "android:switcher:" plus the pager id and the item
        // id, which by default equals the position.
        audio.pager.setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return audio.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static String first(Fragment page) {
        // Reads column 1 of the adapter's first cursor row, or null when the cursor is empty.
        android.database.Cursor c = ((CursorRecyclerAdapter) list(page.getView()).getAdapter()).cursor;
        return c.moveToFirst() ? c.getString(1) : null;
    }

    @Test
    public void eachTabListsTheStorageAudioInTheSetOrderAndTheLastTabReturns() throws Exception {
        AudioFragment audio = music();
        // albums, songs, artists, folders, playlists (recently added + favourites), recent, genres, short tracks
        int[] expected = {2, 3, 2, 3, 2, 3, 2, 3};
        for (int i = 0; i < 8; i++) {
            Fragment page = tab(audio, i);
            int want = expected[i];
            waitFor(() -> rows(page) == want);
        }
        // A song tap plays the list from it; an album, artist or genre tap opens its songs.
        IPlaybackService service = service();
        LibraryMenusTest.row(tab(audio, 1), 1).performClick();
        // Tapping the second song queues the whole list of 3 and starts at the tapped row,
        // position 1.
        waitFor(() -> LibraryMenusTest.queued(service) == 3);
        assertEquals(1, service.getQueuePosition());
        // Paired by index: the albums tab (0) and artists tab (2) should open 2 songs, the genres
        // tab (6) should open 1.
        int[] tapTabs = {0, 2, 6}, tracks = {2, 2, 1};
        for (int i = 0; i < 3; i++) {
            LibraryMenusTest.row(tab(audio, tapTabs[i]), 0).performClick();
            int want = tracks[i];
            waitFor(() -> rows(activity.getSupportFragmentManager().findFragmentById(R.id.container_body)) == want);
            // Popping returns to the music screen, so the next tab call finds the pager again.
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        // A new song shows after a pull-to-refresh; each sort menu reorders its list.
        File delta = HostMedia.make(music, "delta.mp3", 2, "title=Delta", "artist=Abe", "album=Zulu", "genre=Jazz");
        // make has already registered the new file with the media shadows; the broadcast asks for
        // it to be scanned.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(delta)));
        Fragment songs = tab(audio, 1);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(songs.getView().findViewById(R.id.swiperefresh), "mListener")).onRefresh();
        waitFor(() -> rows(songs) == 4);
        // Paired by index: the albums tab sorted by artist should start with "Zulu", the songs tab
        // with "Delta", and the artists tab under the other sort item with "Ann".
        int[] sortTabs = {0, 1, 2}, sortItems = {R.id.action_artist, R.id.action_artist, R.id.action_songsn};
        String[] firsts = {"Zulu", "Delta", "Ann"};
        for (int i = 0; i < 3; i++) {
            Fragment page = tab(audio, sortTabs[i]);
            shadowOf(activity).clickMenuItem(sortItems[i]);
            String want = firsts[i];
            waitFor(() -> want.equals(first(page)));
        }
        // The albums tab lays out its grid in two columns.
        assertEquals(2, ((GridLayoutManager) list(tab(audio, 0).getView()).getLayoutManager()).getSpanCount());

        // apply updates the in-memory preferences at once, so the activity that music builds next
        // reads the new tab list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_dragordrn", "61,1,12").apply();
        audio = music();
        // With that stored list, the pager has only two pages and the first is titled genres.
        assertEquals(2, audio.adapter.getCount());
        assertEquals(app.getString(R.string.genres), audio.adapter.getPageTitle(0));
        tab(audio, 1);
        // The selected tab is remembered across a new activity, which opens on page 1.
        audio = music();
        assertEquals(1, audio.pager.getCurrentItem());
    }
}
