/*
 * Stores and reads video playlists and their entries in two SQLite tables through Room.
 * tb_playlist holds one row per playlist, and tb_playlist_details holds one row per video in a
 * playlist, linked by playlist_id. The constructor prepares insertion and deletion adapters and
 * shared statements bound to one RoomDatabase. Each write method runs its statement inside its own
 * begin/setTransactionSuccessful/endTransaction block, so a thrown exception rolls the write back.
 * Read methods acquire a pooled RoomSQLiteQuery, run it through DBUtil, read the cursor, and close
 * the cursor and release the query in finally.
 */
package app.playlist.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.playlist.VideoPlaylistDetailEntity;
import app.data.playlist.VideoPlaylistEntity;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistDaoImpl
  implements VideoPlaylistDao
{
  /**
   * Database that every query and transaction in this class goes through; the adapters and shared
   * statements below are bound to this same instance.
   */
  public final RoomDatabase __db;
  public final EntityInsertionAdapter<VideoPlaylistDetailEntity> __insertionAdapterOfVideoPlaylistDetailEntity;
  public final EntityInsertionAdapter<VideoPlaylistEntity> __insertionAdapterOfVideoPlaylistEntity;
  /**
   * A shared statement compiles its SQL once and hands the same compiled statement to whoever
   * acquires it, so each method must release what it acquires, as the finally blocks do.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeletePlaylist;
  public final SharedSQLiteStatement __preparedStmtOfRenamePlaylist;
  public final SharedSQLiteStatement __preparedStmtOfUpdatePlaylistSortOrder;
  public final EntityDeletionOrUpdateAdapter<VideoPlaylistDetailEntity> __deletionAdapterOfVideoPlaylistDetailEntity;
  public final SharedSQLiteStatement __preparedStmtOfUpdateDetailSortOrder;

    public PlaylistDaoImpl(RoomDatabase database)
    {
        // The database is stored first, and every adapter and shared statement built below
        // receives this same instance.
        __db = database;
        __insertionAdapterOfVideoPlaylistEntity = new EntityInsertionAdapter<VideoPlaylistEntity>(database) {

        @Override
        public String createQuery()
        {
            // nullif(?, 0) turns an id of 0 into NULL, so a playlist built with id 0 is stored
            // without an explicit id, while id 7 is written as 7. OR REPLACE lets a row with a
            // conflicting key be replaced instead of failing.
            return "INSERT OR REPLACE INTO `tb_playlist` (`id`,`playlistName`,`sortOrder`,`video_count`) VALUES (nullif(?, 0),?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement statement, VideoPlaylistEntity videoplaylistentity)
        {
            // Bind indexes follow the column list in the SQL: 1 id, 2 playlistName, 3 sortOrder, 4
            // video_count.
            statement.bindLong(1, videoplaylistentity.id);
            // A null name is bound as SQL NULL rather than passed to bindString.
            if(videoplaylistentity.name == null)
            {
                statement.bindNull(2);
            } else
            {
                statement.bindString(2, videoplaylistentity.name);
            }
            statement.bindLong(3, videoplaylistentity.sortOrder);
            statement.bindLong(4, videoplaylistentity.videoCount);
        }
        };
        __insertionAdapterOfVideoPlaylistDetailEntity = new EntityInsertionAdapter<VideoPlaylistDetailEntity>(database) {

            @Override
            public String createQuery()
            {
                // The same nullif rule applies to the id, but OR IGNORE drops a detail row whose
                // key conflicts and keeps the stored one instead of replacing it.
                return "INSERT OR IGNORE INTO `tb_playlist_details` (`id`,`playlist_id`,`videoPath`,`sortOrder`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, VideoPlaylistDetailEntity videoplaylistdetailentity)
            {
                statement.bindLong(1, videoplaylistdetailentity.id);
                statement.bindLong(2, videoplaylistdetailentity.playlistId);
                if(videoplaylistdetailentity.videoPath == null)
                {
                    statement.bindNull(3);
                } else
                {
                    statement.bindString(3, videoplaylistdetailentity.videoPath);
                }
                // The entity's position field is what lands in the sortOrder column.
                statement.bindLong(4, videoplaylistdetailentity.position);
            }
        };
        __deletionAdapterOfVideoPlaylistDetailEntity = new EntityDeletionOrUpdateAdapter<VideoPlaylistDetailEntity>(database) {

            @Override
            public String createQuery()
            {
                // Deletion matches on id alone, so only the id of each passed entity matters.
                return "DELETE FROM `tb_playlist_details` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, VideoPlaylistDetailEntity videoplaylistdetailentity)
            {
                statement.bindLong(1, videoplaylistdetailentity.id);
            }
        };
        // Playlist update adapter; built but never stored or used
        new EntityDeletionOrUpdateAdapter<VideoPlaylistEntity>(database) {

        @Override
        public String createQuery()
        {
            return "UPDATE OR IGNORE `tb_playlist` SET `id` = ?,`playlistName` = ?,`sortOrder` = ?,`video_count` = ? WHERE `id` = ?";
        }

        @Override
        public void bind(SupportSQLiteStatement statement, VideoPlaylistEntity videoplaylistentity)
        {
            statement.bindLong(1, videoplaylistentity.id);
            if(videoplaylistentity.name == null)
            {
                statement.bindNull(2);
            } else
            {
                statement.bindString(2, videoplaylistentity.name);
            }
            statement.bindLong(3, videoplaylistentity.sortOrder);
            statement.bindLong(4, videoplaylistentity.videoCount);
            statement.bindLong(5, videoplaylistentity.id);
        }
        };
        // Bind index 1 is the new sort order and index 2 is the playlist id, matching the
        // placeholder order in the SQL.
        __preparedStmtOfUpdatePlaylistSortOrder = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery()
            {
                return "UPDATE tb_playlist SET sortOrder = ? WHERE id = ?";
            }
        };
        __preparedStmtOfRenamePlaylist = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery()
            {
                return "UPDATE tb_playlist SET playlistName = ? WHERE id = ?";
            }
        };
        __preparedStmtOfDeletePlaylist = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery()
            {
                // Removes only the tb_playlist row; this statement issues nothing against
                // tb_playlist_details.
                return "DELETE FROM tb_playlist WHERE id = ?";
            }
        };
        __preparedStmtOfUpdateDetailSortOrder = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery()
            {
                // Targets a single detail by its own row id, not by playlist_id.
                return "UPDATE tb_playlist_details SET sortOrder = ? WHERE id = ?";
            }
        };
    }

    /**
     * Inserts every given playlist in one transaction and returns their row ids in argument order.
     * If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back the
     * whole batch.
     */
    @Override
    public long[] insertPlaylists(VideoPlaylistEntity... avideoplaylistentity)
    {
        long al[];
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try
        {
            al = __insertionAdapterOfVideoPlaylistEntity.insertAndReturnIdsArray(avideoplaylistentity);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
        return al;
    }

    @Override
    public List<VideoPlaylistEntity> getPlaylistsWithCount()
    {
        // count(playlist_id) counts only joined detail rows. With the LEFT JOIN, a playlist with
        // three videos reports 3 and an empty playlist reports 0, where count(*) would report 1
        // for it. Rows are ordered by each playlist's sortOrder.
        RoomSQLiteQuery roomsqlitequery = RoomSQLiteQuery.acquire("SELECT tb_playlist.id,tb_playlist.playlistName,tb_playlist.sortOrder,count(playlist_id) as video_count FROM tb_playlist LEFT JOIN tb_playlist_details on (tb_playlist.id = tb_playlist_details.playlist_id) GROUP BY tb_playlist.id ORDER BY tb_playlist.sortOrder", 0);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, roomsqlitequery, false, null);
        ArrayList<VideoPlaylistEntity> arraylist;
        try
        {
            // Column positions are resolved by name once before the loop; a missing column throws
            // instead of reading the wrong field.
            int i = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int j = CursorUtil.getColumnIndexOrThrow(cursor, "playlistName");
            int k = CursorUtil.getColumnIndexOrThrow(cursor, "sortOrder");
            int l = CursorUtil.getColumnIndexOrThrow(cursor, "video_count");
            arraylist = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext())
            {
                String s = cursor.isNull(j) ? null : cursor.getString(j);
                // The constructor takes only the name and sortOrder, so the id and the computed
                // video_count are assigned afterward.
                VideoPlaylistEntity videoplaylistentity = new VideoPlaylistEntity(s, cursor.getInt(k));
                videoplaylistentity.id = cursor.getLong(i);
                videoplaylistentity.videoCount = cursor.getInt(l);
                arraylist.add(videoplaylistentity);
            }
        }
        finally
        {
            // Closing the cursor and releasing the pooled query run even when mapping throws; the
            // query object must not be used after release.
            cursor.close();
            roomsqlitequery.release();
        }
        return arraylist;
    }

    @Override
    public int countPlaylistsByName(String s)
    {
        // An aggregate without GROUP BY always yields one row, so the result is the number of
        // playlists whose name equals s, for example 0 when the name is not yet taken.
        RoomSQLiteQuery roomsqlitequery = RoomSQLiteQuery.acquire("SELECT COUNT(playlistName) from tb_playlist WHERE playlistName = ?", 1);
        roomsqlitequery.bindString(1, s);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, roomsqlitequery, false, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
            roomsqlitequery.release();
        }
    }

    @Override
    public String getPlaylistName(long l)
    {
        RoomSQLiteQuery roomsqlitequery = RoomSQLiteQuery.acquire("SELECT playlistName FROM tb_playlist WHERE id =?", 1);
        roomsqlitequery.bindLong(1, l);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, roomsqlitequery, false, null);
        try
        {
            // Returns null both when no playlist has this id and when the stored name is NULL.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
            roomsqlitequery.release();
        }
    }

    @Override
    public int getMaxDetailSortOrder(long l)
    {
        // MAX returns one row even when the playlist has no details, and that row's value is NULL.
        // moveToFirst therefore succeeds, and the result is whatever getInt yields for a NULL
        // column rather than the 0 fallback.
        RoomSQLiteQuery roomsqlitequery = RoomSQLiteQuery.acquire("SELECT MAX(sortOrder) from tb_playlist_details WHERE playlist_id = ?", 1);
        roomsqlitequery.bindLong(1, l);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, roomsqlitequery, false, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
            roomsqlitequery.release();
        }
    }

    @Override
    public List<VideoPlaylistDetailEntity> getDetailsByPlaylistIds(long al[])
    {
        // Builds one placeholder per id. For ids {4, 9} the SQL ends in IN(?,?) ORDER BY
        // sortOrder, and 4 and 9 are bound at indexes 1 and 2.
        StringBuilder stringbuilder = StringUtil.newStringBuilder();
        stringbuilder.append("SELECT * FROM tb_playlist_details WHERE playlist_id IN(");
        int j = al.length;
        StringUtil.appendPlaceholders(stringbuilder, j);
        // Rows from all requested playlists come back in one list ordered by sortOrder alone, so
        // entries of different playlists can interleave.
        stringbuilder.append(") ORDER BY sortOrder");
        RoomSQLiteQuery roomsqlitequery = RoomSQLiteQuery.acquire(stringbuilder.toString(), j + 0);
        // j is reused here: after sizing the query, it becomes the 1-based bind index.
        j = 1;
        for(long l : al)
        {
            roomsqlitequery.bindLong(j, l);
            j++;
        }
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, roomsqlitequery, false, null);
        ArrayList<VideoPlaylistDetailEntity> arraylist;
        try
        {
            int k1 = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int k = CursorUtil.getColumnIndexOrThrow(cursor, "playlist_id");
            int j1 = CursorUtil.getColumnIndexOrThrow(cursor, "videoPath");
            int i1 = CursorUtil.getColumnIndexOrThrow(cursor, "sortOrder");
            arraylist = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext())
            {
                long l1 = cursor.getLong(k);
                String s = cursor.isNull(j1) ? null : cursor.getString(j1);
                // The constructor takes the playlist id, path and sort order; the detail's own row
                // id is set separately.
                VideoPlaylistDetailEntity videoplaylistdetailentity = new VideoPlaylistDetailEntity(l1, s, cursor.getInt(i1));
                videoplaylistdetailentity.id = cursor.getLong(k1);
                arraylist.add(videoplaylistdetailentity);
            }
        }
        finally
        {
            cursor.close();
            roomsqlitequery.release();
        }
        return arraylist;
    }

    @Override
    public void renamePlaylist(long l, String s)
    {
        // The statement is bound before the transaction starts and released in finally after
        // endTransaction, so it returns to the shared slot whether or not the update succeeds.
        __db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportsqlitestatement = __preparedStmtOfRenamePlaylist.acquire();
        // A null name clears playlistName to NULL.
        if(s == null)
            supportsqlitestatement.bindNull(1);
        else
            supportsqlitestatement.bindString(1, s);
        // The id goes to index 2 because it fills the WHERE placeholder after the name.
        supportsqlitestatement.bindLong(2, l);
        __db.beginTransaction();
        try
        {
            supportsqlitestatement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
            __preparedStmtOfRenamePlaylist.release(supportsqlitestatement);
        }
    }

    @Override
    public void deletePlaylist(long l)
    {
        // Deleting an id that matches no row changes nothing and raises no error, since the
        // affected-row count from executeUpdateDelete is not checked.
        __db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportsqlitestatement = __preparedStmtOfDeletePlaylist.acquire();
        supportsqlitestatement.bindLong(1, l);
        __db.beginTransaction();
        try
        {
            supportsqlitestatement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
            __preparedStmtOfDeletePlaylist.release(supportsqlitestatement);
        }
    }

    @Override
    public int getMaxPlaylistSortOrder()
    {
        // When tb_playlist has no rows, this shows the same NULL-from-MAX behaviour as
        // getMaxDetailSortOrder.
        RoomSQLiteQuery roomsqlitequery = RoomSQLiteQuery.acquire("SELECT MAX(sortOrder) from tb_playlist", 0);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, roomsqlitequery, false, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
            roomsqlitequery.release();
        }
    }

    @Override
    public void updatePlaylistSortOrder(long l, int i)
    {
        // Arguments arrive as (id, sortOrder) but bind in reverse: sortOrder at index 1, id at
        // index 2.
        __db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportsqlitestatement = __preparedStmtOfUpdatePlaylistSortOrder.acquire();
        supportsqlitestatement.bindLong(1, i);
        supportsqlitestatement.bindLong(2, l);
        __db.beginTransaction();
        try
        {
            supportsqlitestatement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
            __preparedStmtOfUpdatePlaylistSortOrder.release(supportsqlitestatement);
        }
    }

    @Override
    public void insertDetails(VideoPlaylistDetailEntity... avideoplaylistdetailentity)
    {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try
        {
            // No ids are returned, and OR IGNORE skips conflicting details silently, so this call
            // does not tell the caller which entries were stored.
            __insertionAdapterOfVideoPlaylistDetailEntity.insert(avideoplaylistdetailentity);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
    }

    @Override
    public void updateDetailSortOrder(long l, int i)
    {
        // Here l is a detail row id and i the new sortOrder; for example, (12, 3) sets sortOrder 3
        // on the detail whose id is 12.
        __db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportsqlitestatement = __preparedStmtOfUpdateDetailSortOrder.acquire();
        supportsqlitestatement.bindLong(1, i);
        supportsqlitestatement.bindLong(2, l);
        __db.beginTransaction();
        try
        {
            supportsqlitestatement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
            __preparedStmtOfUpdateDetailSortOrder.release(supportsqlitestatement);
        }
    }

    @Override
    public void deleteDetails(VideoPlaylistDetailEntity... avideoplaylistdetailentity)
    {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try
        {
            // handleMultiple binds and runs the DELETE once per entity inside this one
            // transaction, so either all listed details are removed or, on an exception, none are.
            __deletionAdapterOfVideoPlaylistDetailEntity.handleMultiple(avideoplaylistdetailentity);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
    }
}
