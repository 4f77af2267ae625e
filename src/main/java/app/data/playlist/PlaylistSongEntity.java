/*
 * Room entity for table t_mu_plst_det, one row per song placed in a playlist, keeping a copy of
 * the song's path, title, artist and duration alongside its ordering position. Rows point at
 * PlaylistEntity through playlist_id, so deleting a playlist also deletes its rows.
 */
package app.data.playlist;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The unique index on playlist_id and song_id means inserting the same song twice into one
 * playlist violates the constraint.
 */
@Entity(tableName = "t_mu_plst_det",
        foreignKeys = @ForeignKey(entity = PlaylistEntity.class,childColumns = "playlist_id",
                parentColumns = "id", onDelete = ForeignKey.CASCADE),
indices = {@Index(value = {"playlist_id","song_id"},unique = true)})
public class PlaylistSongEntity {

    @PrimaryKey(autoGenerate = true)
    @NonNull
    public long id;

    @ColumnInfo(name = "playlist_id",index = true)
    public long playlistId;

    @ColumnInfo(name = "song_id")
    public long songId;

    @ColumnInfo(name = "album_id")
    public long albumId;

    @ColumnInfo(name = "sortOrder")
    public int position;

    public String path;

    public String title;

    public String artist;

    public int duration;

    public PlaylistSongEntity(long playlistId, long songId, long albumId, int position, String path, String title, String artist, int duration) {
        this.playlistId = playlistId;
        this.songId = songId;
        this.albumId = albumId;
        this.position = position;
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
    }


}
