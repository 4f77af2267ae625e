/*
 * Implements the playlist store over a Room database with two tables: t_mu_plst holds one row per
 * playlist, and t_mu_plst_det holds one row per track entry, linked by playlist_id. The
 * constructor builds the insertion and deletion adapters and the reusable single-statement writes
 * once, and the methods share them. Reads run a query, map the cursor into entities or values, and
 * close the cursor and release the query in finally. Writes run inside a transaction that commits
 * only when the statement finishes without throwing, and shared statements are handed back in
 * finally.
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

import app.data.playlist.PlaylistEntity;
import app.data.playlist.PlaylistSongEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PlaylistDao} that is based on a Room SQLite database.
 */
public final class PlaylistStoreImpl implements PlaylistDao {
    /**
     * The one database that every adapter and statement below is built against; each method checks
     * and opens transactions on it.
     */
    public final RoomDatabase database;
    /**
     * Inserts playlist rows with INSERT OR REPLACE, so a playlist whose id already exists
     * overwrites that row instead of failing.
     */
    public final EntityInsertionAdapter<PlaylistEntity> playlistInsertAdapter;
    /**
     * Inserts track entries with INSERT OR IGNORE; a row that breaks a constraint is skipped
     * silently, and the rest of the batch still goes in.
     */
    public final EntityInsertionAdapter<PlaylistSongEntity> playlistDetailInsertAdapter;
    /**
     * Deletes track entries by their own row id only; the other fields of the passed entity play
     * no part.
     */
    public final EntityDeletionOrUpdateAdapter<PlaylistSongEntity> playlistDetailDeleteAdapter;
    /**
     * Each shared statement keeps one compiled statement for reuse between calls, so every acquire
     * must be paired with a release.
     */
    public final SharedSQLiteStatement deletePlaylistStatement;
    public final SharedSQLiteStatement updatePlaylistNameStatement;
    public final SharedSQLiteStatement updatePlaylistSortOrderStatement;
    /**
     * Targets a track entry by its own row id, not by song id.
     */
    public final SharedSQLiteStatement updateDetailSortOrderStatement;
    /**
     * Matches on playlist and song together, so every entry of that song in that playlist is
     * removed, duplicates included.
     */
    public final SharedSQLiteStatement deleteDetailStatement;

