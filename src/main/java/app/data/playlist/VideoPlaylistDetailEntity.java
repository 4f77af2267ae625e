/*
 * Room entity for table tb_playlist_details, linking a video by its file path to a
 * VideoPlaylistEntity row at a given sort position; deleting the playlist cascades to these rows.
 */
package app.data.playlist;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A video path can appear at most once per playlist because of the unique index on playlist_id and
 * videoPath.
 */
@Entity(tableName = "tb_playlist_details",
        foreignKeys = @ForeignKey(entity = VideoPlaylistEntity.class,childColumns = "playlist_id",
                parentColumns = "id", onDelete = ForeignKey.CASCADE),
        indices = {@Index(value = {"playlist_id","videoPath"},unique = true)}
        )
public class VideoPlaylistDetailEntity {

    @PrimaryKey(autoGenerate = true)
    @NonNull
    public long id;

    @ColumnInfo(name = "playlist_id",index = true)
    public long playlistId;

    public String videoPath;

    @ColumnInfo(name = "sortOrder")
    public int position;

    public VideoPlaylistDetailEntity(long playlistId, String videoPath, int position) {
        this.playlistId = playlistId;
        this.videoPath = videoPath;
        this.position = position;
    }
}
