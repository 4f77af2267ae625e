/*
 * Keeps a static in-memory audio table that install fills and query reads, so install must run
 * before any query. install registers the provider under the "media" authority, makes n tone files
 * and inserts one row per file. Each install replaces the table from earlier runs.
 */
package music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import launcher.HostMedia;

/** Test songs: tones made by HostMedia, listed as MediaStore audio rows. */
public class SongStore extends ContentProvider {
    /**
     * Static, so the static install method and the provider instance Robolectric creates share the
     * same database.
     */
    static SQLiteDatabase db;

    /** Makes songs 1..n of the given seconds each and returns the folder holding them. */
    public static File install(int n, int seconds) throws Exception {
        // A null path gives an in-memory database, and the previous one is dropped.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, _data TEXT, date_added INTEGER)");
        // Registering under the "media" authority routes MediaStore content URIs to this provider.
        Robolectric.setupContentProvider(SongStore.class, "media");
        File dir = Files.createTempDirectory("songs").toFile();
        for (int i = 1; i <= n; i++) {
            File f = HostMedia.make(dir, "tone" + i + ".mp3", seconds);
            ContentValues v = new ContentValues();
            v.put("_id", i);
            v.put("title", "Tone " + i);
            v.put("artist", "Sine");
            v.put("album", "Lavfi");
            // Every row shares one artist, one album and album_id 7, so the library sees one album
            // holding all n songs.
            v.put("album_id", 7);
            // Duration is stored in milliseconds: 2 seconds becomes 2000.
            v.put("duration", seconds * 1000);
            v.put("_data", f.getPath());
            // date_added equals the id, so newer rows sort after older ones.
            v.put("date_added", i);
            db.insert("audio", null, v);
        }
        return dir;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Any URI with an "audio" path segment is answered from the table, with no grouping; every
        // other URI gets null.
        return uri.getPathSegments().contains("audio") ? db.query("audio", projection, selection, args, null, null, sort) : null;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    /**
     * Deletes from the audio table whatever the URI is, using only the selection.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return db.delete("audio", selection, args); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
