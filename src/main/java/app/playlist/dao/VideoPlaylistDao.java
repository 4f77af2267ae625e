/*
 * Declares the video playlist queries that Room generates code for: tb_playlist holds the
 * playlists and tb_playlist_details their entries, linked by playlist_id. Playlists and entries
 * are ordered by their own sortOrder columns, and the insert methods either skip or overwrite on
 * conflict.
 */
package app.playlist.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.data.playlist.VideoPlaylistDetailEntity;
import app.data.playlist.VideoPlaylistEntity;

import java.util.List;

/**
 * Database access methods for the playlist Tables.
 */
@Dao
public interface VideoPlaylistDao {
    //get playlist with the count of their respective detail items
    @Query("SELECT tb_playlist.id,tb_playlist.playlistName,tb_playlist.sortOrder,count(playlist_id) as video_count FROM tb_playlist LEFT JOIN tb_playlist_details on (tb_playlist.id = tb_playlist_details.playlist_id) GROUP BY tb_playlist.id ORDER BY tb_playlist.sortOrder"
    )
    List<VideoPlaylistEntity> getPlaylistsWithCount();
     //check if playlist with that name already exist
    @Query("SELECT COUNT(playlistName) from tb_playlist WHERE playlistName = :playlistname")
    int countByName(String playlistname);
    /**
     * Returns null when no playlist has this id.
     */
    @Query("SELECT playlistName FROM tb_playlist WHERE id =:playlistId")
    String getPlaylistName(long playlistId);
    /**
     * Gives the highest entry sortOrder within one playlist.
     */
    @Query("SELECT MAX(sortOrder) from tb_playlist_details WHERE playlist_id = :playlistId")
    int getMaxTrackOrder(long playlistId);
    @Query("UPDATE tb_playlist SET playlistName = :newName WHERE id = :playlistId")
    void renamePlaylist(long playlistId, String newName);
    @Query("DELETE FROM tb_playlist WHERE id = :playlistId")
    void deletePlaylist(long playlistId);
    @Query("SELECT MAX(sortOrder) from tb_playlist")
    int getMaxPlaylistOrder();
    /**
     * Entries that break a constraint are skipped without failing the rest.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertTrackEntries(VideoPlaylistDetailEntity... details);
    /**
     * Returns one row id per playlist, and an existing id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertPlaylists(VideoPlaylistEntity... playlists);

     /**
      * Id is the row id of the detail entry.
      */
     @Query("UPDATE tb_playlist_details SET sortOrder = :order WHERE id = :Id")
     void updateVideoOrder(long Id, int order);

    @Query("UPDATE tb_playlist SET sortOrder = :order WHERE id = :Id")
    void updatePlaylistOrder(long Id, int order);

    /**
     * Room expands the array into one placeholder per id, and rows from all the playlists come
     * back sorted together by sortOrder.
     */
    @Query("SELECT * FROM tb_playlist_details WHERE playlist_id IN(:playlist_id) ORDER BY sortOrder")
    List<VideoPlaylistDetailEntity> getDetailsByPlaylistIds(long[] playlist_id);

    /**
     * Room deletes each entity by its primary key.
     */
    @Delete
    void deleteDetails(VideoPlaylistDetailEntity... details);

}
