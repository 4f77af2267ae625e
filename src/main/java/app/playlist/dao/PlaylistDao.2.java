package app.playlist.dao;

import app.data.playlist.PlaylistEntity;
import app.data.playlist.PlaylistSongEntity;

import java.util.List;

/**
 * Playlist and playlist-track access; implemented over SQLite tables by PlaylistStoreImpl, where
 * each write runs in its own transaction.
 */
public interface PlaylistDao {
    //get playlist with the count of their respective detail items
    List<PlaylistEntity> getPlaylistSummaries();

    int countByName(String playlistname);

    String getPlaylistName(long playlistId);

    /**
     * In the SQLite implementation, an empty playlist yields 0, because SQL NULL from MAX is read
     * back as 0.
     */
    int getMaxTrackOrder(long playlistId);

    void renamePlaylist(long playlistId, String newName);

    void deletePlaylist(long playlistId);

    int getMaxPlaylistOrder();

    void insertDetails(PlaylistSongEntity... details);

    long[] insertPlaylists(PlaylistEntity... playlists);

    void updateTrackOrder(long Id, int order);

    /**
     * A null playlistid binds SQL NULL, which equals nothing, so the count is then always 0.
     */
    int countTrack(long songId, Long playlistid);

    void deleteTrack(long playlistid, long songId);

    void updatePlaylistOrder(long playlistId, int order);

    void deleteTracks(List<PlaylistSongEntity> details);

    String[] getPlaylistNames(long[] playlistIds);

    List<PlaylistSongEntity> getTracksForPlaylists(long[] playlistIds);

    void deleteDetail(PlaylistSongEntity unfinishedDetail);

    void deletePlaylists(long[] playlistIds);

    /**
     * Returns 0 when no playlist has that name.
     */
    long getIdByName(String playlistname);

}
