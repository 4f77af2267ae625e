/*
 * Static helpers that look up songs, albums, artists, genres and folders in the device MediaStore,
 * turn the resulting cursors into arrays of audio ids, and pass those ids to a bound
 * IPlaybackService to play, enqueue, remove, share or delete. Most song queries build their
 * selection the same way: getExcludeSeconds supplies a minimum duration, and appendExcludeFilter
 * adds one NOT LIKE clause for each folder that toggleExcludedDir stored in the default
 * preferences. The static field service holds the remote interface. ServiceBinder sets it when
 * bindToService connects, and it is cleared on disconnect or when unbindFromService removes the
 * last binding recorded in serviceConnections. Playback helpers copy service and do nothing, or
 * return defaults, while it is null. Other helpers load album art bitmaps, format durations
 * through one shared Formatter, and open detail, ringtone, share and search screens.
 */
package app.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.Activity_permission;
import com.mp.videoplayer.audio.service.MediaPlaybackService;

import app.storage.access.ErrorDialogFragment;
import app.playlist.ui2.PlaylistUtils;
import app.video.library.VideoFileUtils;
import app.ui.common.LongArrayIndex;
import playback.aidl.IPlaybackService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class MediaUtils
{
    /**
     * Cached default SharedPreferences, filled lazily on the first getExcludeSeconds call and
     * reused after that; the other methods fetch their own instance.
     */
    public static SharedPreferences prefs;

    /**
     * While true, scanMediaFile skips the folder scan for audio and falls through to the
     * single-file broadcast. The MediaScannerConnection callback resets it to false for each
     * scanned path.
     */
    public static boolean scanInProgress;

	/**
	 * Column set of every song cursor built here (recent, album/artist children, genre members,
	 * all songs); _ID is at index 0, which code reading columns by position depends on.
	 */
	public static final String[] songProjection= {
            BaseColumns._ID,
            AudioColumns.TITLE,
            AudioColumns.ARTIST,
            AudioColumns.ALBUM_ID,
            AudioColumns.DURATION,
            AudioColumns.ALBUM,
            MediaStore.Audio.Media.DATA
	};

	/**
	 * Keyed by the fresh ContextWrapper made in each bindToService call, so unbindFromService can
	 * find the matching ServiceBinder; service is cleared once this map empties.
	 */
	public static final HashMap<Context, ServiceBinder> serviceConnections=new HashMap<>();
	/**
	 * Zero-length result shared by many id readers when there is nothing to read, so callers can
	 * loop over the result without a null check.
	 */
	public static final long[] emptyIds=new long[0];
	/**
	 * formatDuration reuses this buffer, the formatter and formatArgs on every call, so calls must
	 * not overlap across threads.
	 */
	public static final StringBuilder formatBuilder=new StringBuilder();
	/**
	 * Writes into formatBuilder using the default locale that is current when the class loads.
	 */
	public static final Formatter formatter=new Formatter(formatBuilder,Locale.getDefault());
	public static final Object[] formatArgs=new Object[5];
	public static final Options smallArtOptions = new Options();
	/**
	 * Decode settings used by loadArtwork for album art streams; the static block switches them to
	 * RGB_565, which takes two bytes per pixel instead of four.
	 */
	public static final Options decodeOptions = new Options();
	/**
	 * Base for album art lookups; ContentUris appends the album id, so album 7 becomes
	 * .../audio/albumart/7.
	 */
	public static final Uri albumArtUri=Uri.parse("content://media/external/audio/albumart");
	/**
	 * Art drawables keyed by id; ServiceBinder clears it under its own monitor when the service
	 * reports a new mounted-media count.
	 */
	public final static HashMap<Long,Drawable> artCache=new HashMap<>();

	/**
	 * Scratch list that collectParentDirs appends to; getAudioFolders clears it before and after
	 * each use, so it holds data only during that call.
	 */
	public  static  final ArrayList<String> parentDirs=new ArrayList<>();

	// connection to the playback service, null while unbound
	public static IPlaybackService service = null;

	/**
	 * Last value of getMediaMountedCount seen by ServiceBinder; -1 until the first connection.
	 */
	public static int serviceVersion = -1;

	static
	{
		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
		// RGB_565 drops the alpha channel and halves memory per pixel compared with ARGB_8888;
		// dithering is off so decoded colors are kept as they are.
		smallArtOptions.inPreferredConfig=Config.RGB_565;
		smallArtOptions.inDither=false;
		decodeOptions.inPreferredConfig=Config.RGB_565;
		decodeOptions.inDither=false;
	}

	/**
	 * Callback that handleSongAction runs once a menu action has been carried out; for the play
	 * action it runs inside the posted Runnable, after playSongs.
	 */
	public interface ActionFinishedListener
	{
		void onFinished();
	}

	// seconds of songs not to be included in the list
	// we are getting values from the Settings Preference
	public  static  int getExcludeSeconds(Context context){

        try {
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The preference holds seconds; multiplying by 1000 gives milliseconds to compare with
            // MediaStore's duration column, so a stored 30 becomes 30000. Any failure, such as a
            // stored value of another type, ends at return 0, which callers treat as no duration
            // filter.
            return prefs.getInt(context.getResources().getString(R.string.key_excld_sec), 0) * 1000;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

	// Get exclude paths
    public static  ArrayList<String> getExcludedDirs(Context context){

		// Reads the list written by toggleExcludedDir under key_exclud_dir. Returns null when
		// nothing is stored, and also when tokenizing throws before result is assigned.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		ArrayList<String> result = null;

		try
		{
			final String str = prefs.getString("key_exclud_dir", null);

			if (str == null) return null;

			// StringTokenizer treats each of the two delimiter characters as a separator on its
			// own and skips empty tokens, so a stored empty string yields an empty list.
			final StringTokenizer tok = new StringTokenizer(str, "\u00f3\u0178");
			result = new ArrayList<>();

			final int t = tok.countTokens();

			for (int i = 0; i < t; i++)
			{
				if (tok.hasMoreTokens())
					result.add(tok.nextToken());
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	// adds the directory to the excluded list, or removes it when already there
	public static void toggleExcludedDir(final Context context, final String dir) {

		// Read-modify-write of the whole stored list; contains and remove use String equality, so
		// the path must match exactly, including any trailing slash, to be removed rather than
		// added a second time.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		ArrayList<String> excludeDirs = getExcludedDirs(context);

		if (excludeDirs != null) {
			if (excludeDirs.contains(dir))
				excludeDirs.remove(dir);
			else
				excludeDirs.add(dir);
		}
		else {
			excludeDirs = new ArrayList<>();
			excludeDirs.add(dir);
		}

		// Joins with the separator only between items: [A, B] is stored as A, separator, B.
		// Removing the last folder stores an empty string, which reads back as an empty list.
		final StringBuilder joined = new StringBuilder();
		final int sz = excludeDirs.size();

		for (int i = 0; i < sz; i++) {
			joined.append(excludeDirs.get(i));

			if (i != sz - 1)
				joined.append("\u00f3\u0178");
		}

		// commit writes synchronously, so a getExcludedDirs call right after this sees the new
		// list.
		prefs.edit().putString("key_exclud_dir", joined.toString()).commit();
	}

	// appending exclusion filters to the query
	public static  void appendExcludeFilter(Context context, StringBuilder where, boolean appendAnd) {

		// Appends one NOT LIKE clause for each excluded folder. With no folders nothing is
		// appended, not even AND, so the caller's selection is left exactly as it was.
		final ArrayList<String> excludeDirs = getExcludedDirs(context);
        String [] excds = null;
		try {

            if (excludeDirs != null && excludeDirs.size() > 0) {

                final int sz = excludeDirs.size();
                final String[] dirs = new String[sz];

                for (int i = 0; i < sz; i++)
                    dirs[i] = excludeDirs.get(i);

                excds = dirs;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

		int excludedarrlen = excds != null ? excds.length : 0;

		if (excds != null && excludedarrlen > 0) {

			// appendAnd must be true only when where already holds a clause; otherwise the
			// selection would begin with AND.
			if (appendAnd)
				where.append(" AND ");

			for (int i = 0; i < excludedarrlen; i++) {

				where.append("_data NOT LIKE ");
				// appendEscapedSQLString wraps the path in single quotes and doubles any quote
				// inside it. Deleting the closing quote and adding /%' turns '/sdcard/Ringtones'
				// into '/sdcard/Ringtones/%', so files anywhere under that folder are excluded but
				// a sibling such as /sdcard/RingtonesOld is not.
				DatabaseUtils.appendEscapedSQLString(where, excds[i]);
				where.deleteCharAt(where.length() - 1);
				where.append("/%'");

				// For two folders A and B the result is " AND _data NOT LIKE 'A/%' AND _data NOT
				// LIKE 'B/%'".
				if (excludedarrlen > 1 && i < excludedarrlen - 1)
					where.append(" AND ");
			}
		}

		where.toString();
	}

	/**
	 * Answers a play-from-search intent: chooses a searchSongIds mode from the EXTRA_MEDIA_FOCUS
	 * MIME type, then plays all matches from the first one. Other actions are ignored.
	 */
	public static void handleSearchIntent(final Context context, final Intent intent) {
		if (intent == null)
			return;

		if (intent.getAction() != null && intent.getAction().compareTo(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) == 0) {
			long[] list = null;

			final String mime = intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
			final String query = intent.getStringExtra(SearchManager.QUERY);


			// With no focus, an empty query searches with a null string, which matches every song
			// passing the filters; otherwise mode 98 matches album, artist or title. Genre focus
			// also uses 98, artist uses 100, album 101, and audio and playlist 99.
			if (mime == null)
				list = query.isEmpty() ? searchSongIds(context, null, -1 ) : searchSongIds(context, query, 98);
			else if (mime.compareTo("vnd.android.cursor.item/*") == 0) {

				if (query.isEmpty())
					list = searchSongIds(context, null, -1 );
				else
					list = searchSongIds(context, query, 98);
			} else if (mime.compareTo("vnd.android.cursor.item/genre") == 0)
				list = searchSongIds(context, query, 98);
			else if (mime.compareTo("vnd.android.cursor.item/artist") == 0)
				list = searchSongIds(context, query, 100);
			else if (mime.compareTo("vnd.android.cursor.item/album") == 0)
				list = searchSongIds(context, query, 101);
			else if (mime.compareTo("vnd.android.cursor.item/audio") == 0)
				list = searchSongIds(context, query, 99);
			else if (mime.compareTo("vnd.android.cursor.item/playlist") == 0)
				list = searchSongIds(context, query, 99);
			else
				list = query.isEmpty() ? searchSongIds(context, null, -1 ) :  searchSongIds(context, query, 98);

			// searchSongIds returns null when nothing matches, and playSongs returns at once on a
			// null list.
			playSongs(context, list, 0, false);
		}
	}


	// returns list of recently added items
    public static Cursor queryRecentlyAdded(final Context context) {

		// Songs whose DATE_ADDED falls inside a recent window, newest first, after the duration
		// and excluded-folder filters.
		final StringBuilder where = new StringBuilder();
		final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// numweeks comes from the package-named preferences file, default 2, and is multiplied by
		// the 604800 seconds in a week, so 2 gives a window of 1209600 seconds.
		final int numweeks = prefs.getInt("numweeks", 2) * (60 * 60 * 24 * 7);


		where.append(MediaStore.MediaColumns.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - numweeks));

		// prevent empty audios to be displayed in list
        final int excludeSeconds = getExcludeSeconds(context);
		if (excludeSeconds > 0)
			where.append(" AND duration > " + excludeSeconds);

		appendExcludeFilter(context, where, true);

		// safeQuery returns null when the query fails; otherwise the caller owns the cursor and
		// must close it.
		Cursor c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection, where.toString(), null, MediaStore.MediaColumns.DATE_ADDED + " DESC");

		if (c != null) {

			return c;
		} else
			return null;
	}


	// returns list of items in selected category
    public static Cursor queryChildSongs(final Context context, final String id, final int cat) {
        // crate where query
        String sortOrder = null;
        // The id is bound to the single ? placeholder through args, so the caller's text never
        // becomes part of the SQL.
        final StringBuilder where = new StringBuilder();
        final String args[] = {id};

        final int excludeSeconds = getExcludeSeconds(context);

        // Category 101 selects by ALBUM_ID in TRACK order, and 100 by ARTIST_ID in ALBUM order;
        // both write a clause, which is why appendExcludeFilter is then called with appendAnd
        // true.
        switch (cat) {
            case 101:
                if (excludeSeconds > 0)
                    where.append(MediaStore.Audio.Media.ALBUM_ID + "=? AND duration > " + excludeSeconds);
                else
                    where.append(MediaStore.Audio.Media.ALBUM_ID + "=? ");

                sortOrder = MediaStore.Audio.Media.TRACK;
                break;

            case 100:
                if (excludeSeconds > 0)
                    where.append(MediaStore.Audio.Media.ARTIST_ID + "=? AND duration > " + excludeSeconds);
                else
                    where.append(MediaStore.Audio.Media.ARTIST_ID + "=? ");

                sortOrder = MediaStore.Audio.Media.ALBUM;
                break;
        }

        appendExcludeFilter(context, where, true);

        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        final Cursor c = safeQuery(context, uri, songProjection, where.toString(), args, sortOrder);

        if (c != null) {
            return c;
        } else
            return null;
    }

	// returns list of items in selected genre
	public static Cursor queryGenreMembers(final Context context,  final long id) {


        // The optional duration clause is written first with a trailing AND, and the TITLE != ''
        // test always follows, so the selection is complete either way.
        final StringBuilder selection=new StringBuilder();

        final int excludeSeconds = getExcludeSeconds(context);
        if (excludeSeconds > 0)
            selection.append(AudioColumns.DURATION+" > "+excludeSeconds + " AND ");

        selection.append(AudioColumns.TITLE+" !=''");


		final ContentResolver resolver = context.getContentResolver();
		// Member rows of the genre on the external volume, sorted by TITLE_KEY. resolver.query is
		// called directly, so exceptions reach the caller instead of becoming null as in
		// safeQuery.
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);

		return  resolver.query(uri,
				songProjection,
                selection.toString(),
                null,
				MediaStore.Audio.Media.TITLE_KEY);
	}

	// this method is used to retrieve the ids of the songs in the list provided.
	public static long[] cursorToIds(Cursor c)
	{
		// Reads the id column of every row into an array sized by getCount. The cursor is not
		// closed and ends positioned past the last row, so the caller still owns it.
		if (c == null) return emptyIds;

		long[] list = new long[c.getCount()];

		c.moveToFirst();

		int idcol;

		try
		{
			// Playlist member cursors carry AUDIO_ID, which is the song id; plain song cursors
			// lack it, so the lookup throws and the row's _ID is used instead.
			idcol = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		}
		catch (Exception e)
		{
			idcol = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID);
		}

		for (int i = 0; i < list.length; i++)
		{
			list[i] = c.getLong(idcol);
			c.moveToNext();
		}

		return list;
	}

	/**
	 * Song ids of every song whose artist (category 100) or album (category 101) id is in ids,
	 * with the excluded folders left out. A null ids array gives emptyIds.
	 */
	public static long[] getSongIdsFor(final Context context, final String[] ids, final int cat)
	{
		if (ids == null) return emptyIds;

		Cursor cursor = null;
		final StringBuilder where = new StringBuilder();

		switch (cat)
		{
			// One placeholder per id, so three ids give ARTIST_ID IN (?,?,?) and the ids are
			// passed as selection arguments.
			case 100:
				where.append(MediaStore.Audio.Media.ARTIST_ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) +")");
				break;

			case 101:
				where.append(MediaStore.Audio.Media.ALBUM_ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")");
				break;
		}


		final String[] projection={
                BaseColumns._ID
        };

		appendExcludeFilter(context, where, true);

		cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), ids, null);


		if (cursor != null)
		{
            final int idcol = cursor.getColumnIndexOrThrow(BaseColumns._ID);

            final int count=cursor.getCount();
			final long[] list = new long[count];

			// An empty result makes moveToFirst false, so the cursor is closed and emptyIds is
			// returned.
			if (cursor.moveToFirst()) {

                for (int i = 0; i < count; i++) {
                    list[i] = cursor.getLong(idcol);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
            cursor.close();
		}

		return emptyIds;
	}

	// returns songs in selected album
	public static long[] getAlbumSongIds(final Context context, final String albumId)
	{
        // Song ids of one album in TRACK order. Unlike getSongIdsFor, no duration or folder filter
        // is applied.
        final String[] projection = {
                BaseColumns._ID
        };

        // albumId is concatenated into the SQL, so it must be a numeric id string.
        final String selection = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;

		final Cursor c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Audio.Media.TRACK);

		if (c != null)
		{
			final long[] list = new long[c.getCount()];
			c.moveToFirst();

			int idcol;

			try
			{
				// AudioColumns._ID and BaseColumns._ID are both the _id column, so the fallback
				// resolves the same column.
				idcol = c.getColumnIndexOrThrow(AudioColumns._ID);
			}
			catch (IllegalArgumentException e)
			{
				idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
			}

			for (int i = 0; i < list.length; i++)
			{
				list[i] = c.getLong(idcol);
				c.moveToNext();
			}

			c.close();
			return list;
		}
		return emptyIds;
	}


	// returns songs in selected artist
	public static long[] getArtistSongIds(final Context context, final String id)
	{
        // Song ids of one artist, ordered by TRACK across all of the artist's albums, so track 1
        // of each album comes before any track 2. id is concatenated into the SQL and must be
        // numeric.
        final String[] projection = {BaseColumns._ID};
        final String selection = AudioColumns.ARTIST_ID + "=" + id ;

		final Cursor c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection, selection,null, MediaStore.Audio.Media.TRACK);

		if (c != null)
		{
			final long[] list = new long[c.getCount()];
			c.moveToFirst();

			int idcol;

			try
			{
				idcol = c.getColumnIndexOrThrow(AudioColumns._ID);
			}
			catch (IllegalArgumentException e)
			{
				idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
			}

			for (int i = 0; i < list.length; i++)
			{
				list[i] = c.getLong(idcol);
				c.moveToNext();
			}

			c.close();
			return list;
		}

		return emptyIds;
	}


    /**
     * Reads the _id of every row like cursorToIds but never throws: a null cursor or any failure
     * gives emptyIds. The cursor is not closed.
     */
    public static long[] readAllIds(final Cursor c) {
        try {
            if (c == null)
                return emptyIds;

            final long[] list = new long[c.getCount()];
            c.moveToFirst();

            int idcol;

            try {
                idcol = c.getColumnIndexOrThrow(AudioColumns._ID);
            } catch (IllegalArgumentException e) {
                idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
            }

            for (int i = 0; i < list.length; i++) {
                list[i] = c.getLong(idcol);
                c.moveToNext();
            }

            return list;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return emptyIds;
    }

	/*** Retrieve song ids in specified positions in the cursor **/
	public static long[] readIdsAtPositions(final Cursor c, final List<Integer> positions) {

		// Each entry is a 0-based row index and the result follows the list's order, so positions
		// [4, 0] give the id of row 4 and then of row 0. A null cursor or an out-of-range position
		// throws inside the try, and the whole call returns emptyIds.
		if (positions == null) return emptyIds;

        try {

            final long[] list = new long[positions.size()];
            c.moveToFirst();

            int idcol;

            try {
                idcol = c.getColumnIndexOrThrow(AudioColumns._ID);
            } catch (IllegalArgumentException e) {
                idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
            }

            for (int i = 0; i < list.length; i++) {
                c.moveToPosition(positions.get(i));
                list[i] = c.getLong(idcol);
            }

            return list;
        } catch (final Exception e) {
            e.printStackTrace();

        }

        return emptyIds;

    }


	/**
	 * Song ids of one genre with no duration, folder or sort applied, so rows come in the
	 * provider's order. The cursor is closed before returning.
	 */
	public static long[] getGenreSongIds(final Context context, final long id)
	{

        final String[] project = {BaseColumns._ID};

		final Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);


		final Cursor c = context.getContentResolver().query(uri, project, null, null, null);

		if (c != null)
		{
			final long[] list = new long[c.getCount()];

			c.moveToFirst();

			int idcol;

			try
			{idcol = c.getColumnIndexOrThrow(AudioColumns._ID);}
			catch (IllegalArgumentException e)
			{idcol = c.getColumnIndexOrThrow(BaseColumns._ID);}

			for (int i = 0; i < list.length; i++)
			{
				list[i] = c.getLong(idcol);
				c.moveToNext();
			}

			c.close();
			return list;
		}

		return emptyIds;
	}

    /**
     * Sort column for a category, read from the sortstorage file that the three setters write: 99
     * defaults to title, 100 to artist, 101 to album. Other categories, or a failure, give null.
     */
    public static String getSortOrder(final Context context, final int category)
	{
		try
		{
			final SharedPreferences prefs = context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE);
			switch (category)
			{

				case 99:
					return prefs.getString("key_songsort", "title");

				case 100:
					return prefs.getString("key_artistsort", "artist");

				case 101:
					return prefs.getString("key_albumsort", "album");
			}
		}
		catch (final Exception e)
		{e.printStackTrace();}

		return null;
	}

	/**
	 * Copies service into a local so a disconnect that nulls the field cannot change the reference
	 * between the check and the call. Unbound, or a failed remote call, gives the normal speed of
	 * 1.0.
	 */
	public static float getPlaybackSpeed()
	{
		final IPlaybackService playback = service;
		if (playback != null)
		{
			try
			{
				return playback.getSpeed();
			}
			catch (final Exception e)
			{
				return 1.0f;
			}
		}

		return 1.0f;
	}

	/**
	 * Same pattern as getPlaybackSpeed: 1.0 when unbound or when the remote call fails.
	 */
	public static float getPitch()
	{
		final IPlaybackService playback = service;
		if (playback != null)
		{
			try
			{
				return playback.getPitch();
			}
			catch (final Exception e)
			{
				return 1.0f;
			}
		}

		return 1.0f;
	}

	/**
	 * Forwards the speed to the service when bound; a failing remote call is ignored.
	 */
	public static float setPlaybackSpeed(final float speed)
	{
		final IPlaybackService playback = service;
		if (playback != null)
		{
			try
			{
				playback.setSpeed(speed);
			}
			catch (final Exception e)
			{
			}
		}

		return 1.0f;
	}

	/**
	 * Pauses only when the service reports it is playing, so a paused player is not toggled;
	 * failures are logged.
	 */
	public static boolean pausePlayback()
	{
		final IPlaybackService playback = service;
		if (playback != null)
		{
			try
			{
				if (playback.isPlaying())
					service.pause();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	// looks up the album of the given audio uri and shows its art in the view
	public static void loadAlbumArt(final Context context, final Uri uri, final ImageView imageView)
	{
		// A uri with no scheme is ignored, and so is any scheme other than content or file.
		final String scheme = uri.getScheme();

		if (scheme == null || scheme.isEmpty())
			return;

		// AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the
		// thread that created it, so this method must be called from a thread with a Looper,
		// normally the main thread.
		final AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver())
		{
			@Override
			protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor)
			{
				try
				{
					if (cursor != null && cursor.moveToFirst())
					{
						// Only the first row counts. A cursor without ALBUM_ID, such as one from a
						// non-media provider queried with every column, gives -1 and nothing is
						// displayed.
						final int albumIdCol = cursor.getColumnIndex(AudioColumns.ALBUM_ID);

						if (albumIdCol >= 0 && imageView != null)
						{
							final ImageLoader loader = ImageLoader.getInstance();
							// Album 12 gives .../audio/albumart/12; ImageLoader fetches and sets
							// the image asynchronously.
							final String artUri = "content://media/external/audio/albumart/" + cursor.getLong(albumIdCol);
							loader.displayImage(artUri, new ImageViewAware(imageView), AppUtils.defaultImageOptions, null, null);
						}
					}

					// The handler receives ownership of the cursor, so it is closed here once the
					// album id has been read.
					if (cursor != null)
						cursor.close();
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		if (scheme.equals("content"))
		{
			// Media-provider uris are asked only for ALBUM_ID; other content providers are queried
			// with a null projection, meaning all columns.
			if (uri.getAuthority().equals("media"))
				handler.startQuery(0, null, uri, new String[]{AudioColumns.ALBUM_ID}, null, null, null);
			else
				handler.startQuery(0, null, uri, null, null, null, null);
		}
		else if (scheme.equals("file"))
		{
			// A file uri is matched against the exact stored _data path, bound as a selection
			// argument.
			final String path = uri.getPath();
			handler.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{AudioColumns.ALBUM_ID},
					"_data=?", new String[]{path}, null);
		}
	}

	// formats a duration given in seconds
	public static String formatDuration(final Context context, final long secs)
	{
		// The short format is chosen below one hour (3600 seconds); the long one from one hour up.
		final String durationFormat = context.getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

		formatBuilder.setLength(0);

		final Object[] timeArgs = formatArgs;
		// Arguments by index: 0 hours, 1 total minutes, 2 minute within the hour, 3 total seconds,
		// 4 second within the minute. For secs = 3725 they are 1, 62, 2, 3725, 5, and the format
		// string picks the indexes it needs.
		timeArgs[0] = secs / 3600;
		final long minutes = secs / 60;
		timeArgs[1] = minutes;
		timeArgs[2] = minutes % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;

		// toString copies the buffer, so the setLength(0) of the next call does not change a
		// string already returned.
		return formatter.format(durationFormat, timeArgs).toString();
	}

	/**
	 * Wraps the caller's connection so the shared service field and the art-cache check are
	 * updated before the caller's own callback runs.
	 */
	public static class ServiceBinder implements ServiceConnection
	{
		public final ServiceConnection delegate;

		public ServiceBinder(final ServiceConnection delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
            // asInterface returns a proxy for the binder; storing it in the static field makes it
            // visible to every helper here.
            final IPlaybackService playback = MediaUtils.service = IPlaybackService.Stub.asInterface(service);

			try
			{
				final int serv = playback.getMediaMountedCount();

				// The art cache is cleared whenever getMediaMountedCount reports a value different from
				// the last one seen. The first connection always clears it, because serviceVersion
				// starts at -1.
				if (serv != serviceVersion)
				{
					synchronized (artCache)
					{artCache.clear();}
					serviceVersion = serv;
				}
			}
			catch (final Exception e)
			{
                e.printStackTrace();
            }

            if (delegate != null)
				delegate.onServiceConnected(className, service);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			// The delegate is notified while service still holds the old proxy; the field is
			// cleared only afterwards.
			if (delegate != null)
				delegate.onServiceDisconnected(className);
            MediaUtils.service = null;
		}
	}

	/**
	 * Token returned by bindToService; unbindFromService uses its wrapper to find the binding in
	 * serviceConnections.
	 */
	public static class AdHandle
	{
		public final ContextWrapper wrapper;

		public AdHandle(final ContextWrapper wrapper)
		{
			this.wrapper = wrapper;
		}
	}

	/**
	 * Starts the playback service, then binds to it through a new ContextWrapper. Returns null
	 * when binding fails or throws.
	 */
	public static AdHandle bindToService(final Activity context, final ServiceConnection callback)
	{
        try {

            // An activity hosted inside a parent is replaced by that parent, so the binding
            // belongs to the outer activity.
            Activity realActv = context.getParent();
            if (realActv == null)
                realActv = context;

            // A new wrapper for each call gives every binding its own map key, even when the same
            // activity binds twice.
            final ContextWrapper contextWrapper = new ContextWrapper(realActv);
            // Starting the service first keeps it running after the last unbind; bindService below
            // passes flags 0, without BIND_AUTO_CREATE, so the binding depends on this start.
            contextWrapper.startService(new Intent(contextWrapper, MediaPlaybackService.class));

            final ServiceBinder binder = new ServiceBinder(callback);

            if (contextWrapper.bindService(new Intent().setClass(contextWrapper, MediaPlaybackService.class), binder, 0))
            {
                // Only a successful bind is recorded and produces a handle.
                serviceConnections.put(contextWrapper, binder);

                return new AdHandle(contextWrapper);
            }
        }
        catch (final Exception e){
            e.printStackTrace();
        }

		return null;
	}

	public static void unbindFromService(final AdHandle handle)
	{
		if (handle == null)
			return;


		final ContextWrapper contextWrapper = handle.wrapper;

		// remove returns null for an unknown or already released handle, so a second unbind of the
		// same handle does nothing.
		final ServiceBinder ss = serviceConnections.remove(contextWrapper);

		if (ss == null)
			return;

		contextWrapper.unbindService(ss);

		// Other bindings share the same proxy, so service is cleared only when the last one is
		// gone.
		if (serviceConnections.isEmpty())
			service = null;
	}

	// removes the given tracks from the playing queue
	public static void updateQueue(final long[] list)
	{
		final IPlaybackService playback;

		try
		{
			// Reads the shared field once; when unbound, nothing is removed.
			playback = service;

			if (playback == null)
				return;
		}
		catch (final Exception e)
		{
            e.printStackTrace();
            return;
        }

		try
		{
			// A failing remote call is ignored, so the caller gets no signal that the queue was
			// left unchanged.
			playback.removeTrackIds(list);
		}
		catch (final Exception e)
		{
        }
	}

	/**
	 * Plays list from position, or shuffled when confrom_randommode is true. A null list is
	 * ignored, an unbound service posts reconnect_ser on the default EventBus and returns, and an
	 * empty list shows a toast.
	 */
	public static void playSongs(final Context context, final long[] list, final int position, final boolean confrom_randommode)
	{
		if (list==null) return;

		if (service == null){
			EventBus.getDefault().post("reconnect_ser");
			return;
		}

		if (list.length == 0)
		{
			Toast.makeText(context, context.getString(R.string.emptyplaylist), Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{

		    // a video in the mini player is stopped first and its watched time saved
		    final MyApplication app = MyApplication.instance;

		    if (app.miniPlayerActive) {

                app.miniPlayerActive = false;
                AppUtils.reportError("video.player.music.action_savetime");
            }


			if(confrom_randommode){
				// Shuffle mode is set before open, and open then receives -1 as its position.
				service.setShuffleMode(1);
			}

			final long songlistid = service.getAudioId();
			final int audioid = service.getQueuePosition();
			// When the queue already equals list and the current position and audio id match the
			// request, playback just resumes and keeps its place. For example, with queue [5, 8,
			// 9] at position 1 playing id 8, a call with the same list and position 1 only calls
			// play.
			if (position != -1 && audioid==position && songlistid == list[position] && Arrays.equals(list, service.getQueue()))
			{

				service.play();
				return;
			}

			// Outside random mode a negative position becomes 0; any failure in these remote calls
			// is ignored.
			service.open(list, confrom_randommode ? -1 : position < 0 ? 0 : position);

			service.play();

		}
		catch (final Exception e)
		{
		}
	}

	public static void showSongDetails(final Context context, final Long fileId)
	{
		// Shows a dialog listing the song's tags and file path. A null id, a failed query or an
		// unknown id shows nothing.
		if (fileId == null) return;
		try
		{
			final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			final String[] columns = {
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK,
					MediaStore.Audio.Media.DATA
			};

			// names[i] labels column i of the projection above, so both arrays must keep the same
			// order and length.
			final String[] names = {context.getString(R.string.title), context.getString(R.string.artist), context.getString(R.string.album),
                    context.getString(R.string.composer), context.getString(R.string.year), context.getString(R.string.tracks),
                    context.getString(R.string.location)};


			final Cursor c = safeQuery(context, uri, columns, BaseColumns._ID + "=" + fileId,null, null);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					final StringBuilder sb = new StringBuilder();
					final String[] fieldsNames = c.getColumnNames();

					for (int i=0,t=fieldsNames.length;i<t;i++)
					{
						final String data = c.getString(i);
						// Columns that are null, or hold the literal text null, are left out of
						// the message.
						if (data != null && !data.equals("null"))
						{
							sb.append(names[i]);
							sb.append(System.getProperty("line.separator"));
							sb.append(data);
							sb.append(System.getProperty("line.separator"));
							sb.append(System.getProperty("line.separator"));
						}
					}
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// Column 0 is TITLE, so the song title becomes the dialog title.
					builder.setTitle(c.getString(0));
					builder.setMessage(sb);
					builder.setNegativeButton(android.R.string.cancel, new OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
				c.close();
			}
		}
		catch (final Exception e)
		{e.printStackTrace();}
	}

	/**
	 * commit writes synchronously; getSortOrder reads this key for category 100.
	 */
	public static void setArtistSortOrder(final Context context, final String sortOrder)
	{
		try
		{context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE).edit().putString("key_artistsort", sortOrder).commit();}
		catch (final Exception e)
		{e.printStackTrace();}
	}

	/**
	 * getSortOrder reads this key for category 101.
	 */
	public static void setAlbumSortOrder(final Context context, final String sortOrder)
	{
		try
		{context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE).edit().putString("key_albumsort", sortOrder).commit();}
		catch (final Exception e)
		{e.printStackTrace();}
	}

	/**
	 * getSortOrder reads this key for category 99.
	 */
	public static void setSongSortOrder(final Context context, final String sortOrder)
	{
		try
		{context.getSharedPreferences("sortstorage", Context.MODE_PRIVATE).edit().putString("key_songsort", sortOrder).commit();}
		catch (final Exception e)
		{e.printStackTrace();}
	}

	/**
	 * Opens a share chooser for the files behind the given audio or video ids. A null or empty
	 * list returns at once.
	 */
	public static void shareSongs(final Context context, final long[] list, final boolean isvideo)
	{
		if (list == null) return;

		if (list.length < 1) return;

		final Uri uri = isvideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		final String[] projection = {MediaStore.Files.FileColumns.DATA};

		final StringBuilder where = new StringBuilder();
		where.append(BaseColumns._ID + " IN (");
		// Ids are appended as numbers, so no escaping is needed: [3, 7] gives _id IN (3,7).
		for (int i = 0; i < list.length; i++)
		{

			where.append(list[i]);
			if (i < list.length - 1)
				where.append(",");
		}

		where.append(")");
		final Cursor cursor = safeQuery(context, uri, projection, where.toString(), null, null);

		if (cursor == null) return;

		final ArrayList<Uri> filters = new ArrayList<>();

		int count=0;

		if (cursor.moveToFirst())
		{
			count=cursor.getCount();
			for (int i=0;i<count;i++) {
                try {
                    // Rows whose file no longer exists on disk are skipped. FileProvider turns
                    // each path into a content uri that the receiving app can open thanks to the
                    // read grant below.
                    final File fname=new File(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                    if (fname.exists())
                        filters.add(FileProvider.getUriForFile(context, "com.mp.videoplayer.provider", fname));
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
		  }

			cursor.close();

			final Intent share = new Intent();

			// Subject and text come from the default preferences intent_t and intent_pkg, the
			// latter defaulting to this app's package name.
			final String text = PreferenceManager.getDefaultSharedPreferences(context).getString("intent_t", "");
			final String pkgname = PreferenceManager.getDefaultSharedPreferences(context).getString("intent_pkg",context.getPackageName());

			share.putExtra(Intent.EXTRA_SUBJECT, text + " https://play.google.com/store/apps/details?id=" + pkgname);
			share.putExtra(Intent.EXTRA_TEXT, text + " https://play.google.com/store/apps/details?id=" + pkgname);

			// Exactly one file uses ACTION_SEND with a single stream; zero or several use
			// ACTION_SEND_MULTIPLE with the list, which may be empty.
			if (filters.size() == 1)
			{
			    share.setAction(Intent.ACTION_SEND);
			    share.setType("*/*");
			    share.putExtra(Intent.EXTRA_STREAM, filters.get(0));
			}
			else
			{
			    share.setType("*/*");
			    share.setAction(Intent.ACTION_SEND_MULTIPLE);
			    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filters);
			}

			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(share, context.getString(R.string.send)));
		}
		else
			cursor.close();
	}

	/**
	 * context must be an Activity, because it is cast both to post onto the UI thread and to reach
	 * the platform FragmentManager, whose use needs the deprecation suppression.
	 */
	public static void showFragmentDialog(final Context context)
	{

		((Activity) context).runOnUiThread(new Runnable(){

			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{

				try
				{
					final ErrorDialogFragment dialog = new ErrorDialogFragment();
					dialog.show(((Activity) context).getFragmentManager(), "Dialog Fragment");


				}
				catch (final Exception e)
				{
                    e.printStackTrace();
                }


			}
		}
		);
	}

	/**
	 * For audio, and only while no scan is flagged, every file in the same folder whose lowercase
	 * name ends in mp3 or wav is handed to MediaScannerConnection; any other case broadcasts
	 * ACTION_MEDIA_SCANNER_SCAN_FILE for this one file.
	 */
	public static void scanMediaFile(final Context context, final File file, final boolean isAudio)
	{

		try
		{
			if (isAudio && !scanInProgress)
			{

                final List<String> playlists = new ArrayList<>();
                // getParentFile is null for a bare file name; the NullPointerException that
                // follows is caught below and nothing is scanned.
                final File[] files = file.getParentFile().listFiles();

                int i = 0;

                if (files != null)
                    for (final File playlistFile : files) {

                        if (playlistFile != null && playlistFile.isFile()) {


                            final String m3u = playlistFile.getAbsolutePath();


                            // && binds tighter than ||, so this reads (non-null and ends with mp3)
                            // or (non-null and ends with wav). No dot is required before the
                            // suffix.
                            if (m3u != null && m3u.toLowerCase().endsWith("mp3") || m3u != null && m3u.toLowerCase().endsWith("wav")) {
                                playlists.add(m3u);
                                i++;
                            }

                        }

                    }

                // i always equals playlists.size(), so toArray gets an array of exactly the right
                // length.
                if (i > 0)
                    MediaScannerConnection.scanFile(context, playlists.toArray(new String[i]), null, new OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            scanInProgress = false;
                        }
                    });

			}
			else
			{
                final Uri uri1 = Uri.fromFile(file);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri1));
            }

		}
        catch (final Exception e)
		{e.printStackTrace();}
        catch (final Throwable e)
        {
            // Catching Throwable also covers Errors raised during the scan request.
            e.printStackTrace();
        }

	}

	/**
	 * Returns {artist, title, path} for the song id, in that order rather than the projection's;
	 * all three stay null when the id is unknown or the query fails.
	 */
	public static String[] getSongInfo(final Context context, final long fileid) {

		final Cursor c;
		final String[] info=new String[3];

		final String[] mCursorImageCols = new String[] { BaseColumns._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST };

		final String where = BaseColumns._ID + "=" + fileid;

		c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mCursorImageCols, where, null, null);

        if (c != null) {

            try {

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    info[0] = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                    info[1] = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                    info[2] = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                }
            }finally {
                c.close();
            }
        }

        if (c != null)
			c.close();


		return info;
	}

	/**
	 * Returns the stored file path of the song id, or null when it is unknown or the query fails.
	 */
	public static String getSongPath (final Context context,final long id) {
		String filePath = null;
		final String[] mCursorImageCols = new String[]{BaseColumns._ID, AudioColumns.DATA,MediaStore.Audio.Media.TITLE};
		final String where = BaseColumns._ID + "=" + id;

		final Cursor c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,mCursorImageCols, where, null, null);

        if (c != null) {

            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    filePath = c.getString(c.getColumnIndex(AudioColumns.DATA));

                }
            }finally {
                c.close();
            }
        }

		if (c != null)
			c.close();

		return filePath;
	}

	/**
	 * Runs the menu action itemId on the ids in list; each action answers to two menu ids. Apart
	 * from the play action, which checks for null, onFinishListener must be non-null, including on
	 * the empty-list path.
	 */
	public static void handleSongAction(final Context context, final long[] list, final int itemId, final boolean isvideo, final ActionFinishedListener onFinishListener) {
		if (list == null) return;


		if (list.length < 1)  {
			onFinishListener.onFinished();
			Toast.makeText(context, context.getString(R.string.emptyplaylist), Toast.LENGTH_SHORT).show();
			return;
		}

		switch (itemId) {

			case R.id.action_playsel:
            case R.id.acti_action_playselecd:

			// play the selected tracks on the next pass of the message loop
			new Handler().post(new Runnable()
			   {
				   @Override
				   public void run()
				   {
					   // Plays from the first track; playSongs reports an empty list or a missing
					   // service on its own.
					   playSongs(context, list, 0, false);

					   if (onFinishListener != null) {
						   onFinishListener.onFinished();
					   }

				   }
			   }
			);
			return;

			case R.id.acti_action_addtoplaylist:
			case R.id.action_addtoplaylist:

				((PlaylistUtils) null).addToPlaylist(context, list);

				onFinishListener.onFinished();
				break;

            case R.id.acti_action_playnextc:
            case R.id.action_playnextc:
                // Passes mode 2 to enqueue; the add-to-queue case passes 3.
                addSongsToQueue(context, list, 2);

                onFinishListener.onFinished();
                break;
			case R.id.acti_action_addtoqueue:
			case R.id.action_addtoqueue:
				addSongsToQueue(context, list, 3);

				onFinishListener.onFinished();
				return;

			case R.id.acti_action_shareslctd:
			case R.id.action_send:
				shareSongs(context, list,  isvideo);

				onFinishListener.onFinished();
				return;

			case R.id.acti_action_delete:
			case R.id.action_delete:
				// context must be an Activity here, because of the cast.
				deleteSongs((Activity)context, list);

				onFinishListener.onFinished();
				return;
		}
	}

	//  Add songs to the Queue
    public static void addSongsToQueue(final Context context, final long[] list, final int action)
	{
        // Does nothing when unbound; on success the toast reports list.length, and remote failures
        // are ignored without a toast.
        final IPlaybackService playback = service;
        if (playback == null) return;
		try
		{
			playback.enqueue(list, action);
			Toast.makeText(context, String.format(context.getResources().getString(R.string.file_ad_plylst), list.length), Toast.LENGTH_SHORT).show();

		}
		catch (final Exception e)
		{
        }
	}

	/**
	 * Opens fname in this app's own audio preview screen via an explicit component; a null or
	 * missing path shows a file-not-found toast instead.
	 */
	public static void openAudioFile(final Context context, final String fname)
	{
		try
		{
            if (fname == null || !(new File(fname).exists())) {

                Toast.makeText(context, context.getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                return;
            }

            // FileProvider turns the file path into a content uri under this app's provider
            // authority.
            Uri fileUri = FileProvider.getUriForFile(context, "com.mp.videoplayer.provider",new File(fname));

            final Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);


			final Bundle bundle = new Bundle();
			bundle.putBoolean("showadinopenwith", false);
			intent.putExtras(bundle);
			intent.setComponent(new ComponentName(context.getPackageName(), "com.mp.videoplayer.audio.activ.Audio_preview"));
			intent.setDataAndType(fileUri ,"audio/*");
			context.startActivity(intent);
		}
		catch (final Exception e)
		{e.printStackTrace();}
	}

	/**
	 * Adds every ancestor of absolutePath to parentDirs by cutting at the last slash and
	 * recursing. /a/b/c adds /a/b, then /a, then the empty string, and stops there because the
	 * empty string has no slash.
	 */
	public static void collectParentDirs(final String absolutePath) {

		if (absolutePath != null) {
			final int lastindxof = absolutePath.lastIndexOf("/");

			if (lastindxof != -1) {
				final String absolutPathMinusLastSegment = absolutePath.substring(0, lastindxof);
				parentDirs.add(absolutPathMinusLastSegment);
				collectParentDirs(absolutPathMinusLastSegment);
			}
		}
	}

	// returns every folder holding audio files, together with all of its parent folders
	public static ArrayList<String> getAudioFolders(final Context context) {

		// Every audio row is read, with no duration or excluded-folder filter.
		final String[] projection = {MediaStore.Files.FileColumns.DATA};

		final Cursor c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

		if (c != null && c.moveToFirst()) {

			final ArrayList<String> folders = new ArrayList<>();
			final int count = c.getCount();

			for (int i = 0; i < count; i++) {

				// Column 0 is the only projected column, DATA; getParent removes the file name.
				final String parent = new File(c.getString(0)).getParent();

				// A folder that is already listed is skipped, and with it the walk up its
				// ancestors; contains scans the whole list each time.
				if (parent != null && !folders.contains(parent)) {

					folders.add(parent);
					// parentDirs is shared scratch space, so it is emptied before the walk and
					// again after copying, leaving no entries between calls.
					parentDirs.clear();
					collectParentDirs(parent);

					for (final String dir : parentDirs) {
						if (!folders.contains(dir))
							folders.add(dir);
					}

					parentDirs.clear();
				}

				c.moveToNext();
			}

			c.close();
			return folders;
		}

		if (c != null)
			c.close();
		return null;
	}

	// returns the file path of a media content uri or of a plain path, "" when not found
	public static String getAudioPath(final Context context, final String uriOrPath) {

		// Returns the stored path, or an empty string for null input, no match or any query
		// failure.
		final String[] projection = {BaseColumns._ID, MediaStore.Files.FileColumns.DATA};
		String path = "";

		if (uriOrPath == null) return "";

		final ContentResolver resolver = context.getContentResolver();

		final Uri uri;
		final String selection;
		final String[] selectionArgs;

		if (uriOrPath.startsWith("content://media/")) {
			uri = Uri.parse(uriOrPath);
			selection = null;
			selectionArgs = null;
		}
		else {
			// getContentUriForPath picks the internal or external audio table from the path.
			uri = MediaStore.Audio.Media.getContentUriForPath(uriOrPath);
			selectionArgs = new String[]{uriOrPath};
			selection = "_data=?";
		}

		Cursor c = null;

		try {
			c = resolver.query(uri, projection, selection, selectionArgs, null);

			if (c != null && c.getCount() != 0) {
				c.moveToNext();
				// Column 1 of the projection is DATA.
				path = c.getString(1);
			}
		}
		catch (final Exception e) {
		}
		finally {
			if (c != null)
				c.close();
		}

		return path;
	}

    /**
     * Reads the _id text at each given row position, in list order. Categories 101 and 100 look
     * the column up by name; any other category reads column 0. Null pos, or any failure, gives
     * null.
     */
    public static String[] readStringsAt(final Cursor c, final List<Integer> pos, final int category ) {

        if (pos == null) return null;

        try {
            final String[] list = new String[pos.size()];
            c.moveToFirst();

            int idcol = 0;

            switch ( category) {

                case 101:
                    idcol = c.getColumnIndex(MediaStore.Audio.Albums._ID);
                    break;

                case 100:
                    idcol = c.getColumnIndex(MediaStore.Audio.Artists._ID);
                    break;
            }

            for (int i = 0; i < list.length; i++) {
                c.moveToPosition(pos.get(i));
                list[i] = c.getString(idcol);
            }

            return list;
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static void showSetRingtoneDialog(final Context context, final Long fileId)
    {
        if (fileId == null) return;

        // Checked once up front so the permission screen can open before the dialog; the result is
        // ignored here and checked again when OK is pressed.
        MediaUtils.ensureWriteSettings(context);

			final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getResources().getString(R.string.setasringtone));
			dialog.setNegativeButton(android.R.string.cancel, new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}

			});

			dialog.setPositiveButton(context.getResources().getString(android.R.string.ok), new OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					if (!MediaUtils.ensureWriteSettings(context))
						return;

					final ContentResolver cr = context.getContentResolver();
					final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fileId);

					try
					{
						// Marks the song as both ringtone and alarm in MediaStore; a provider that
						// rejects the update ends the action silently.
						final ContentValues values = new ContentValues(2);
						values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
						values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");
						cr.update(uri, values, null, null);
					}
					catch (final UnsupportedOperationException e) { return; }


					final String[] cols = new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA,
							MediaStore.MediaColumns.TITLE };

					final String where = BaseColumns._ID + "=" + fileId;
					final Cursor cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);
					try
					{
						// The system ringtone is set only when exactly one row matches; the toast
						// formats the title, column 2 of this projection.
						if (cursor != null && cursor.getCount() == 1)
						{
							cursor.moveToFirst();
							Settings.System.putString(cr, Settings.System.RINGTONE, uri.toString());
							final String message = String.format(Locale.getDefault(), context.getString(R.string.set_ring), cursor.getString(2));
							Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
						}

					}
					finally
					{
						if (cursor != null) cursor.close();
					}
				}
			});

			dialog.create().show();

    }

	/**
	 * Removes the ids from the playing queue first, then opens the delete dialog with their
	 * existing file paths.
	 */
	public static void deleteSongs(final Activity activity, final long[] list)
	{
		try
		{
			updateQueue(list);

			app.util2.AppUtils.showDeleteDialog(activity, MediaUtils.getPathsForIds(activity, list));
		}
		catch (final Exception e)
		{
            e.printStackTrace();
        }
	}

	/**
	 * Maps song ids to absolute paths of files that still exist. Null is returned for null or
	 * empty ids, a failed query or no rows, and missing files are skipped, so the list can be
	 * shorter than ids.
	 */
	public static ArrayList<String> getPathsForIds(final Context context,final long[] ids) {

		if (ids == null) return null;

        if (ids.length < 1) return null;

		int count=0;

		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		final String[] projection = {MediaStore.Files.FileColumns.DATA};

		final StringBuilder where = new StringBuilder();
		where.append(BaseColumns._ID + " IN (");
		for (int i = 0; i < ids.length; i++)
		{

			where.append(ids[i]);
			if (i < ids.length - 1)
				where.append(",");
		}

		where.append(")");
		final Cursor cursor = safeQuery(context, uri, projection, where.toString(), null, null);

		if (cursor == null) return null;

		final ArrayList<String> filters = new ArrayList<>();

		if (cursor.moveToFirst())
		{
			count=cursor.getCount();
			for (int i=0;i<count;i++) {
				try {
					final File fname=new File(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
					if (fname.exists())
						filters.add(fname.getAbsolutePath());
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
				cursor.moveToNext();
			}

			cursor.close();

			return filters;
		}
		cursor.close();
		return null;
	}

	/**
	 * Song ids matching str in the column set chosen by mediatype, after the duration and
	 * excluded-folder filters. Returns null, not emptyIds, when nothing matches.
	 */
	public static long[] searchSongIds(final Context context, final String str, final int mediatype) {
        final StringBuilder where= new StringBuilder();
        String[] WHERE_ARGMS = null;
        final int excludeSeconds = getExcludeSeconds(context);
        boolean appendAnd = false;

        if (excludeSeconds > 0) {
            where.append(AudioColumns.DURATION + " > " + excludeSeconds);
            appendAnd = true;
        }
        // appendAnd is true only when the duration clause was written before it.
        appendExcludeFilter(context, where, appendAnd);

        if(str!=null) {
            // -1 means no text filter, even when str is given.
            if (mediatype == -1) {

                WHERE_ARGMS = null;

            } else {

                if (where.length() > 0)
                    where.append(" AND ");
                // Wrapping in % gives a substring match, and binding as an argument keeps quotes
                // in the query out of the SQL; SQLite LIKE ignores case for ASCII letters.
                final String search = "%" + str + "%";
                switch (mediatype) {
                    case 98:
                        where.append("(" + AudioColumns.ALBUM + " LIKE ? OR " + AudioColumns.ARTIST + " LIKE ? OR " + AudioColumns.TITLE + " LIKE ?)");
                        // Mode 98 tests three columns, so the same argument is supplied three
                        // times.
                        WHERE_ARGMS = new String[]{search, search, search};
                        break;

                    case 99:
                        where.append(AudioColumns.TITLE + " LIKE ?");
                        WHERE_ARGMS = new String[]{search};
                        break;

                    case 100:
                        where.append(AudioColumns.ARTIST + " LIKE ?");
                        WHERE_ARGMS = new String[]{search};
                        break;

                    case 101:
                        where.append(AudioColumns.ALBUM + " LIKE ?");
                        WHERE_ARGMS = new String[]{search};
                        break;

                    default:
                        WHERE_ARGMS = null;
                        break;
                }
                where.toString();
            }
        }
        else   WHERE_ARGMS = null;


        final String[] cols = new String[] { MediaStore.Audio.Media._ID };

		final Cursor c = safeQuery(context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cols,
                where.toString(),
                WHERE_ARGMS,
                null);

		try
		{

			if (c == null || c.getCount() == 0)
				return null;

			final long[] list = new long[c.getCount()];

			// The cursor starts before the first row, so moveToNext comes before each read.
			for (int i = 0; i < list.length; i++) {
                c.moveToNext();
                list[i] = c.getLong(0);
            }

			return list;
		}
		finally
		{

			if (c != null)
				c.close();
		}
	}

	// returns the ids of the songs inside the given folders
	public static long[] getSongIdsInFolders(final Context context, final String[] folders) {

		// The folder clauses come before the exclude filter so the OR group can be wrapped in
		// parentheses.
		final StringBuilder where = new StringBuilder();

		if (folders == null) return emptyIds;

		if (folders.length < 1) return emptyIds;

		where.append("(");
		for (int i = 0; i < folders.length; i++) {

			where.append("_data LIKE ");
			// Builds LIKE patterns the same way appendExcludeFilter does, joined with OR: ["/a",
			// "/b"] gives (_data LIKE '/a/%' OR _data LIKE '/b/%'), which includes subfolders.
			DatabaseUtils.appendEscapedSQLString(where, folders[i]);
			where.deleteCharAt(where.length() - 1);
			where.append("/%'");

			if (folders.length > 1 && i < folders.length - 1)
				where.append(" OR ");
		}
		where.append(")");

		appendExcludeFilter(context, where, true);

		final int excludeSeconds = getExcludeSeconds(context);
		if (excludeSeconds > 0)
			where.append("  AND duration > " + excludeSeconds);

		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// Sorted by path, so songs come grouped by folder. resolver.query is called directly, so
		// exceptions reach the caller.
		final Cursor c = context.getContentResolver().query(uri, new String[]{BaseColumns._ID}, where.toString(), null, MediaStore.Files.FileColumns.DATA);

		if (c != null)
		{
			final long[] list = new long[c.getCount()];
			c.moveToFirst();

			int idcol;

			try
			{
				idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
			}
			catch (IllegalArgumentException e)
			{
				idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
			}

			for (int i = 0; i < list.length; i++)
			{
				list[i] = c.getLong(idcol);
				c.moveToNext();
			}

			c.close();
			return list;
		}

		return emptyIds;
	}

	// returns the songs in the folder of the given file and the position of that file among them
	public static LongArrayIndex getFolderSongs(final Context context, final File file) {

		// A missing file gives a null list with index 0, while an existing file with no matching
		// rows gives index -1.
		if (!file.exists())
			return new LongArrayIndex(null, 0);

		final String parent = file.getParent();
		final String path = file.getAbsolutePath();

		final StringBuilder where = new StringBuilder("_data LIKE ? ");
		// parent plus /% is bound as the LIKE argument, so songs in subfolders of the parent match
		// too.
		final String folderArg = parent + "/%";

		appendExcludeFilter(context, where, true);

		file.getAbsolutePath();

		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		final Cursor c = context.getContentResolver().query(uri, new String[]{BaseColumns._ID, MediaStore.Files.FileColumns.DATA},
				where.toString(), new String[]{folderArg}, MediaStore.Files.FileColumns.DATA);

		try
		{
			if (c == null || c.getCount() == 0)
				return new LongArrayIndex(null, -1);

			final int count = c.getCount();
			final ArrayList<Long> ids = new ArrayList<>();
			int position = -1;

			for (int i = 0; i < count; i++) {
				c.moveToNext();

				// Positions count rows in path order, so position is the file's index in the
				// returned list, or -1 when the file is not in MediaStore.
				if (path.equals(new File(c.getString(1)).getAbsolutePath()))
					position = i;

				ids.add(c.getLong(0));
			}

			final long[] list = new long[ids.size()];

			for (int i = 0; i < ids.size(); i++)
				list[i] = ids.get(i);

			return new LongArrayIndex(list, position);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	// returns the ids of the songs with the given file paths
	public static long[] getSongIdsForPaths(final Context context, final String[] paths) {

		if (paths == null) return emptyIds;

		if (paths.length < 1) return emptyIds;

		try {
			// One placeholder per path, and the paths array itself supplies the arguments.
			final StringBuilder where = new StringBuilder();
			where.append("_data IN (" + TextUtils.join(",", Collections.nCopies(paths.length, "?")) + ")");

			final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			final String[] projection = {BaseColumns._ID};

			appendExcludeFilter(context, where, true);
			where.toString();

			final Cursor c = context.getContentResolver().query(uri, projection, where.toString(), paths, null);

			// A null cursor gives null while an exception gives emptyIds; rows come in provider
			// order, not in the order of paths.
			if (c == null)
				return null;

			final long[] list = new long[c.getCount()];
			c.moveToFirst();

			final int idcol = c.getColumnIndexOrThrow(BaseColumns._ID);

			for (int i = 0; i < list.length; i++) {
				list[i] = c.getLong(idcol);
				c.moveToNext();
			}

			c.close();
			return list;
		}
		catch (final Exception e) {
			e.printStackTrace();
			return emptyIds;
		}
	}

    /**
     * When MediaPlaybackService.needsWriteSettings is set and the app may not write system
     * settings, opens Activity_permission and returns false, so callers must stop. Otherwise
     * returns true.
     */
    public static final boolean ensureWriteSettings(final Context context) {

        if (MediaPlaybackService.needsWriteSettings) {

            if (Settings.System.canWrite(context))
                return true;

            final Intent newIntent = new Intent(new Intent(context, Activity_permission.class));
            Bundle bundle = new Bundle();
            bundle.putInt("what_permission", 2423);
            newIntent.putExtras(bundle);
            context.startActivity(newIntent);
            return false;
        }
        return true;

    }

	public static void showSearchOrLyrics(final Context context, final Long fileId, final int dotype)
	{
		// Builds search text from the song's title, artist and album, skipping nulls and
		// MediaStore's unknown placeholder: title Song and artist Band give Song Band.
		if (fileId == null) return;
		try
		{
			final String[] mCursorImageCols = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.YEAR};

			final String where = BaseColumns._ID + "=" + fileId;
			String search = null;
			final Cursor c = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorImageCols, where, null, null);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					final Intent webIntent = new Intent();
					webIntent.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
					webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					final String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
					final String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					final String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));

					if (title != null && !MediaStore.UNKNOWN_STRING.equals(title))
					{search = title;}

					if (artist != null && !MediaStore.UNKNOWN_STRING.equals(artist))
					{
						search = search == null ? artist : search + " " + artist;
						webIntent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
					}

					if (album != null && !MediaStore.UNKNOWN_STRING.equals(album))
					{
						search = search == null ? album : search + " " + album;
						webIntent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, album);
					}

					webIntent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");

					String ser = context.getString(R.string.search);

					// The chooser label always appends the raw title, even when it was skipped
					// from the search text.
					ser += " " + title;

					// dotype 104 opens a web search for the text plus lyrics in a view intent; any
					// other value sends INTENT_ACTION_MEDIA_SEARCH through a chooser.
					if (dotype == 104)
					{
						try
						{

							final Uri uri = Uri.parse("http://www.google.com/search?q=" + search + " lyrics");
							context.startActivity(new Intent(Intent.ACTION_VIEW, uri));


						}
						catch (final Exception e)
						{e.printStackTrace();}

					}
					else
					{
						webIntent.putExtra(SearchManager.QUERY, search);
						context.startActivity(Intent.createChooser(webIntent, ser));
					}
				}
				c.close();
			}

		}
		catch (final Exception e)
		{e.printStackTrace();}
	}



	/**
	 * Cursor over every song passing the duration and excluded-folder filters, sorted by the saved
	 * song sort order.
	 */
	public static Cursor getAllSongsCursor(final Context context) {
        final StringBuilder where = new StringBuilder();

        boolean appendAnd = false;
        final int excludeSeconds = getExcludeSeconds(context);
        if (excludeSeconds > 0) {
            where.append(MediaStore.Audio.Media.DURATION + " > " + excludeSeconds);
            appendAnd = true;
        }

		// query on songs

		final String sortOrder = getSortOrder(context, 99);
		String sort = sortOrder;

		// Date added and duration sort descending, so the newest or longest come first; title
		// sorts are wrapped in LOWER to ignore case; any other key sorts ascending as stored.
		if (sortOrder.equals(MediaStore.Audio.Media.DATE_ADDED) || sortOrder.equals(MediaStore.Audio.Media.DURATION))
        {sort = sort + " DESC ";}
		else if (sortOrder.equals(MediaStore.Audio.Media.TITLE_KEY) || sortOrder.equals(MediaStore.Audio.Media.TITLE))
        {sort = "LOWER(" + sortOrder + ") ";}

		// appendAnd reflects whether the duration clause is present; with neither filter the
		// selection is empty and matches every row.
		appendExcludeFilter(context, where, appendAnd);

		return safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection, where.toString(), null, sort);
	}


    /**
     * Refreshes the now-playing bar from the service state and returns at the first case that
     * applies.
     */
    public static void updateNowPlayingView(final SharedPreferences Preferences, final Context contexts, final boolean isbackpref, final View nowPlayingView, final View vidicon) {
        if (nowPlayingView == null)
            return;

        try {
            // With isbackpref and a connected service that is not casting, the bar is hidden and
            // vidicon shown instead.
            if (service != null && isbackpref) {
                if (!service.isCasting()) {

                    if (vidicon != null)
                        vidicon.setVisibility(View.VISIBLE);
                    nowPlayingView.setVisibility(View.GONE);
                    return;
                }


                if (vidicon != null)
                    vidicon.setVisibility(View.GONE);
            }
            // An active video mini player takes over the bar.
            if (MyApplication.instance.miniPlayerActive) {
                VideoFileUtils.updateMiniPlayer(nowPlayingView);
                return;
            }

            // An audio id of -1 means nothing is loaded, and the bar is hidden at the end.
            if (service != null && service.getAudioId() != -1) {

                nowPlayingView.setVisibility(View.VISIBLE);

                final TextView audiotitle = (TextView) nowPlayingView.findViewById(R.id.title);
                final TextView audioartist = (TextView) nowPlayingView.findViewById(R.id.artist);
                final ImageView playpause = (ImageView) nowPlayingView.findViewById(R.id.menu_playpause);

                // Listeners are reattached on each refresh, replacing the previous ones.
                playpause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (service != null) {
                            try {
                                if (service.isPlaying()) {
                                    service.pause();
                                } else
                                    service.play();
                            }
                            catch (final Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                });

                final ImageView close = (ImageView) nowPlayingView.findViewById(R.id.menu_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try
                        {
                            // Passing 0 and Integer.MAX_VALUE hands the whole range to
                            // removeTracks, which clears the queue.
                            service.removeTracks(0, Integer.MAX_VALUE);
                        }
                        catch (final Exception e){
                        }
                    }
                });


                boolean isPlaying = false;

                if (service != null) {

                    try {
                        isPlaying = service.isPlaying();
                    } catch (final Exception e) {
                    }
                }
                // The icon shows the state at refresh time; a tap on the button does not redraw
                // it, so the bar must be refreshed again.
                playpause.setImageResource(isPlaying ? R.drawable.vec_pause : R.drawable.vec_play);

                final ImageView coverIcon = (ImageView) nowPlayingView.findViewById(R.id.cover);

                audiotitle.setText(service.getTrackName());

                String s = service.getArtistName();

                // The provider's unknown-artist placeholder is replaced with the localized text.
                if (MediaStore.UNKNOWN_STRING.equals(s))
                    s = contexts.getString(R.string.unknown);

                audioartist.setText(s);

                final ImageLoader loader = ImageLoader.getInstance();

                long audio = -1;

                if (service != null) {
                    try {
                        audio = service.getAudioId();
                    } catch (final Exception e) {
                        audio = -1;
                    }
                }

                long artId = -1;

                if (service != null) {
                    try {
                        // artId stays -1 when the remote call fails.
                        artId = service.getAlbumId();
                    } catch (final Exception e) {
                    }
                }

                loader.displayImage("content://media/external/audio/albumart/" + artId, coverIcon,
                        AppUtils.defaultImageOptions);
                return;
            }

            nowPlayingView.setVisibility(View.GONE);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Returns null instead of throwing when the resolver is missing or the query fails; Exceptions
	 * are dropped silently, other Throwables are logged. The caller owns and must close any cursor
	 * returned.
	 */
	public static Cursor safeQuery(final Context context, final Uri uri, final String[] projection,final String selection,final  String[] selectionArgs,final String sortOrder)
	{
		Cursor c = null;
		try
		{
			final ContentResolver resolver = context.getContentResolver();

			if (resolver != null)
				c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

		}
		catch (final Exception e)
		{}
        catch (final Throwable e){
            e.printStackTrace();
        }

		return c;
	}

	public static Cursor queryCategory(final Context context, final int iden) {

		String[] cols;
		String sortOrder;
		String where;
		final Uri uri;

		switch (iden)
		{

			// Category 101 lists albums, 100 artists and 102 genres; any other value gives null.
			case 101:
				cols = new String[]
				{
						BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM,
						MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS,
						MediaStore.Audio.AlbumColumns.ARTIST
				};
				uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				sortOrder = getSortOrder(context, 101);
				// Sorting by count is descending; any other saved key sorts ascending, ignoring
				// case.
				if (sortOrder.equals(MediaStore.Audio.Albums.NUMBER_OF_SONGS))
				{sortOrder = MediaStore.Audio.Albums.NUMBER_OF_SONGS + " COLLATE NOCASE DESC ";}

				else
				{sortOrder = sortOrder + " COLLATE NOCASE ";}
				where = MediaStore.Audio.AlbumColumns.ALBUM + " != ''";
				break;

			case 100:
				cols = new String[]
				{
						BaseColumns._ID, MediaStore.Audio.ArtistColumns.ARTIST,
						MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS,
						MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS
				};
				uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				sortOrder = getSortOrder(context, 100);
				if (sortOrder.equals(MediaStore.Audio.Artists.NUMBER_OF_TRACKS))
				{sortOrder = MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " COLLATE NOCASE DESC ";}

				else
				{sortOrder = sortOrder + " COLLATE NOCASE ";}
				where = MediaStore.Audio.ArtistColumns.ARTIST + " != ''";
				break;

			case 102:
				cols = new String[]
				{
						BaseColumns._ID, MediaStore.Audio.Genres.NAME
				};
				uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
				where = MediaStore.Audio.Genres.NAME + " != ''";
				sortOrder = MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ";
				break;

			default:
				return null;
		}

		Cursor c = null;
		try
		{c = safeQuery(context, uri, cols, where, null, sortOrder);}
		catch (final Exception e)
		{
			if (iden == 101)
			{c = safeQuery(context, uri, cols, null, null, sortOrder);}
		}

		if (c == null)
			return null;
		try
		{
			// An empty result is closed and turned into null, so callers treat null as nothing to
			// show.
			if (c.getCount() == 0)
			{
				c.close();
				return null;
			}
		}
		catch (final Exception e)
		{
            e.printStackTrace();
            return null;
        }

		return c;
	}

