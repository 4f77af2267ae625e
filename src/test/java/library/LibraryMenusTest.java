/*
 * Checks that the library lists' popup menus, multi-select action modes and folder menus act on
 * the right songs. Fragments are hosted one after another, and waits poll for row counts or queue
 * lengths because loading and playback finish after the main looper runs. row waits until a list
 * has laid out a given position, and queued reads the playback queue's length. Popup items are
 * clicked through Host.pick, and action mode items by calling the fragment's callback with a
 * RoboMenuItem. rowOf turns a file name into its adapter position in a folder list.
 */
package library;

import static launcher.Host.waitFor;
import static launcher.Host.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.filebrowser.AlbumGridFragment;
import app.filebrowser.GenreListFragment;
import app.filebrowser.ArtistFragment;
import app.filebrowser.FolderFragment;
import app.filebrowser.TrackListFragment;
import app.filebrowser.SongListFragment;
import app.filebrowser.RecentlyAddedFragment;
import app.util.AppUtils;
import com.mp.videoplayer.cutter.AudioEditor;
import org.robolectric.Robolectric;
import tools.CutterTest;
import playback.aidl.IPlaybackService;

public class LibraryMenusTest extends MusicTestBase {
    static View row(Fragment fragment, int position) throws InterruptedException {
        RecyclerView rv = list(fragment.getView());
        // findViewHolderForAdapterPosition gives null until that position has been laid out, so
        // the wait covers loading and layout.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Any failure reads as -1, which matches no expected count, so a wait keeps polling.
     */
    static int queued(IPlaybackService service) {
        try { return service.getQueue().length; } catch (Exception e) { return -1; }
    }

    @Test
    public void albumArtistAndGenreMenusAndMultiSelectActOnTheirSongs() throws Exception {
        IPlaybackService service = service();
        AlbumGridFragment albums = new AlbumGridFragment();
        host(albums);
        waitFor(() -> rows(albums) == 2);
        row(albums, 0).findViewById(R.id.img_menu).performClick();
        // Playing the first album replaces the queue with its two songs.
        pick(R.id.action_play);
        waitFor(() -> queued(service) == 2);
        assertTrue(service.isPlaying());

        ArtistFragment artists = new ArtistFragment();
        host(artists);
        waitFor(() -> rows(artists) == 2);
        row(artists, 1).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_addtoqueue);
        // Adding the second artist to the queue appends its one song, 2 → 3.
        waitFor(() -> queued(service) == 3);

        GenreListFragment genres = new GenreListFragment();
        host(genres);
        waitFor(() -> rows(genres) == 2);
        // On a genre row a long press opens the popup that pick then clicks; playing next adds one
        // song, 3 → 4.
        row(genres, 0).performLongClick();
        pick(R.id.playlist_next);
        waitFor(() -> queued(service) == 4);

        row(albums, 1).performLongClick();
        // The long press has started the album list's action mode; its item is clicked through the
        // callback with a bare RoboMenuItem, without the toolbar.
        albums.actionModeCallback.onActionItemClicked(albums.actionMode, new RoboMenuItem(R.id.action_addtoplaylist));
        // Idling lets the playlist picker dialog show before its list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        picker.performItemClick(picker.getChildAt(1), 1, 1);
        long favourites = AppDatabase.getDatabase(app).getPlaylistDao().getIdByName(AppUtils.getDefaultFavorite(app));
        // The assertion expects the picked row, position 1, to be the default favourites playlist,
        // now holding the selected album's one track.
        assertEquals(1, AppDatabase.getDatabase(app).getPlaylistDao().getTracksForPlaylists(new long[]{favourites}).size());
    }

    /**
     * When the folder has a parent, a parent row precedes the files, so file index 0 is row 1; -1
     * means the name isn't listed, and row would then wait until it times out.
     */
    static int rowOf(FolderFragment folders, String name) {
        for (int i = 0; i < folders.currentFiles.length; i++) if (folders.currentFiles[i].getName().equals(name)) return folders.hasParent ? i + 1 : i;
        return -1;
    }

