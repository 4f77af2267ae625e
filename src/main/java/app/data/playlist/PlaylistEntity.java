package app.data.playlist;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Playlist names are unique, so inserting a duplicate name fails under Room's default conflict
 * handling.
 */
@Entity(tableName = "t_mu_plst",indices = {@Index(value = "playlistName",unique = true)})
public class PlaylistEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    @NonNull
    public long playlistId;

    @ColumnInfo(name = "item_count")
    public int itemCount;

    @ColumnInfo(name = "playlistName")
    public String name;

    public int sortOrder;

    // The id is left at zero so Room generates it on insert.
    public PlaylistEntity(String name, int sortOrder) {
        this.name = name;
        this.sortOrder = sortOrder;
    }
}
