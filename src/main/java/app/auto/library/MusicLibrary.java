/*
 * Holds the audio library in memory as concurrent indexes over MediaMetadataCompat: all songs in
 * scan order, songs by id and by media id, songs by album, genre and saved playlist name, and
 * per-artist album summaries with track counts. A loader fills these through buildMediaMetadata,
 * indexArtistAlbum, loadPlaylists and loadPlaylistNames while holding this object's monitor, then
 * sets loadState. The query methods return empty results until loadState is INITIALIZED. Playlist
 * contents come from the app database and are matched against songsById, so songs must be indexed
 * before playlists load.
 */
package app.auto.library;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import app.data.playlist.PlaylistEntity;
import app.data.playlist.PlaylistSongEntity;
import app.util.MediaUtils;
import com.mp.videoplayer.auto.utils.Song;
import com.mp.videoplayer.video.db.AppDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicLibrary {

    public enum LoadState {NON_INITIALIZED, INITIALIZING, INITIALIZED}

    public Context context;

    /**
     * Volatile so a state written by the loading thread is seen by callers on other threads
     * without locking.
     */
    public volatile LoadState loadState = LoadState.NON_INITIALIZED;
    public ConcurrentMap<String, List<MediaMetadataCompat>> genreSongs;
    public ConcurrentMap<String, List<MediaMetadataCompat>> albumSongs;
    public ConcurrentMap<String, List<MediaMetadataCompat>> playlistSongs;
    /**
     * Maps artist name to album name to a summary entry holding album, artist and track count,
     * kept up to date by indexArtistAlbum.
     */
    public ConcurrentMap<String, Map<String, MediaMetadataCompat>> artistAlbums;
    /**
     * Plain list in scan order, which getSongsByPath walks in full.
     */
    public List<MediaMetadataCompat> allSongs;
    /**
     * Keyed by the decimal string of the MediaStore id, the same form stored as
     * METADATA_KEY_MEDIA_ID.
     */
    public final ConcurrentMap<String, Song> songsByMediaId;
    public final ConcurrentMap<Long, Song> songsById;
    public ArrayList<String> playlistNames;

    public MusicLibrary(Context context) {
        this.context = context;
        this.artistAlbums = new ConcurrentHashMap<>();
        this.playlistNames = new ArrayList<>();
        this.albumSongs = new ConcurrentHashMap<>();
        this.playlistSongs = new ConcurrentHashMap<>();
        this.genreSongs = new ConcurrentHashMap<>();
        this.songsById = new ConcurrentHashMap<>();
        this.allSongs = new ArrayList<>();
        this.songsByMediaId = new ConcurrentHashMap<>();
    }

    /**
     * Each call counts one more track for the song's artist and album, treating a null artist or
     * album as "UNKNOWN". Example: the first song of album X by artist A stores a summary with
     * NUM_TRACKS 1; a second song reads 1 and replaces the entry with 2.
     */
    public final void indexArtistAlbum(MediaMetadataCompat metadata) {
        String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        if (artist == null) artist = "UNKNOWN";

        String albumName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        if (albumName == null) albumName = "UNKNOWN";

        // Register new artist if missing
        if (!this.artistAlbums.containsKey(artist))
            this.artistAlbums.put(artist, new ConcurrentHashMap<String, MediaMetadataCompat>());

        Map<String, MediaMetadataCompat> albumSongs = this.artistAlbums.get(artist);
        MediaMetadataCompat.Builder builder;
        long tracks = 0;

        // Update Builder from album form map if existing
        if (albumSongs.containsKey(albumName)) {
            MediaMetadataCompat album = albumSongs.get(albumName);
            tracks = album.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS);
            // Copying the existing entry keeps its album and artist fields and overwrites only the
            // count.
            builder = new MediaMetadataCompat.Builder(album);
        } else {
            builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        }

        // Update album data
        builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, tracks + 1);
        albumSongs.put(albumName, builder.build());
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes reach the index.
     */
    public Iterable<MediaMetadataCompat> getAlbumSongs(final String album) {
        return loadState == LoadState.INITIALIZED && albumSongs.containsKey(album)
                ? albumSongs.get(album)
                : Collections.<MediaMetadataCompat>emptyList();
    }

    /**
     * Matches by a plain string prefix on the file path stored under "__SOURCE__", e.g. path
     * "/music" matches "/music/a.mp3" and also "/music2/b.mp3". A new list is built on every call.
     */
    public Iterable<MediaMetadataCompat> getSongsByPath(String path) {
        if (loadState != LoadState.INITIALIZED) {
            return Collections.emptyList();
        } else {
            ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
            for (MediaMetadataCompat metadata : allSongs) {
                final String songPath = metadata.getString("__SOURCE__");
                if (songPath.startsWith(path)) {
                    playlist.add(metadata);
                }
            }
            return playlist;
        }
    }

    public Iterable<MediaMetadataCompat> getGenreSongs(String genre) {
        return loadState == LoadState.INITIALIZED && genreSongs.containsKey(genre)
                ? genreSongs.get(genre)
                : Collections.<MediaMetadataCompat>emptyList();
    }

    public Iterable<MediaMetadataCompat> getPlaylistSongs(final String queue) {
        return loadState == LoadState.INITIALIZED && playlistSongs.containsKey(queue)
                ? playlistSongs.get(queue)
                : Collections.<MediaMetadataCompat>emptyList();
    }

    /**
     * Returns null, not an empty list, when the playlist has no tracks; otherwise it returns the
     * songs in the order the DAO gives them, skipping track ids missing from songsById.
     */
    public synchronized List<MediaMetadataCompat> getPlaylistMedia(final long id) {

        List<PlaylistSongEntity> songList = AppDatabase.getDatabase(context).getPlaylistDao().getTracksForPlaylists(new long[]{id});

        if (songList == null) {
            return null;
        }

        if (songList.size() < 1) {
            return null;
        }

        ArrayList<Song> unsortedSongs = new ArrayList<>();

        for (int i = 0; i < songList.size(); i++) {
            final long trackId = songList.get(i).songId;
            if (songsById.containsKey(trackId)) {
                unsortedSongs.add(songsById.get(trackId));
            }
        }

        List<MediaMetadataCompat> playListSongs = new ArrayList<>();
        for (Song song : unsortedSongs
        ) {
            playListSongs.add(song.metadata);
        }

        return playListSongs;
    }

    /**
     * Returns null when the file no longer exists or building throws. A null title falls back to
     * the file name, and a null album, artist or genre becomes "UNKNOWN". Example: song id 7 gets
     * media id "7" and has its path stored under "__SOURCE__".
     */
    public final synchronized MediaMetadataCompat buildMediaMetadata(long songId, String filepath, String title, String album, String artist, String genre, long duration) {

        MediaMetadataCompat metadatacomp = null;

        try {

            final Uri mediaUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (long) songId);
            //We should have the file in sd card, but we check if exists
            final File file = new File(filepath);
            // A missing file also has its MediaStore row deleted, so later scans stop returning
            // it.
            if (!file.exists()) {
                context.getContentResolver().delete(mediaUri, null, null);
                return metadatacomp;
            }
            if (title == null) {
                title = file.getName();
            }


            metadatacomp = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(songId))
                    .putString("__SOURCE__", filepath)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title == null ? "UNKNOWN" : title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album == null ? "UNKNOWN" : album)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist == null ? "UNKNOWN" : artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre == null ? "UNKNOWN" : genre)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return metadatacomp;
    }

    /**
     * Appends the audio folder names from MediaUtils without clearing the list, so names from an
     * earlier call remain; returns false when none are found.
     */
    public synchronized boolean loadPlaylistNames() {


        ArrayList<String> playlistlist;

        playlistlist = MediaUtils.getAudioFolders(context);

        if (playlistlist != null && playlistlist.size() > 0) {

            for (String playlistname : playlistlist) {
                try {
                    this.playlistNames.add(playlistname);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return true;
        } else {


            return false;
        }
    }

    /**
     * Maps each saved playlist name to its resolved songs. Playlists that resolve to null are left
     * out, and a later playlist with the same name replaces an earlier one. The DAO result must be
     * an ArrayList for the cast to succeed, and the method returns false only when that result is
     * null.
     */
    public synchronized boolean loadPlaylists() {

        ArrayList<PlaylistEntity> allplaylists = null;
        allplaylists = (ArrayList<PlaylistEntity>) AppDatabase.getDatabase(context).getPlaylistDao().getPlaylistSummaries();
        if (allplaylists == null) {
            return false;
        } else {


            for (int i = 0; i < allplaylists.size(); i++) {

                long id = allplaylists.get(i).playlistId;
                String playlistsName = allplaylists.get(i).name;

                List<MediaMetadataCompat> songs = getPlaylistMedia(id);
                if (songs != null) {
                    int size = songs.size();
                    playlistSongs.put(playlistsName, songs);
                }


            }


            return true;
        }
    }

    /**
     * LibraryLoadTask casts this listener to the service's listener type before reporting the load
     * result.
     */
    public interface LibraryLoadListener {
    }


}
