package app.data.playlist;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Video playlists have their own table, with names unique within it.
 */
@Entity(tableName = "tb_playlist",indices = {@Index(value = "playlistName",unique = true)})

public class VideoPlaylistEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    @NonNull
    public long id;

    @ColumnInfo(name = "video_count")
    public int videoCount;

    @ColumnInfo(name = "playlistName")
    public String name;

    public int sortOrder;

    // The id is left at zero so Room generates it on insert.
    public VideoPlaylistEntity(String name, int sortOrder) {
        this.name = name;
        this.sortOrder = sortOrder;
    }
}
