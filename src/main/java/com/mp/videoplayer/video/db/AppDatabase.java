/*
 * Defines the app's Room database: four entity tables, schema version 2 and two DAO getters.
 * getDatabase builds the database only once and caches it in the static instance. It opens
 * "user-db", adds the 1-to-2 migration and allows queries on the main thread. The migration adds
 * the t_mu_plst playlist table and the t_mu_plst_det detail table with their indexes. After a
 * migration, Room checks the resulting schema against the entities.
 */
package com.mp.videoplayer.video.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.playlist.dao.PlaylistDao;
import app.playlist.dao.VideoPlaylistDao;
import app.data.playlist.PlaylistEntity;
import app.data.playlist.PlaylistSongEntity;
import app.data.playlist.VideoPlaylistDetailEntity;
import app.data.playlist.VideoPlaylistEntity;

@Database(entities = {VideoPlaylistDetailEntity.class, VideoPlaylistEntity.class, PlaylistEntity.class, PlaylistSongEntity.class},
          version = 2,
          exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract PlaylistDao getPlaylistDao();

    public abstract VideoPlaylistDao getVideoPlaylistDao();

    // Stays null until the first getDatabase call, then holds the only built database.
    public static AppDatabase instance;

    public static final Migration migration12 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // playlistName is UNIQUE, so two playlists can't share a name.
            database.execSQL("CREATE TABLE IF NOT EXISTS t_mu_plst (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, playlistName TEXT UNIQUE, sortOrder INTEGER NOT NULL, item_count INTEGER NOT NULL)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_t_mu_plst_playlistName ON t_mu_plst (playlistName)");

            // Deleting a playlist row also deletes its detail rows, through ON DELETE CASCADE.
            database.execSQL("CREATE TABLE IF NOT EXISTS t_mu_plst_det (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, playlist_id INTEGER NOT NULL, song_id INTEGER NOT NULL, duration INTEGER NOT NULL, album_id INTEGER NOT NULL, artist TEXT, path TEXT, title TEXT, sortOrder INTEGER NOT NULL, FOREIGN KEY(playlist_id) REFERENCES t_mu_plst(id) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // With this index, each song_id can appear at most once in each playlist.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_t_mu_plst_det_playlist_id_song_id ON t_mu_plst_det (playlist_id, song_id)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_t_mu_plst_det_playlist_id ON t_mu_plst_det (playlist_id)");
        }
    };

    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            // Uses the application context, so the cached database keeps no activity alive.
            instance = Room.databaseBuilder(context.getApplicationContext(),AppDatabase.class, "user-db").addMigrations(migration12).allowMainThreadQueries().build();

        }
        return instance;
    }
}