    @Test
    public void folderAndFileMenusAndExcludedFoldersAndShortSongsFilterTheLists() throws Exception {
        FolderFragment folders = new FolderFragment();
        host(folders);
        waitFor(() -> rows(folders) == 3);
        // Both folders selected and queued.
        IPlaybackService service = service();
        // The long press starts selection with "Other" and the tap adds "Music"; queueing both
        // gives 3 songs.
        row(folders, rowOf(folders, "Other")).performLongClick();
        row(folders, rowOf(folders, "Music")).performClick();
        folders.actionCallback.onActionItemClicked(folders.actionMode, new RoboMenuItem(R.id.action_addtoqueue));
        waitFor(() -> queued(service) == 3);
        row(folders, rowOf(folders, "Other")).findViewById(R.id.img_menu).performClick();
        // Excluding "Other" drops its song from the song, short-track and recently added lists
        // below.
        pick(R.id.action_exclude);
        // The song lists leave its song out; album, artist and genre rows stay, their menus filter their songs.
        for (Fragment list : new Fragment[]{new SongListFragment(), new TrackListFragment(), new RecentlyAddedFragment()}) {
            host(list);
            waitFor(() -> rows(list) == 2);
        }
        row(folders, rowOf(folders, "Other")).findViewById(R.id.img_menu).performClick();
        // Including the folder again brings back all 3 songs in a fresh list.
        pick(R.id.action_include);
        SongListFragment songs = new SongListFragment();
        host(songs);
        waitFor(() -> rows(songs) == 3);
        // commit writes at once, so the list hosted next reads the 3 stored under this key and
        // shows no rows; storing 0 afterwards restores the lists for later steps.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.key_excld_sec), 3).commit();
        SongListFragment none = new SongListFragment();
        host(none);
        waitFor(() -> rows(none) == 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.key_excld_sec), 0).commit();

        // In the Music folder: the song's details, its web search from the short-tracks list, and a rename.
        row(folders, rowOf(folders, "Music")).performClick();
        // Opening the Music folder replaces the list, so the count is awaited again before rows
        // are looked up by name.
        waitFor(() -> rows(folders) == 3);
        row(folders, rowOf(folders, "alpha.mp3")).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_details);
        // The details dialog's message should include the song's title.
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Alpha"));
        TrackListFragment shorts = new TrackListFragment();
        host(shorts);
        waitFor(() -> rows(shorts) == 3);
        row(shorts, 0).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_search);
        Intent search = shadowOf(app).getNextStartedActivity();
        // The started intent wraps the media search intent in its EXTRA_INTENT.
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, ((Intent) search.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        row(folders, rowOf(folders, "alpha.mp3")).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_name)).setText("omega");
        confirm();
        // The rename is checked on disk by the new file name.
        waitFor(() -> new File(music, "omega.mp3").exists());
    }

    @Test
    public void cutFromTheSongsTabAndAFolderOpensTheCutterThatSavesTheTrim() throws Exception {
        SongListFragment songs = new SongListFragment();
        host(songs);
        waitFor(() -> rows(songs) == 3);
        row(songs, 0).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_cut);
        // The cutter is started with the song's file path in the "url" extra.
        assertEquals(new File(music, "alpha.mp3").getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        FolderFragment folders = new FolderFragment();
        host(folders);
        waitFor(() -> rows(folders) == 3);
        row(folders, rowOf(folders, "Music")).performClick();
        waitFor(() -> rows(folders) == 3);
        row(folders, rowOf(folders, "beta.mp3")).findViewById(R.id.img_menu).performClick();
        pick(R.id.action_cut);
        Intent cut = shadowOf(app).getNextStartedActivity();
        assertEquals(new File(music, "beta.mp3").getPath(), cut.getStringExtra("url"));
        // The captured intent starts the cutter activity itself, which must finish its waveform
        // before saving; the save must give a non-empty result.
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, cut).setup().get();
        waitFor(() -> editor.waveform != null && editor.waveform.hasWaveform);
        assertTrue(CutterTest.save(editor, "cut").length() > 0);
    }
}