    /**
     * Supplies the SQL for each adapter and statement through createQuery; Room compiles it when a
     * statement is acquired.
     */
    public PlaylistStoreImpl(RoomDatabase database) {
        this.database = database;
        this.playlistInsertAdapter = new EntityInsertionAdapter<PlaylistEntity>(database) {
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so an entity that was never saved gets a key
                // chosen by SQLite. A nonzero id targets that exact row, and REPLACE overwrites
                // it.
                return "INSERT OR REPLACE INTO `t_mu_plst` (`id`,`playlistName`,`sortOrder`,`item_count`) VALUES (nullif(?, 0),?,?,?)";
            }

            public void bind(SupportSQLiteStatement statement, PlaylistEntity value) {
                // Placeholders are bound by position, starting at 1. The name is the only nullable
                // value and is bound as NULL when absent.
                statement.bindLong(1, value.playlistId);
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                statement.bindLong(3, value.sortOrder);
                statement.bindLong(4, value.itemCount);
            }
        };
        this.playlistDetailInsertAdapter = new EntityInsertionAdapter<PlaylistSongEntity>(database) {
            public String createQuery() {
                // Uses the same nullif rule as the playlist insert: an entry with id 0 receives a
                // generated id.
                return "INSERT OR IGNORE INTO `t_mu_plst_det` (`id`,`playlist_id`,`song_id`,`duration`,`album_id`,`artist`,`path`,`title`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement statement, PlaylistSongEntity value) {
                // Each value goes to the placeholder with the index written beside it, and the
                // three text fields take NULL when they are absent.
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.playlistId);
                statement.bindLong(3, value.songId);
                statement.bindLong(4, value.position);
                statement.bindLong(5, value.addedTime);
                if (value.title == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.title);
                }
                if (value.artist == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.artist);
                }
                if (value.path == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.path);
                }
                statement.bindLong(9, value.duration);
            }
        };
        this.playlistDetailDeleteAdapter = new EntityDeletionOrUpdateAdapter<PlaylistSongEntity>(database) {
            public String createQuery() {
                return "DELETE FROM `t_mu_plst_det` WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement statement, PlaylistSongEntity value) {
                statement.bindLong(1, value.id);
            }
        };
        new EntityDeletionOrUpdateAdapter<PlaylistEntity>(database) {
            public String createQuery() {
                return "UPDATE OR IGNORE `t_mu_plst` SET `id` = ?,`playlistName` = ?,`sortOrder` = ?,`item_count` = ? WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement statement, PlaylistEntity value) {
                statement.bindLong(1, value.playlistId);
                String str = value.name;
                if (str == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, str);
                }
                statement.bindLong(3, value.sortOrder);
                statement.bindLong(4, value.itemCount);
                statement.bindLong(5, value.playlistId);
            }
        };
        this.deletePlaylistStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM t_mu_plst WHERE id = ?";
            }
        };
        this.updatePlaylistNameStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "UPDATE t_mu_plst SET playlistName = ? WHERE id = ?";
            }
        };
        this.updatePlaylistSortOrderStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "UPDATE t_mu_plst SET sortOrder = ? WHERE id = ?";
            }
        };
        this.updateDetailSortOrderStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "UPDATE t_mu_plst_det SET sortOrder = ? WHERE id = ?";
            }
        };
        this.deleteDetailStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM t_mu_plst_det WHERE playlist_id = ? AND song_id=?";
            }
        };
    }

    @Override
    public List<PlaylistEntity> getPlaylistSummaries() {
        // Counts tracks per playlist; LEFT JOIN keeps empty playlists with item_count 0, since
        // count(playlist_id) skips the NULLs. Grouping is by playlist id, and rows are ordered by
        // sortOrder.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT t_mu_plst.id,t_mu_plst.playlistName,t_mu_plst.sortOrder,count(playlist_id) as item_count FROM t_mu_plst LEFT JOIN t_mu_plst_det on (t_mu_plst.id = t_mu_plst_det.playlist_id) GROUP BY t_mu_plst.id ORDER BY t_mu_plst.sortOrder", 0);
        // Room guard that throws if this blocking call is made while a suspending Room transaction
        // is open.
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are looked up by name, and the count is read through its alias item_count. A
            // missing column throws rather than reading the wrong index.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistName");
            int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
            int _cursorIndexOfItemCount = CursorUtil.getColumnIndexOrThrow(_cursor, "item_count");
            // Capacity comes from the row count, which is one row per playlist.
            List<PlaylistEntity> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // The constructor takes only the name and sortOrder, so the id and the computed
                // count are set on the object afterwards. A NULL name stays null.
                PlaylistEntity _item = new PlaylistEntity(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName), _cursor.getInt(_cursorIndexOfSortOrder));
                _item.playlistId = _cursor.getLong(_cursorIndexOfId);
                _item.itemCount = _cursor.getInt(_cursorIndexOfItemCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when mapping throws;
            // releasing returns the query object to Room for reuse.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countByName(String playlistname) {
        // Returns how many playlists carry exactly this name, so a caller can treat 0 as the name
        // being unused.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(playlistName) from t_mu_plst WHERE playlistName = ?", 1);
        _statement.bindString(1, playlistname);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // COUNT always yields exactly one row, so the fallback 0 below is not reached for this
            // query.
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0);
            }
            return 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getPlaylistName(long playlistId) {
        // Returns null both when no playlist has this id and when its stored name is NULL.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT playlistName FROM t_mu_plst WHERE id =?", 1);
        _statement.bindLong(1, playlistId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            String _result = null;
            if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                _result = _cursor.getString(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getMaxTrackOrder(long playlistId) {
        // MAX over no matching rows still returns one row holding NULL. An empty playlist
        // therefore goes through getInt on that row rather than reaching the fallback 0.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(sortOrder) from t_mu_plst_det WHERE playlist_id = ?", 1);
        _statement.bindLong(1, playlistId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0);
            }
            return 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void renamePlaylist(long playlistId, String newName) {
        // The statement is acquired and bound before the transaction starts, because binding does
        // not need an open transaction.
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updatePlaylistNameStatement.acquire();
        // A null name is stored as NULL rather than rejected.
        if (newName == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, newName);
        }
        _stmt.bindLong(2, playlistId);
        this.database.beginTransaction();
        try {
            // If no playlist has this id, zero rows change and no error is raised.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, and rolls back after an
            // exception. The statement is released in either case so that later calls can reuse
            // it.
            this.database.endTransaction();
            this.updatePlaylistNameStatement.release(_stmt);
        }
    }

    @Override
    public void deletePlaylist(long playlistId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deletePlaylistStatement.acquire();
        _stmt.bindLong(1, playlistId);
        this.database.beginTransaction();
        try {
            // Removes only the t_mu_plst row, and deleting nothing is not an error.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deletePlaylistStatement.release(_stmt);
        }
    }

    @Override
    public int getMaxPlaylistOrder() {
        // Takes the highest playlist sortOrder over the whole table. With no playlists, MAX gives
        // one NULL row, which is read by getInt rather than reaching the final return.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(sortOrder) from t_mu_plst", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0);
            }
            return 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertDetails(PlaylistSongEntity... details) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All entries go in within one transaction and are committed together. Rows rejected
            // by the IGNORE conflict rule are skipped without failing the batch.
            this.playlistDetailInsertAdapter.insert(details);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long[] insertPlaylists(PlaylistEntity... playlists) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns one row id per entity, in argument order. With REPLACE, an entity whose id
            // already exists replaces that row, and that id comes back.
            long[] _result = this.playlistInsertAdapter.insertAndReturnIdsArray(playlists);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateTrackOrder(long Id, int order) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateDetailSortOrderStatement.acquire();
        _stmt.bindLong(1, order);
        _stmt.bindLong(2, Id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateDetailSortOrderStatement.release(_stmt);
        }
    }

    @Override
    public int countTrack(long songId, Long playlistid) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM t_mu_plst_det WHERE playlist_id =? AND song_id =?", 2);
        if (playlistid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, playlistid);
        }
        _statement.bindLong(2, songId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0);
            }
            return 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteTrack(long playlistid, long songId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteDetailStatement.acquire();
        // For example, playlist 3 and song 42 remove every t_mu_plst_det row with playlist_id 3
        // and song_id 42.
        _stmt.bindLong(1, playlistid);
        _stmt.bindLong(2, songId);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteDetailStatement.release(_stmt);
        }
    }

    @Override
    public void updatePlaylistOrder(long playlistId, int order) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updatePlaylistSortOrderStatement.acquire();
        _stmt.bindLong(1, order);
        _stmt.bindLong(2, playlistId);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updatePlaylistSortOrderStatement.release(_stmt);
        }
    }

    @Override
    public void deleteTracks(List<PlaylistSongEntity> details) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Deletes each entity by id in one transaction, and an entity whose id matches no row
            // is ignored.
            this.playlistDetailDeleteAdapter.handleMultiple(details);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public String[] getPlaylistNames(long[] playlistIds) {
        // Builds SELECT ... IN(?,?,...) with one placeholder per id, so three ids give IN(?,?,?),
        // then binds the ids at positions 1 to n.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT playlistName FROM t_mu_plst WHERE id IN(");
        int _inputSize = playlistIds.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 0 + _inputSize);
        int _argIndex = 1;
        for (long _item : playlistIds) {
            _statement.bindLong(_argIndex, _item);
            _argIndex++;
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Sized from the row count, which can differ from the input length: unknown ids give
            // no row, and a repeated id matches its row only once. Without ORDER BY, the rows come
            // back in no promised order relative to the input.
            String[] _result = new String[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                // NULL names are kept as null entries in the array.
                _result[_index] = _cursor.isNull(0) ? null : _cursor.getString(0);
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<PlaylistSongEntity> getTracksForPlaylists(long[] playlistIds) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Fetches all requested playlists in one query. ORDER BY sortOrder sorts across all of
        // them, so entries of different playlists interleave by sortOrder instead of being grouped
        // by playlist.
        _stringBuilder.append("SELECT * FROM t_mu_plst_det WHERE playlist_id IN(");
        int _inputSize = playlistIds.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") ORDER BY sortOrder");
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 0 + _inputSize);
        int _argIndex = 1;
        for (long _item : playlistIds) {
            _statement.bindLong(_argIndex, _item);
            _argIndex++;
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Indexes are resolved by name once, before the loop, rather than for every row.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "song_id");
            int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
            int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
            List<PlaylistSongEntity> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpPlaylistId;
                _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
                final long _tmpSongId;
                _tmpSongId = _cursor.getLong(_cursorIndexOfSongId);

                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);

                final long _tmpAlbumId;
                _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);

                final String _tmpArtist;
                if (_cursor.isNull(_cursorIndexOfArtist)) {
                    _tmpArtist = null;
                } else {
                    _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
                }
                final String _tmpUri;
                if (_cursor.isNull(_cursorIndexOfPath)) {
                    _tmpUri = null;
                } else {
                    _tmpUri = _cursor.getString(_cursorIndexOfPath);
                }
                final String _tmpMId;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpMId = null;
                } else {
                    _tmpMId = _cursor.getString(_cursorIndexOfTitle);
                }
                final int _tmpSortOrder;
                _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
                // Each column is read into the local declared above it and passed to the
                // constructor in its parameter order. The row id is set afterwards because the
                // constructor does not take it.
                PlaylistSongEntity item = new PlaylistSongEntity(_tmpPlaylistId, _tmpSongId, _tmpAlbumId, _tmpDuration, _tmpMId, _tmpArtist, _tmpUri, _tmpSortOrder);
                item.id = _cursor.getLong(_cursorIndexOfId);
                _result.add(item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteDetail(PlaylistSongEntity unfinishedDetail) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Deletes one entry by id inside its own transaction, and a missing match deletes
            // nothing.
            this.playlistDetailDeleteAdapter.handle(unfinishedDetail);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deletePlaylists(long[] playlistIds) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM t_mu_plst WHERE id IN(");
        StringUtil.appendPlaceholders(_stringBuilder, playlistIds.length);
        _stringBuilder.append(")");
        // Compiled fresh on each call because the placeholder count depends on the array length,
        // so it is not taken from or returned to a shared statement.
        SupportSQLiteStatement _stmt = this.database.compileStatement(_stringBuilder.toString());
        int _argIndex = 1;
        for (long _item : playlistIds) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        this.database.beginTransaction();
        try {
            // All listed playlists are removed by one statement within the transaction, so the
            // delete is all or nothing.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long getIdByName(String playlistname) {
        // If several playlists share the name, the first row the cursor returns wins. No match, or
        // a null name (NULL never equals anything), yields 0.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM t_mu_plst WHERE playlistName =?", 1);
        if (playlistname == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, playlistname);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getLong(0);
            }
            return 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
