/*
 * Builds the in-memory music library on a background thread. It walks every audio row the
 * MediaStore cursor returns, turns each row into metadata and files it into the library's id,
 * album, artist and genre indexes, then loads saved playlists and folder names. The library's
 * loadState moves from INITIALIZING to INITIALIZED on success, or back to NON_INITIALIZED when
 * permission is missing or no cursor comes back. The result reaches the listener on the main
 * thread as a loaded or not-loaded flag.
 */
package app.auto.library;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import app.util.MediaUtils;
import com.mp.videoplayer.audio.service.MediaPlaybackService.ServiceLibraryListener;
import com.mp.videoplayer.auto.utils.Song;

import java.util.ArrayList;

public class LibraryLoadTask extends AsyncTask<Void, Void, MusicLibrary.LoadState> {

    public final MusicLibrary library;
    public final MusicLibrary.LibraryLoadListener listener;


    public LibraryLoadTask(MusicLibrary library, MusicLibrary.LibraryLoadListener listener) {
        this.library = library;
        this.listener = listener;
    }

    /**
     * Load the media library from {@link android.provider.MediaStore}
     */
    @Override
    protected MusicLibrary.LoadState doInBackground(Void... voids) {

        // A library that has already finished loading is returned untouched, so running the task
        // again does not add every song a second time.
        if (library.loadState == MusicLibrary.LoadState.INITIALIZED) {
            return library.loadState;
        }

        // Set before the lock is taken, so the getters, which serve data only in the INITIALIZED
        // state, return empty results while indexing is under way.
        library.loadState = MusicLibrary.LoadState.INITIALIZING;

        MusicLibrary mainlib = library;
        boolean success = false;
        // Holds the library's monitor for the whole scan; the library's own synchronized methods
        // called inside use the same monitor and re-enter it without blocking.
        synchronized (mainlib) {
            // Before API 23 this permission is granted at install time; when it is denied, success
            // stays false and the state ends as NON_INITIALIZED.
            if (Build.VERSION.SDK_INT < 23 || library.context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Cursor cursor = MediaUtils.getAllSongsCursor(mainlib.context);

                if (cursor != null) {

                    // An empty cursor still counts as success, leaving an initialized but empty
                    // library.
                    if (!cursor.moveToFirst()) {
                        // no music found external storage
                        cursor.close();
                        success = true;
                    } else {

                        do {
                            final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            final long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                            // No genre is read from the cursor, so buildMediaMetadata stores
                            // "UNKNOWN" and every song lands in the single "UNKNOWN" genre list.
                            final String genre = null;

                            final String filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                            final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            final String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                            final String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                            final long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                            final MediaMetadataCompat metadata = mainlib.buildMediaMetadata(
                                    id,
                                    filepath,
                                    title,
                                    album,
                                    artist,
                                    genre,
                                    duration
                            );
                            // Null means the file was missing (its MediaStore row is then deleted)
                            // or building failed; such rows are skipped and appear in no index.
                            if (metadata != null) {
                                Song song = new Song(id, metadata, null);
                                mainlib.allSongs.add(metadata);
                                mainlib.songsById.put(id, song);
                                // The same Song is indexed by numeric id and by its decimal
                                // string, e.g. id 42 under 42L and "42".
                                mainlib.songsByMediaId.put(String.valueOf(id), song);
                                // Add into album list
                                String albumKey = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                                // buildMediaMetadata already replaces a null album with "UNKNOWN",
                                // so this fallback uses the same key.
                                if (albumKey == null)
                                    albumKey = "UNKNOWN";
                                if (!mainlib.albumSongs.containsKey(albumKey))
                                    mainlib.albumSongs.put(albumKey, new ArrayList<MediaMetadataCompat>());
                                mainlib.albumSongs.get(albumKey).add(metadata);
                                mainlib.indexArtistAlbum(metadata);

                                // Add into genre list
                                String genreby = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                                if (genreby == null)
                                    genreby = "UNKNOWN";
                                if (!mainlib.genreSongs.containsKey(genreby))
                                    mainlib.genreSongs.put(genreby, new ArrayList<MediaMetadataCompat>());
                                mainlib.genreSongs.get(genreby).add(metadata);
                            }
                        } while (cursor.moveToNext());

                        // Playlists are resolved through songsById, so they must load after the
                        // scan has filled it; playlist tracks not found there are dropped.
                        mainlib.loadPlaylists();
                        mainlib.loadPlaylistNames();
                        cursor.close();
                        success = true;
                    }
                } else {
                    mainlib.loadState = MusicLibrary.LoadState.NON_INITIALIZED;
                }
            }
        }

        if (success) {
            library.loadState = MusicLibrary.LoadState.INITIALIZED;
        } else {
            library.loadState = MusicLibrary.LoadState.NON_INITIALIZED;
        }
        return library.loadState;
    }

    @Override
    protected void onPostExecute(MusicLibrary.LoadState loadState) {
        // The listener must be a ServiceLibraryListener or this cast throws; it gets true only for
        // the INITIALIZED state.
        if (listener != null) {
            ((ServiceLibraryListener) listener).onLibraryLoaded(loadState == MusicLibrary.LoadState.INITIALIZED);
        }
    }

}
