/*
 * Manages the app's music playlists through PlaylistDao, taking each added song's album, path,
 * title, artist and duration from the MediaStore audio table. addToPlaylist makes sure the
 * favourites playlist exists and lists "new" followed by the stored playlists. Either choice ends
 * in added, which inserts the songs, shows a toast and posts the change event. Renaming and
 * deleting go through their own dialogs. New and renamed names come from showNameDialog, whose OK
 * button is switched on and off by PlaylistNameWatcher.
 */
package app.playlist.ui2;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.data.playlist.PlaylistEntity;
import app.data.playlist.PlaylistSongEntity;
import app.playlist.dao.PlaylistDao;
import app.util.AppUtils;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * The music playlists: picking one to add songs to, creating, renaming and deleting them, and the
 * favourites playlist. Each change posts "playslschnged".
 */
public class PlaylistUtils {
    public static final long[] emptyIds = new long[0];

    /** Creates the favourites playlist when it is missing. */
    public static void ensurePlaylists(Context context) {
        PlaylistDao dao = AppDatabase.getDatabase(context).getPlaylistDao();
        String favourites = AppUtils.getDefaultFavorite(context);
        // The new playlist gets the next order number after the highest stored one, so it sorts
        // after the existing playlists.
        if (dao.countByName(favourites) == 0) {
            dao.insertPlaylists(new PlaylistEntity(favourites, dao.getMaxPlaylistOrder() + 1));
        }
    }

    public static boolean isTrackInPlaylist(Context context, long trackId, long playlistId) {
        return AppDatabase.getDatabase(context).getPlaylistDao().countTrack(playlistId, trackId) > 0;
    }

    /** Appends the songs after the playlist's last entry; songs already in it are skipped. */
    public static void addTracksToPlaylist(Context context, long playlistId, long[] ids) {
        PlaylistDao dao = AppDatabase.getDatabase(context).getPlaylistDao();
        // Numbering continues from the playlist's current highest track order, so the first song
        // added here gets that value plus one.
        int order = dao.getMaxTrackOrder(playlistId);
        String[] args = new String[ids.length];
        // Builds one "?" placeholder per id, and the ids go in as selection arguments; for ids {7,
        // 3} the selection is "_id IN (?,?)" with arguments {"7", "3"}.
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        // The query returns at most one row per distinct id, so ids.length slots are always
        // enough. Ids not found in the store leave trailing slots unfilled, and count records how
        // many are used.
        PlaylistSongEntity[] entries = new PlaylistSongEntity[ids.length];
        int count = 0;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, where.toString(), args, null)) {
            // query can return null, in which case no entries are built.
            while (cursor != null && cursor.moveToNext()) {
                // Position 0 marks an entry that has not been numbered yet; the loop below depends
                // on it.
                entries[count++] = new PlaylistSongEntity(playlistId, cursor.getLong(0), cursor.getLong(1), 0,
                        cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
            }
        }
        // The rows come in the store's order: they are numbered in the order of ids.
        for (long id : ids) {
            for (int i = 0; i < count; i++) {
                // Only unnumbered entries are numbered, so a repeated id does not renumber its
                // entry. For example, with ids {7, 3}, a current maximum of 5 and rows returned as
                // 3 then 7, song 7 gets 6 and song 3 gets 7.
                if (entries[i].songId == id && entries[i].position == 0) entries[i].position = ++order;
            }
        }
        // Trims the array to the filled entries so that no null is inserted.
        dao.insertTrackEntries(Arrays.copyOf(entries, count));
    }

    /** The songs of the playlists, in each playlist's order. */
    public static long[] getSongIdsForPlaylists(Context context, long[] playlistIds) {
        // The order of the result is the order returned by getTracksForPlaylists; this method only
        // maps each row to its song id.
        List<PlaylistSongEntity> tracks = AppDatabase.getDatabase(context).getPlaylistDao().getTracksForPlaylists(playlistIds);
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).songId;
        }
        return ids;
    }

    /** Lets the user pick a playlist, or make a new one, for the songs. */
    public static void addToPlaylist(Context context, long[] ids) {
        if (ids == null || ids.length == 0) return;
        ensurePlaylists(context);
        List<PlaylistEntity> playlists = AppDatabase.getDatabase(context).getPlaylistDao().getPlaylistSummaries();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        // "New" takes position 0, so the playlist at list index i is shown at position i + 1, and
        // the click handler subtracts one.
        adapter.add(context.getString(R.string.new_));
        for (PlaylistEntity playlist : playlists) {
            adapter.add(playlist.name);
        }
        new AlertDialog.Builder(context).setTitle(R.string.playlist)
                .setNegativeButton(android.R.string.cancel, null)
                .setAdapter(adapter, (dialog, which) -> {
                    if (which == 0) {
                        showNameDialog(context, R.string.new_, "", name -> {
                            PlaylistDao dao = AppDatabase.getDatabase(context).getPlaylistDao();
                            // insertPlaylists returns the generated ids; [0] is the id of the
                            // single playlist inserted here.
                            long playlistId = dao.insertPlaylists(new PlaylistEntity(name, dao.getMaxPlaylistOrder() + 1))[0];
                            added(context, playlistId, ids);
                        });
                    } else {
                        added(context, playlists.get(which - 1).playlistId, ids);
                    }
                }).show();
    }

    static void added(Context context, long playlistId, long[] ids) {
        addTracksToPlaylist(context, playlistId, ids);
        // The toast counts the ids requested, not the rows actually inserted.
        Toast.makeText(context, String.format(context.getString(R.string.file_ad_plylst), ids.length), Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post("playslschnged");
    }

    public static void renamePlaylist(Context context, long playlistId, String name) {
        showNameDialog(context, R.string.rename, name, newName -> {
            AppDatabase.getDatabase(context).getPlaylistDao().renamePlaylist(playlistId, newName);
            EventBus.getDefault().post("playslschnged");
        });
    }

    public static void deletePlaylist(Context context, long playlistId) {
        new AlertDialog.Builder(context).setTitle(R.string.delete_playlist)
                .setMessage(AppDatabase.getDatabase(context).getPlaylistDao().getPlaylistName(playlistId))
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    AppDatabase.getDatabase(context).getPlaylistDao().deletePlaylist(playlistId);
                    EventBus.getDefault().post("playslschnged");
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Receives the text in the field when OK is pressed.
     */
    interface NameListener {
        void onName(String name);
    }

    /** A name prompt whose OK stays off for an empty or taken name. */
    static void showNameDialog(Context context, int title, String name, NameListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_edittext, null);
        EditText input = view.findViewById(R.id.playlist_name);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onName(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        // getButton returns the button only after show, so the button is disabled here, after the
        // dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new PlaylistNameWatcher(dialog, context));
        // The watcher is attached before the text is set, so the initial name passes through it as
        // well and can switch OK back on.
        input.setText(name);
    }
}
