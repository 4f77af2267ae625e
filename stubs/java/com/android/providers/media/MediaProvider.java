/*
 * Stands in for the device's media provider: the "media" authority behind android.provider.MediaStore, which
 * Robolectric does not have. It indexes the audio and video files under the external storage folder into SQLite,
 * reading durations, sizes and tags with Debian's ffprobe, and answers the MediaStore URIs that the app queries:
 * audio and video media, albums, artists, genres and their members, and the "fancy" search. Deletes and updates act
 * on its rows, and a scan broadcast for a file indexes it again. The launcher registers it; it is not in the manifest.
 */
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, VIDEO = 3, VIDEO_ID = 4, ALBUMS = 5, ALBUM_ID = 6,
            ARTISTS = 7, ARTIST_ID = 8, GENRES = 9, GENRE_ID = 10, GENRE_MEMBERS = 11, FANCY = 12;
    private static final int TYPE_AUDIO = 2, TYPE_VIDEO = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/search/fancy", FANCY);
        MATCHER.addURI("media", "*/audio/search/fancy/*", FANCY);
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media_type INTEGER,"
                    + " title TEXT, title_key TEXT, _display_name TEXT, _size INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, mime_type TEXT, duration INTEGER, width INTEGER, height INTEGER,"
                    + " artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT, album_key TEXT, album_id INTEGER,"
                    + " bucket_id TEXT, bucket_display_name TEXT, genre TEXT, genre_id INTEGER, track INTEGER,"
                    + " year INTEGER, composer TEXT, is_music INTEGER, is_ringtone INTEGER DEFAULT 0,"
                    + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)",
            // Album, artist and genre ids stay the same while their names are in use.
            "CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))",
            "CREATE VIEW audio AS SELECT *, _id AS audio_id FROM files WHERE media_type = " + TYPE_AUDIO,
            "CREATE VIEW video AS SELECT * FROM files WHERE media_type = " + TYPE_VIDEO,
            "CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, MIN(artist) AS artist,"
                    + " MIN(artist_id) AS artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
                    + " FROM audio GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                    + " FROM audio GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
                    + " WHERE genre_id IS NOT NULL GROUP BY genre_id",
            // The fancy search mixes artist, album and track rows, told apart by mime_type.
            "CREATE VIEW search AS"
                    + " SELECT _id, 'artist' AS mime_type, artist, NULL AS album, NULL AS title,"
                    + " number_of_albums AS data1, number_of_tracks AS data2, artist AS match, 0 AS grp"
                    + " FROM artists WHERE artist != '" + MediaStore.UNKNOWN_STRING + "'"
                    + " UNION ALL SELECT _id, 'album', artist, album, NULL, artist, numsongs,"
                    + " album || ' ' || artist, 1 FROM albums"
                    + " UNION ALL SELECT _id, mime_type, artist, album, title, album, artist,"
                    + " title || ' ' || artist || ' ' || album, 2 FROM audio",
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The index lives in an in-memory database, so it is lost when the provider goes away and
        // is built again on each onCreate, while the device's media provider keeps its database on
        // disk between runs.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) db.execSQL(sql);
        // The whole external storage tree is scanned synchronously here, before onCreate returns,
        // whereas on the device media scanning runs in the background apart from the provider's
        // creation.
        index(Environment.getExternalStorageDirectory());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The scan-file broadcast is handled by this provider itself, which indexes the
                // file at once, or deletes its rows if it is gone, in the same receiver callback.
                index(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return true;
    }

    /** Indexes a file, or the media under a folder; a file or folder that is gone loses its rows. */
    void index(File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            // As the device's scanner, hidden folders and folders holding .nomedia stay out.
            if (file.getName().startsWith(".") || new File(file, ".nomedia").exists()) return;
            File[] children = file.listFiles();
            if (children != null) for (File child : children) index(child);
        } else if (!file.exists()) {
            String path = file.getAbsolutePath();
            db.delete("files", "_data = ? OR substr(_data, 1, ?) = ?",
                    new String[]{path, String.valueOf(path.length() + 1), path + "/"});
        } else {
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null || !(mime.startsWith("audio/") || mime.startsWith("video/"))) return;
            add(file, mime);
        }
    }

    private void add(File file, String mime) {
        String path = file.getAbsolutePath(), name = file.getName();
        JSONObject tags = new JSONObject();
        long duration = 0;
        int width = 0, height = 0;
        try {
            JSONObject probe = probe(path);
            JSONObject format = probe.optJSONObject("format");
            if (format != null) {
                duration = Math.round(format.optDouble("duration", 0) * 1000);
                merge(tags, format.optJSONObject("tags"));
            }
            JSONArray streams = probe.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                JSONObject disposition = s.optJSONObject("disposition");
                boolean cover = disposition != null && disposition.optInt("attached_pic") == 1;
                if ("video".equals(s.optString("codec_type")) && !cover && width == 0) {
                    width = s.optInt("width");
                    height = s.optInt("height");
                }
                merge(tags, s.optJSONObject("tags"));
            }
        } catch (Exception e) {
            // A file that ffprobe can't read keeps its row, without duration or tags.
        }
        boolean audio = mime.startsWith("audio/");
        File parent = file.getParentFile();
        String title = tags.optString("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        String artist = tags.optString("artist", MediaStore.UNKNOWN_STRING);
        String album = tags.optString("album", parent.getName());
        String genre = tags.optString("genre", null);
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("media_type", audio ? TYPE_AUDIO : TYPE_VIDEO);
        v.put("title", title);
        v.put("title_key", title.toLowerCase(Locale.ROOT));
        v.put("_display_name", name);
        v.put("_size", file.length());
        // date_added takes the file's modification time in seconds, the same as date_modified,
        // whereas the device's provider records when the row was added.
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("mime_type", mime);
        v.put("duration", duration);
        v.put("width", width);
        v.put("height", height);
        v.put("artist", artist);
        v.put("artist_key", artist.toLowerCase(Locale.ROOT));
        v.put("artist_id", nameId("artist", artist));
        v.put("album", album);
        v.put("album_key", album.toLowerCase(Locale.ROOT));
        v.put("album_id", nameId("album", album));
        v.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", parent.getName());
        v.put("genre", genre);
        v.put("genre_id", genre == null ? null : nameId("genre", genre));
        v.put("track", leadingNumber(tags.optString("track")));
        v.put("year", leadingNumber(tags.optString("date")));
        v.put("composer", tags.optString("composer", null));
        v.put("is_music", audio ? 1 : 0);
        if (db.update("files", v, "_data = ?", new String[]{path}) == 0) db.insert("files", null, v);
    }

    private static JSONObject probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-of", "json", "-show_entries",
                "format=duration:format_tags:stream=codec_type,width,height:stream_tags:stream_disposition=attached_pic",
                path).redirectErrorStream(false).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (InputStream in = p.getInputStream()) {
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return new JSONObject(out);
        }
    }

    /** Adds the tags not yet held, with lower-case keys (Ogg and FLAC write them upper-case). */
    private static void merge(JSONObject into, JSONObject tags) throws Exception {
        if (tags == null) return;
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next(), lower = key.toLowerCase(Locale.ROOT);
            String value = tags.getString(key).trim();
            if (!into.has(lower) && !value.isEmpty()) into.put(lower, value);
        }
    }

    private static Integer leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        return end == 0 ? null : Integer.valueOf(s.substring(0, Math.min(end, 9)));
    }

    private long nameId(String kind, String name) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("name", name);
        db.insertWithOnConflict("names", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query("names", new String[]{"_id"}, "kind = ? AND name = ?", new String[]{kind, name},
                null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        switch (match(uri)) {
            case AUDIO_ID:
            case VIDEO_ID:
            case ALBUM_ID:
            case ARTIST_ID:
            case GENRE_ID:
                qb.appendWhere("_id = ?");
                args.add(uri.getLastPathSegment());
            case AUDIO:
            case VIDEO:
            case ALBUMS:
            case ARTISTS:
            case GENRES:
                qb.setTables(table(uri));
                break;
            case GENRE_MEMBERS:
                qb.setTables("audio");
                qb.appendWhere("genre_id = ?");
                args.add(segments.get(3));
                break;
            default:
                qb.setTables("search");
                String words = segments.size() > 4 ? segments.get(4) : "";
                for (String word : words.trim().split("\\s+")) {
                    if (word.isEmpty()) continue;
                    qb.appendWhere((args.isEmpty() ? "" : " AND ") + "match LIKE ?");
                    args.add("%" + word + "%");
                }
                if (sortOrder == null) sortOrder = "grp, match COLLATE NOCASE";
        }
        if (selectionArgs != null) for (String a : selectionArgs) args.add(a);
        return qb.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /** The rows of audio or video media that a write names, as a where clause on the files table. */
    private static String where(Uri uri, String selection) {
        int code = match(uri);
        if (code > VIDEO_ID) throw new UnsupportedOperationException("Writes are not supported on " + uri);
        String where = "media_type = ?";
        if (code == AUDIO_ID || code == VIDEO_ID) where += " AND _id = ?";
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /** The values of where's parameters: the media type, the id of a single item, then the caller's. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(code <= AUDIO_ID ? TYPE_AUDIO : TYPE_VIDEO));
        if (code == AUDIO_ID || code == VIDEO_ID) args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** The view of a URI: audio or video for media, else albums, artists or genres. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().get(2);
        return kind.equals("media") ? uri.getPathSegments().get(1) : kind;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // List URIs and album, artist and genre URIs give null in this stub, unlike the device's
        // provider, which returns a directory MIME type such as vnd.android.cursor.dir/audio for a
        // media list.
        if (code != AUDIO_ID && code != VIDEO_ID) return null;
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are always refused in this stub, while the device's media provider accepts new
        // rows on its media URIs.
        throw new UnsupportedOperationException("Inserts are not supported on " + uri);
    }
}
