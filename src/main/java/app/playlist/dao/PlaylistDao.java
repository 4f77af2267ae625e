/*
 * Room queries for music playlists in t_mu_plst and their entries in t_mu_plst_det, linked by
 * playlist_id. Each entry points to a song through song_id and has its own sortOrder within the
 * playlist.
 */
package app.playlist.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.data.playlist.PlaylistEntity;
import app.data.playlist.PlaylistSongEntity;

import java.util.List;

@Dao
public interface PlaylistDao {

    /**
     * The LEFT JOIN keeps playlists with no entries, and count(playlist_id) skips the NULLs, so
     * those report 0. Grouping is by playlist id, so each playlist gets its own row, listed by
     * sort order.
     */
    @Query("SELECT t_mu_plst.id,t_mu_plst.playlistName,t_mu_plst.sortOrder,count(playlist_id) as item_count FROM t_mu_plst" +
            " LEFT JOIN t_mu_plst_det on (t_mu_plst.id = t_mu_plst_det.playlist_id)" +
            " GROUP BY t_mu_plst.id ORDER BY t_mu_plst.sortOrder")
    List<PlaylistEntity> getPlaylistSummaries();

    /**
     * Exact match under SQLite's default case-sensitive collation, so "Mix" and "mix" count
     * separately.
     */
    @Query("SELECT COUNT(playlistName) from t_mu_plst WHERE playlistName = :playlistname")
    int countByName(String playlistname);

    @Query("SELECT playlistName FROM t_mu_plst WHERE id =:playlistId")
    String getPlaylistName(long playlistId);

    @Query("SELECT MAX(sortOrder) from t_mu_plst_det WHERE playlist_id = :playlistId")
    int getMaxTrackOrder(long playlistId);

    @Query("UPDATE t_mu_plst SET playlistName = :newName WHERE id = :playlistId")
    void renamePlaylist(long playlistId, String newName);

    @Query("DELETE FROM t_mu_plst WHERE id = :playlistId")
    void deletePlaylist(long playlistId);

    @Query("SELECT MAX(sortOrder) from t_mu_plst")
    int getMaxPlaylistOrder();

    /**
     * Rows that break a unique or primary key constraint are skipped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertTrackEntries(PlaylistSongEntity... trackEntries);

    /**
     * Returns row ids in argument order; a conflicting playlist row is deleted and reinserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertPlaylists(PlaylistEntity... playlist);

    @Query("UPDATE t_mu_plst_det SET sortOrder = :order WHERE id = :Id")
    void updateTrackOrder(long Id, int order);

    /**
     * Counts entries matching both playlist and song, so 0 means the song is not yet in that
     * playlist.
     */
    @Query("SELECT COUNT(*) FROM t_mu_plst_det WHERE playlist_id =:playlist_id AND song_id =:audioId")
    int countTrack(long playlist_id, Long audioId);

    @Query("DELETE FROM t_mu_plst_det WHERE playlist_id = :playlistId AND song_id=:audioId")
    void deleteTrack(long playlistId, long audioId);

    @Query("UPDATE t_mu_plst SET sortOrder = :order WHERE id = :Id")
    void updatePlaylistOrder(long Id, int order);

    @Delete
    void deleteTracks(List<PlaylistSongEntity> tracks);

    @Query("SELECT playlistName FROM t_mu_plst WHERE id IN(:playlistIds)")
    String[] getPlaylistNames(long[] playlistIds);

    @Query("SELECT * FROM t_mu_plst_det WHERE playlist_id IN(:playlist_id) ORDER BY sortOrder")
    List<PlaylistSongEntity> getTracksForPlaylists(long[] playlist_id);

    @Delete
    void deleteTrackEntry(PlaylistSongEntity entry);

    @Query("DELETE FROM t_mu_plst WHERE id IN(:playlistIds)")
    void deletePlaylists(long[] playlistIds);

    @Query("SELECT id FROM t_mu_plst WHERE playlistName =:playlistName")
    long getIdByName(String playlistName);
}