public static Bitmap loadArtwork(Context context, long id_Cover, long albumId, boolean forceDraw) {
	Bitmap bm = null;
	try {
		// Without an album id, the art is read through the song id; failing that, default art
		// comes back only when forceDraw is true, otherwise null.
		if (albumId < 0) {
			// no album id, so the art is read through the song id
			if (id_Cover >= 0) {
				bm = loadArtworkBitmap(context, id_Cover, -1);
				if (bm != null) {
					return bm;
				}
			}
			if (forceDraw) {
				return getDefaultArt(context);
			}
			return null;
		}
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				// decodeStream returns null for data it cannot decode, and that null is returned
				// directly.
				return BitmapFactory.decodeStream(in, null, decodeOptions);
			} catch (FileNotFoundException ex) {
				// no album art thumbnail, read the art through the ids instead
				bm = loadArtworkBitmap(context, id_Cover, albumId);
				if (bm != null) {
					// A bitmap with no known config is copied into RGB_565; if the copy fails and
					// forceDraw is set, the default art is used.
					if (bm.getConfig() == null) {
						bm = bm.copy(Bitmap.Config.RGB_565, false);
						if (bm == null && forceDraw) {
							return getDefaultArt(context);
						}
					}
				} else if (forceDraw) {
					bm = getDefaultArt(context);
				}
			} finally {
				// The stream is closed whether decoding succeeded or threw.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	} catch (Throwable e) {
		e.printStackTrace();
		return null;
	}
	return bm;
}

	/**
	 * At least one id must be non-negative, or an IllegalArgumentException is thrown to the
	 * caller. A non-negative albumId wins and idSong is then ignored. Missing art, or a failure to
	 * open or decode, gives null.
	 */
	public static Bitmap loadArtworkBitmap(Context context, long idSong, long albumId) {
		if (albumId < 0 && idSong < 0) {
			throw new IllegalArgumentException("Must specify an album_img or a song id");
		}
		try {
			if (albumId < 0) {
				// Per-song art path, for example song 42 gives .../audio/media/42/albumart.
				Uri uri = Uri.parse("content://media/external/audio/media/" + idSong + "/albumart");
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				if (pfd != null) {
					try {
						FileDescriptor fd = pfd.getFileDescriptor();
						return BitmapFactory.decodeFileDescriptor(fd);
					} finally {
						// The descriptor is closed only after decoding has finished reading from
						// it.
						pfd.close();
					}
				}
			} else {
				Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				if (pfd != null) {
					try {
						FileDescriptor fd = pfd.getFileDescriptor();
						return BitmapFactory.decodeFileDescriptor(fd);
					} finally {
						pfd.close();
					}
				}
			}
		} catch (IllegalStateException ex) {
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Decodes the bundled default cover at full ARGB_8888 quality each time it is called; nothing
	 * is cached.
	 */
	public static Bitmap getDefaultArt(Context mContext) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream in = mContext.getResources().openRawResource(R.drawable.music_default_sml);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}
}
