/*
 * Static helpers for a media player app. They format sizes, durations and factors, work out file
 * names and storage roots, and turn MediaStore cursors for songs, albums and artists into model
 * lists. They also show delete and rename dialogs that run file actions and post EventBus strings,
 * check and request runtime permissions, and keep sort orders in preferences. Others set player
 * options, copy streams with progress and build thread pools. No state is shared between them, but
 * several chain: the limited searches pair a query with the reader that closes its cursor,
 * cycleSortOrder reads getSortOrder before writing, requestPermissions can dispatch through
 * dispatchPermissionResult, and copyStream asks isBufferingNeeded after each chunk.
 */
package app.util2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.media.video.player.abMediaPlayer;
import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.EqualizerActivity;

import core.common.ViewInflater;
import core.media.api.MediaPlayerApi;
import core.media.wrapper.PlayerWrapper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.nostra13.universalimageloader.core.assist.deque.LIFOLinkedBlockingDeque;
import com.nostra13.universalimageloader.utils.IoUtils;

import app.model.AlbumInfo;
import app.model.ArtistInfo;
import app.model.TrackInfo;
import app.util.MediaUtils;
import app.util2.fileops.DeleteAction;
import app.util2.fileops.FileActionExecutor;
import app.util2.fileops.RenameAction;
import app.util2.request.DeleteRequest;
import app.util2.request.RenameRequest;
import app.util2.storage.AndroidFileStore;
import app.video.library.PlayerPreferences;
import app.video.library.VideoFileUtils;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Has no fields and only static methods, so nothing here keeps state between calls and no instance
 * is needed.
 */
public class AppUtils {

    /**
     * A size of zero or below gives an empty string rather than "0 B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) return "";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // This is the floor of log base 1024. For example, 1536 gives about 1.058, so group 1, and
        // 1536 / 1024 = 1.5 prints "1.5 KB". A size of 500 gives group 0 and "500 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @NonNull
    public static List<String> getExternalStorageRoots(Context context) {
        // The primary volume's app directory is returned by both calls. Entries in the array are
        // null for volumes that are not available, which is why the loop skips nulls.
        File[] dirs = context.getExternalFilesDirs(null);
        File primaryExternal = context.getExternalFilesDir(null);

        List<String> rootDirPaths = new ArrayList<>();

        for (File dir : dirs) {
            if (dir == null)
                continue;
            if (dir.equals(primaryExternal)) {
                // Skip the app's own directory on primary external storage.
                continue;
            }
            // Each app-specific directory sits under "<volume root>/Android/data/...", so cutting
            // the path at the last "/Android/data" leaves the volume root. For example,
            // "/storage/XXXX/Android/data/pkg/files" becomes "/storage/XXXX". A directory without
            // that segment is not added.
            int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
            if (index >= 0) {
                String rootDirPath = dir.getAbsolutePath().substring(0, index);
                try {
                    // If canonicalization fails, the raw cut path is kept, so the list still gets
                    // an entry for that volume.
                    rootDirPath = new File(rootDirPath).getCanonicalPath();
                } catch (IOException e) {
                }
                rootDirPaths.add(rootDirPath);
            }
        }
        rootDirPaths.size();
        // Callers get a read-only view and cannot add or remove roots. The primary volume is never
        // in it.
        return Collections.unmodifiableList(rootDirPaths);
    }

    public static String getFileExtension(String s) {
        if (s == null) return null;
        String ext = null;
        // The search covers the whole string, not only the name. A dot at index 0, as in
        // ".nomedia", or no dot at all gives null. Otherwise the text after the last dot is
        // lower-cased, so "Clip.MP4" gives "mp4".
        int i = s.lastIndexOf('.');
        if (i > 0)
            ext = s.substring(i + 1).toLowerCase();
        return ext;
    }

    /**
     * Returns the first root from getExternalStorageRoots that prefixes the canonical path. Files
     * on primary storage, or paths that cannot be canonicalized, give null.
     */
    public static String getStorageRootOf(File f, Context ctx) {
        String absolutePath;

        try {
            absolutePath = f.getCanonicalPath();
        } catch (IOException | SecurityException e) {
            return null;
        }

        for (String root : getExternalStorageRoots(ctx)) {
            if (absolutePath.startsWith(root))
                return root;
        }

        return null;
    }

    /**
     * Keeps the text after the last '/'. A string with no slash comes back whole, and null gives
     * an empty string rather than null.
     */
    public static String getFileName(String pathandname) {

        if (pathandname == null)
            return "";

        int start = pathandname.lastIndexOf('/');
        if (start > -1)
            pathandname = pathandname.substring(start + 1);
        return pathandname;

    }

    /**
     * Only a path containing '/' is trimmed and URL-decoded. For example, "/m/My%20Song.mp3" gives
     * "My Song". A bare name with no slash is returned unchanged, extension included.
     */
    public static String getFileNameWithoutExtension(String filePath) {

        if (filePath == null) {
            return "";
        }

        String tmp = "";
        try {
            if (filePath.contains("/")) {
                // If the last dot comes before the last slash, or there is no dot, the end index
                // falls before the start. The substring then throws, and the outer catch returns
                // an empty string.
                tmp = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                try {
                    tmp = URLDecoder.decode(tmp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                tmp = filePath;
            }

        } catch (Exception e) {
            e.printStackTrace();
            tmp = "";
        }

        return tmp;
    }

    /**
     * Undoes buildKey. Everything from the first char 30 on, which is where buildKey puts the
     * tail, is dropped, and the rest is split on char 31.
     */
    public static String[] splitRecordFields(String line) {
        try {
            int term = line.indexOf(30);
            if (term >= 0) {
                line = line.substring(0, term);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // String.split drops trailing empty fields, so "a", char 31, char 31 yields just ["a"].
        String[] fields = line.split(String.valueOf((char) 31));
        return fields;
    }

    /**
     * Unwraps one level only. The player itself, or the direct inner player of a PlayerWrapper, is
     * returned when it is an abMediaPlayer. Any other type gives null.
     */
    public static abMediaPlayer getMediaPlayer(MediaPlayerApi player) {
        if (player == null) {
            return null;
        }
        if (player instanceof abMediaPlayer) {
            return (abMediaPlayer) player;
        } else if (player instanceof PlayerWrapper) {
            MediaPlayerApi inner = ((PlayerWrapper) player).player;
            if (inner instanceof abMediaPlayer) {
                return (abMediaPlayer) inner;
            }
        }

        return null;
    }

    public static int getRateLaunchTimes(Context context) {
        // Mode 0 is the private mode. The counter reads 0 when it was never stored.
        SharedPreferences prefs = context.getSharedPreferences("android_rate_pref_file", 0);
        return prefs.getInt("android_rate_launch_times", 0);
    }

    public static String buildOutputPath(String sourcePath, String outputDir, boolean forceMp4) {

        // The output directory is created on demand, and the mkdirs result is not checked.
        if (!new File(outputDir).exists()) {
            new File(outputDir).mkdirs();
        }

        String name = new File(sourcePath).getAbsoluteFile().getName();

        String extension;
        if (forceMp4) {
            extension = "mp4";
        } else {
            // Without forceMp4 the source's own lower-cased extension is kept.
            extension = getFileExtension(name);
        }

        String baseName = getFileNameWithoutExtension(sourcePath);
        // The name joins the decoded base name, a "-" suffix, the current time in milliseconds and
        // the extension, so repeated exports of one source get distinct names.
        return new File(outputDir, ViewInflater.builderWithSuffix(baseName, "-").append(System.currentTimeMillis()).append(".").append(extension).toString()).getPath();
    }

    @NonNull
    public static List<String> listFilesRecursive(File file) {

        ArrayList<String> paths = new ArrayList<>();
        // A directory's contents are gathered by FileCollector.collectFiles into the same list. A
        // plain file, or a path that is not a directory, yields just its own absolute path.
        if (file.isDirectory()) {
            FileCollector.collectFiles(paths, file);
        } else {
            paths.add(file.getAbsolutePath());
        }

        return paths;
    }

    public static int randomCode() {
        Random random = new Random();
        // nextInt(8998) yields 0 to 8997, so the code is always a four-digit number from 1000 to
        // 9997.
        return random.nextInt(8998) + 1000;
    }

    public static EqualizerActivity.Preset loadEqualizerSettings(SharedPreferences prefs, String key) {

        try {
            // A fresh Gson reads the JSON stored under key. Malformed JSON is logged and gives
            // null, so callers must handle a null preset.
            return (new Gson()).fromJson(prefs.getString(key, ""), EqualizerActivity.Preset.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<TrackInfo> readSongs(Cursor cursor) {

        ArrayList<TrackInfo> songs = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Columns are read by position in the order of querySongs' projection: 0 _id, 1
                // title, 2 artist, 3 album, 4 duration, 5 track, 6 artist_id, 7 album_id. The
                // constructor takes album_id (7) and artist_id (6) before the text fields.
                TrackInfo track = new TrackInfo(cursor.getLong(0), cursor.getLong(7), cursor.getInt(6), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5));
                songs.add(track);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            // The cursor is closed here, so callers must not use it afterwards. A null cursor
            // gives an empty list.
            cursor.close();
        }

        return songs;
    }

    public static int getSortOrder(Context context, int section) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("sortpref", 0);
            // Sections 4, 5 and 6 each keep their own key and default: 100 for dirsort, 106 for
            // vidsort and 100 for browsersort.
            if (section == 4) {
                return prefs.getInt("dirsort", 100);
            }

            if (section == 5) {
                return prefs.getInt("vidsort", 106);
            }

            if (section == 6) {
                return prefs.getInt("browsersort", 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached for any other section, or when reading prefs fails. Section 4 still gets
        // 100, and every other section gets 108.
        return section == 4 ? 100 : 108;

    }

    public static String getUnlockPath(Context context) {
        // The unlock path is built on the primary external storage root, with the string resource
        // as its last segment.
        return Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.unlock);
    }

    public static boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1L) String... perms) {
        // Below API 23 permissions are granted at install, so true is returned even before the
        // null check.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        for (String perm : perms) {
            // 0 is PackageManager.PERMISSION_GRANTED. The first missing permission ends the check,
            // and an empty list returns true.
            if (ContextCompat.checkSelfPermission(context, perm) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tests a square box, not a circle, with inclusive edges. For example, (12, 9) against (10,
     * 10) with margine 2 is true, since both offsets are at most 2.
     */
    public static boolean isNearPoint(float x, float y, float px, float py, float margine) {
        return Math.abs(x - px) <= margine && Math.abs(y - py) <= margine;
    }

    public static boolean isInHorizontalSlider(float x, float y, float left, float right, float centerY, float tolerance) {

        // The ends are exclusive along the track, and the distance from centerY is inclusive.
        return x > left && x < right && Math.abs(y - centerY) <= tolerance;
    }

    public static boolean isInVerticalSlider(float x, float y, float centerX, float top, float bottom, float tolerance) {
        // The mirror of isInHorizontalSlider: an inclusive tolerance around centerX and exclusive
        // top and bottom ends.
        return Math.abs(x - centerX) <= tolerance && y > top && y < bottom;

    }

    @TargetApi(17)
    public static boolean isRtl(Resources resources) {

        // Configuration.getLayoutDirection exists only from API 17, which is what the TargetApi
        // mark refers to.
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static int brightenChannel(int channel, double factor) {

        // Scales by (1 + factor) and caps at 255. For example, channel 200 with factor 0.5 gives
        // 300, which becomes 255.
        return (int) Math.min(factor * (double) channel + (double) channel, 255D);
    }

    public static Cursor queryAlbums(Context ctx, String selection, String[] selectionArgs) {

        // The column order here is the one readAlbums reads by index, so both must change
        // together. Results are sorted by album name, ignoring case.
        String[] projection = new String[]{"_id", "album", "artist", "artist_id", "numsongs", "minyear"};
        return MediaUtils.safeQuery(ctx,
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "album COLLATE NOCASE ");
    }

    public static Cursor queryArtists(Context ctx, String selection, String[] selectionArgs) {

        // Must match the index order in readArtists: id, name, album count, track count.
        String[] projection = new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"};
        String sortOrder = "artist COLLATE NOCASE ";

        return MediaUtils.safeQuery(ctx, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor querySongs(Context ctx, String selection, String[] selectionArgs) {
        // Must match the index order in readSongs.
        String[] projection = new String[]{"_id", "title", "artist", "album", "duration", "track", "artist_id", "album_id"};

        // Rows with an empty title are always excluded. A caller's selection is ANDed after that
        // condition, and its ? placeholders still line up with selectionArgs.
        if (!TextUtils.isEmpty(selection)) {
            selection = ViewInflater.concatTriple("title != ''", " AND ", selection);
        } else {
            selection = "title != ''";
        }

        String title = "title COLLATE NOCASE ";

        return MediaUtils.safeQuery(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, title);

    }

    public static void showDeleteDialog(Context context, ArrayList<String> paths) {

        // A null or empty list shows no dialog, which also keeps files.get(0) below from failing.
        if (paths == null)
            return;

        if (paths.size() == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.delete));

        // The message puts the summary that VideoFileUtils builds for the paths into the del_desc
        // format string.
        builder.setMessage(String.format(context.getString(R.string.del_desc), VideoFileUtils.buildSummary(context, paths)));

        builder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The paths are turned into Files when OK is pressed, not when the dialog
                        // opens.
                        List<File> files = new ArrayList<>();
                        for (String path : paths) {
                            files.add(new File(path));
                        }

                        // The delete runs off the main thread. onPostExecute then passes "filedel"
                        // to EventBus.post on the main thread, only after the delete has
                        // finished.
                        new AsyncTask() {

                            @Override
                            public Object doInBackground(Object[] params) {
                                // The first file is passed separately from the full list, together
                                // with a file store bound to this context.
                                new FileActionExecutor(context, new AndroidFileStore(context)).execute(new DeleteAction(context), new DeleteRequest(files.get(0), files));
                                return null;
                            }

                            @Override
                            public void onPostExecute(Object result) {
                                super.onPostExecute(result);
                                EventBus.getDefault().post("filedel");
                            }

                        }.execute();
                    }

                });
        builder.setNegativeButton(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    // Empty on purpose: the cancel button only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
        builder.show();

    }


    public static String formatDuration(long elapsedTime) {
        String duration = "";
        // Input is in milliseconds. Values below 1 return an empty string, so the negative branch
        // below does not produce output for negative input.
        if (elapsedTime >= 1) {
            try {
                boolean negativeDuration = elapsedTime < 0;

                // Milliseconds are truncated to whole seconds before the split. For example,
                // 3,725,000 ms is 3725 s, which gives 5 s, 2 min and 1 h, formatted "1:02:05".
                // 65,000 ms gives "1:05".
                elapsedTime = Math.abs(elapsedTime) / 1000;


                int seconds = (int) (elapsedTime % 60);
                elapsedTime /= 60;
                int minutes = (int) (elapsedTime % 60);
                elapsedTime /= 60;
                long hours = elapsedTime;
                // Locale.US with pattern "00" pads to two ASCII digits, whatever the device
                // locale.
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                df.applyPattern("00");


                if (hours > 0) {
                    duration = (negativeDuration ? "-" : "") + Integer.toString((int) hours) + ":" + df.format(minutes) + ":" + df.format(seconds);
                } else {
                    duration = (negativeDuration ? "-" : "") + Integer.toString(minutes) + ":" + df.format(seconds);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    public static void showRenameDialog(Context context, String path) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String filename = getFileName(path);
        String ext = getFileExtension(filename);
        alert.setTitle(context.getString(R.string.rename));
        // The cast needs an Activity context. Any other Context throws ClassCastException here.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_edittext, null);

        EditText input = (EditText) view.findViewById(R.id.playlist_name);
        // A non-null extension means a dot exists at index 1 or later, so this cut is safe. It
        // shows only the base name for editing.
        filename = ext != null ? filename.substring(0,
                filename.lastIndexOf(".")) : filename;
        input.setText(filename);
        alert.setView(view);

        alert.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String ss = input.getText().toString();
                        File fi = new File(path);
                        if (ext != null)
                            ss = ViewInflater.builderWithSuffix(ss, ".").append(ext).toString();
                        File f = new File(fi.getParent(), ss);
                        // An existing target name is reported with a toast, and no rename happens.
                        if (f.exists()) {
                            Toast.makeText(context, R.string.already_avail, Toast.LENGTH_SHORT).show();
                        } else {
                            // Empty input is ignored silently, with no rename and no event. The
                            // "fileren" event is posted only after the rename call.
                            if (input.length() > 0) {
                                new FileActionExecutor(context, new AndroidFileStore(context)).execute(new RenameAction(context), new RenameRequest(fi, ss));
                                EventBus.getDefault().post("fileren");
                            }
                        }
                    }
                });

        alert.setNegativeButton(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        alert.show();
    }

    /**
     * Splits the results into granted and denied lists, hands them to every receiver that is a
     * PermissionCallbacks, and only when the whole batch was granted invokes the receiver's methods
     * annotated with AfterPermissionGranted whose value equals requestCode. grantResults is read by the same
     * index as permissions, so it must be at least as long.
     */
    public static void dispatchPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, @NonNull Object... receivers) {
        // ArrayList to hold permissions which will be granted
        ArrayList<String> granted = new ArrayList<>();
        // ArrayList to hold permissions which will be denied
        ArrayList<String> denied = new ArrayList<>();

        // Go through all the permissions asked
        for (int i = 0; i < permissions.length; i++) {
            // grantResults is read at the same index, so the two arrays are paired by position.
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // Iterate through all receivers and invoke appropriate methods based on
        // whether permissions were granted or denied
        for (Object receiver : receivers) {
            // Granted
            if (!granted.isEmpty() && receiver instanceof EasyPermissions.PermissionCallbacks) {
                ((EasyPermissions.PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }

            // Denied
            if (!denied.isEmpty() && receiver instanceof EasyPermissions.PermissionCallbacks) {
                ((EasyPermissions.PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }

            // All granted: run the receiver's methods annotated with this request code
            if (!granted.isEmpty() && denied.isEmpty()) {
                Class<?> clazz = receiver.getClass();
                boolean isGeneratedSubclass;
                // A simple name ending in "_" that implements HasViews marks a generated subclass.
                // Its annotated methods live in the superclass, so the search starts one level up.
                // If that class is not on the classpath, the receiver is treated as an ordinary
                // class.
                if (receiver.getClass().getSimpleName().endsWith("_")) {
                    try {
                        isGeneratedSubclass = Class.forName("org.androidannotations.api.view.HasViews").isInstance(receiver);
                    } catch (ClassNotFoundException e) {
                        isGeneratedSubclass = false;
                    }
                } else {
                    isGeneratedSubclass = false;
                }
                if (isGeneratedSubclass) {
                    clazz = clazz.getSuperclass();
                }
                // Walks every class up to Object, so matching methods declared at several levels
                // all run, subclass first.
                for (; clazz != null; clazz = clazz.getSuperclass()) {
                    for (Method method : clazz.getDeclaredMethods()) {
                        AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                        if (annotation != null && annotation.value() == requestCode) {
                            // A matching method that takes parameters stops the whole dispatch
                            // with a RuntimeException instead of being skipped.
                            if (method.getParameterTypes().length > 0) {
                                throw new RuntimeException(ViewInflater.builderOf("Cannot execute method ").append(method.getName())
                                        .append(" because it is non-void method and/or has input parameters.")
                                        .toString());
                            }
                            // An exception thrown inside the invoked method arrives as
                            // InvocationTargetException and is logged, as are access failures.
                            try {
                                // getDeclaredMethods includes private methods, which need
                                // setAccessible before invoke.
                                if (!method.isAccessible()) {
                                    method.setAccessible(true);
                                }
                                method.invoke(receiver);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When the permissions are already held, no request is made. An all-granted result is built
     * and dispatched directly to the activity, so the annotated methods still run. Otherwise the
     * rationale is shown with ok/cancel if any permission wants one, else the system asks at once.
     */
    public static void requestPermissions(@NonNull Activity activity, @NonNull String rationale, int requestCode, @NonNull @Size(min = 1L) String... perms) {
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(activity);
        if (!hasPermissions(helper.getContext(), perms)) {
            // Finds whether any permission wants a rationale, stopping at the first that does.
            int count = perms.length;
            int index = 0;

            boolean showRationale;
            while (true) {
                if (index >= count) {
                    showRationale = false;
                    break;
                }

                String perm = perms[index];
                if (helper.shouldShowRequestPermissionRationale(perm)) {
                    showRationale = true;
                    break;
                }
                ++index;
            }

            if (showRationale) {
                // With a rationale, the helper shows it with the platform's ok and cancel labels
                // before asking.
                helper.requestPermissions(rationale, activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel), -1, requestCode, perms);
            } else {
                helper.directRequestPermissions(requestCode, perms);
            }
        } else {
            // 0 is PERMISSION_GRANTED, so every entry reports granted. The dispatch then calls
            // onPermissionsGranted and the annotated methods as if the system had answered.
            int[] grantResults = new int[perms.length];

            for (int i = 0; i < perms.length; ++i) {
                grantResults[i] = 0;
            }

            // The helper's host is the activity passed in, so that is the only receiver.
            dispatchPermissionResult(requestCode, perms, grantResults, helper.getHost());
        }

    }

    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        // Two nulls count as equal. Otherwise obj1's equals decides, so the order of the arguments
        // matters for unequal types.
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public static Bitmap cropAndScaleThumbnail(Bitmap bitmap, int targetWidth) {
        if (bitmap != null) {
            try {
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                int tripleWidth = width * 3;
                int cropHeight;
                int top;
                int left;
                // Crop to a 4:3 frame centred on the image
                if (height > tripleWidth / 4) {
                    cropHeight = tripleWidth / 4;
                    top = (height - cropHeight) / 2;
                    left = 0;
                } else {
                    int quadrupleHeight = height * 4;
                    // A wide image keeps its full height instead. For example, 1600x900 gives 3600
                    // / 3 = 1200 columns, starting at column 200.
                    if (width > quadrupleHeight / 3) {
                        int cropWidth = quadrupleHeight / 3;
                        left = (width - cropWidth) / 2;
                        width = cropWidth;
                        cropHeight = height;
                        top = 0;
                    } else {
                        cropHeight = height;
                        top = 0;
                        left = 0;
                    }
                }

                bitmap = Bitmap.createBitmap(bitmap, left, top, width, cropHeight);
                int targetHeight = targetWidth * 3 / 4;
                // Scales only down: a crop larger than targetWidth by targetWidth * 3 / 4 is
                // resized, for example 1000x750 to 200x150. A smaller crop keeps its own size. If
                // anything throws, the bitmap from the last finished step is returned.
                if (width > targetWidth || cropHeight > targetHeight) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static List<TrackInfo> searchSongs(Context context, String query, int limit) {

        // The patterns come from query with "%" and, for a second pass, from "%_", query and "%".
        // The second pass runs only when the first found fewer than limit rows, and its rows are
        // appended after the first pass's.
        ArrayList<TrackInfo> songs = readSongs(querySongs(context, "title LIKE ?", new String[]{ViewInflater.concatPair(query, "%")}));
        if (songs.size() < limit) {
            songs.addAll(readSongs(querySongs(context, "title LIKE ?", new String[]{ViewInflater.concatTriple("%_", query, "%")})));
        }

        // The result is a subList view of the combined list when it reaches limit, and otherwise
        // the whole list.
        return songs.size() >= limit ? songs.subList(0, limit) : songs;
    }

    public static void cycleSortOrder(Context context, int clicked, int section) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("sortpref", 0);
            if (section == 4) {
                // Clicking the option that is already active switches it to its paired odd value.
                // Any other state sets the even value. For example, with dirsort at 100, clicking
                // 100 stores 101, and clicking 100 again stores 100.
                int current = getSortOrder(context, 4);
                if (clicked == 100) {
                    if (current == 100) {
                        // commit writes synchronously, so a following getSortOrder sees the new
                        // value.
                        prefs.edit().putInt("dirsort", 101).commit();
                    } else {
                        prefs.edit().putInt("dirsort", 100).commit();
                    }
                } else if (clicked == 102) {
                    if (current == 102) {
                        prefs.edit().putInt("dirsort", 103).commit();
                    } else {
                        prefs.edit().putInt("dirsort", 102).commit();
                    }
                } else if (clicked == 104) {
                    if (current == 104) {
                        prefs.edit().putInt("dirsort", 105).commit();
                    } else {
                        prefs.edit().putInt("dirsort", 104).commit();
                    }
                }
            } else if (section == 5) {
                int current = getSortOrder(context, 5);
                if (clicked == 106) {
                    if (current == 106) {
                        prefs.edit().putInt("vidsort", 107).commit();
                    } else {
                        prefs.edit().putInt("vidsort", 106).commit();
                    }
                } else if (clicked == 108) {
                    if (current == 108) {
                        prefs.edit().putInt("vidsort", 109).commit();
                    } else {
                        prefs.edit().putInt("vidsort", 108).commit();
                    }
                } else if (clicked == 110) {
                    if (current == 110) {
                        prefs.edit().putInt("vidsort", 111).commit();
                    } else {
                        prefs.edit().putInt("vidsort", 110).commit();
                    }
                } else if (clicked == 112) {
                    if (current == 112) {
                        prefs.edit().putInt("vidsort", 113).commit();
                    } else {
                        prefs.edit().putInt("vidsort", 112).commit();
                    }
                }
            } else if (section == 6) {
                int current = getSortOrder(context, 6);
                if (clicked == 100) {
                    if (current == 100) {
                        prefs.edit().putInt("browsersort", 101).commit();
                    } else {
                        prefs.edit().putInt("browsersort", 100).commit();
                    }
                } else if (clicked != 102) {
                    if (clicked != 1006) {
                        if (clicked == 1008) {
                            if (current == 1008) {
                                prefs.edit().putInt("browsersort", 1009).commit();
                            } else {
                                prefs.edit().putInt("browsersort", 1008).commit();
                            }
                        }
                    } else if (current == 1006) {
                        prefs.edit().putInt("browsersort", 1007).commit();
                    } else {
                        prefs.edit().putInt("browsersort", 1006).commit();
                    }
                } else if (current == 102) {
                    prefs.edit().putInt("browsersort", 103).commit();
                } else {
                    prefs.edit().putInt("browsersort", 102).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Option names come from app.util.AppUtils.safeResult at run time and are passed to the player
     * with a leading number that selects where each applies. Nothing is set when player or
     * preferences is null.
     */
    public static void configureMediaCodec(abMediaPlayer player, PlayerPreferences preferences, boolean localFile, boolean hardwareDecoderHint) {
        final String initialKey = app.util.AppUtils.safeResult("c3VidGl0bGU%3D%0A");
        final String hardwareKey1 = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy1tcGVnNA%3D%3D%0A");
        final String hardwareKey2 = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy1hdmM%3D%0A");
        final String hardwareKey3 = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy1oZXZj%0A");
        final String hardwareKey4 = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy1tcGVnMg%3D%3D%0A");
        final String hardwareKey5 = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy00aw%3D%3D%0A");
        final String autoRotateKey = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy1hdXRvLXJvdGF0ZQ%3D%3D%0A");
        final String resolutionChangeKey = app.util.AppUtils.safeResult("bWVkaWFjb2RlYy1oYW5kbGUtcmVzb2x1dGlvbi1jaGFuZ2U%3D%0A");
        final String hardwareOffKey = app.util.AppUtils.safeResult("bWVkaWFjb2RlYw%3D%3D%0A");
        final String openSlKey = app.util.AppUtils.safeResult("b3BlbnNsZXM%3D%0A");
        final String fixedLevelKey = app.util.AppUtils.safeResult("ZnJhbWVkcm9w%0A");
        final String pixelFormatKey = app.util.AppUtils.safeResult("b3ZlcmxheS1mb3JtYXQ%3D%0A");
        final String remoteOnlyKey = app.util.AppUtils.safeResult("dm4%3D%0A");
        final String resetKey = app.util.AppUtils.safeResult("c3RhcnRPcGVyYXRpb24tb24tcHJlcGFyZWQ%3D%0A");
        final String sdkVersionKey = app.util.AppUtils.safeResult("YW5kcm9pZF92ZXJzaW9u%0A");
        final String categoryOneKey = app.util.AppUtils.safeResult("aHR0cC1kZXRlY3QtcmFuZ2Utc3VwcG9ydA%3D%3D%0A");
        final String categoryTwoKey = app.util.AppUtils.safeResult("c2tpcF9sb29wX2ZpbHRlcg%3D%3D%0A");


        if (player != null && preferences != null) {
            player.setLongOption(4, initialKey, 1L);
            preferences.context.getString(R.string.pref_key_using_media_codec);
            // With the hint, five options are set to 1, and auto-rotate (default on) and
            // resolution-change handling (default off) follow the user's preferences. Without it,
            // a single option is set to 0.
            if (hardwareDecoderHint) {
                player.setLongOption(4, hardwareKey1, 1L);
                player.setLongOption(4, hardwareKey2, 1L);
                player.setLongOption(4, hardwareKey3, 1L);
                player.setLongOption(4, hardwareKey4, 1L);
                player.setLongOption(4, hardwareKey5, 1L);
                String prefKey = preferences.context.getString(R.string.pref_key_using_media_codec_auto_rotate);
                boolean enabled = preferences.preferences.getBoolean(prefKey, true);
                if (enabled) {
                    player.setLongOption(4, autoRotateKey, 1L);
                } else {
                    player.setLongOption(4, autoRotateKey, 0L);
                }

                prefKey = preferences.context.getString(R.string.pref_key_media_codec_handle_resolution_change);
                enabled = preferences.preferences.getBoolean(prefKey, false);
                if (enabled) {
                    player.setLongOption(4, resolutionChangeKey, 1L);
                } else {
                    player.setLongOption(4, resolutionChangeKey, 0L);
                }
            } else {
                player.setLongOption(4, hardwareOffKey, 0L);
            }

            String prefKey = preferences.context.getString(R.string.pref_key_using_opensl_es);
            boolean openSlEnabled = preferences.preferences.getBoolean(prefKey, false);
            // The OpenSL setting follows its preference, which defaults to off.
            if (openSlEnabled) {
                player.setLongOption(4, openSlKey, 1L);
            } else {
                player.setLongOption(4, openSlKey, 0L);
            }


            player.setLongOption(4, fixedLevelKey, 5L);

            prefKey = preferences.context.getString(R.string.pref_key_pixel_format);
            String pixelFormat = preferences.preferences.getString(prefKey, "");
            // An empty pixel-format preference sends a fixed long value. A set preference is sent
            // as a string option under the same name.
            if (TextUtils.isEmpty(pixelFormat)) {
                player.setLongOption(4, pixelFormatKey, 842225234L);
            } else {
                player.setStringOption(4, pixelFormatKey, pixelFormat);
            }

            // This option is set only for sources that are not local files.
            if (!localFile) {
                player.setLongOption(4, remoteOnlyKey, 1L);
            }
            player.setLongOption(4, resetKey, 0L);

            // The device's SDK level is passed through as a long option.
            player.setLongOption(4, sdkVersionKey, Build.VERSION.SDK_INT);

            // The last two options use other leading numbers (1 and 2) than the rest, which all
            // use 4.
            player.setLongOption(1, categoryOneKey, 0L);

            player.setLongOption(2, categoryTwoKey, 48L);
        }

    }

    /**
     * The method answers true only when the listener asks to stop and progress is below 75%. For example, current 300 of total 500
     * gives 60, so it returns true. total must be non-zero.
     */
    public static boolean isBufferingNeeded(IoUtils.CopyListener task, int current, int total) {


        if (task != null) {


            // The listener is told about progress on every call, whatever this method returns.
            boolean back = task.onBytesCopied(current, total);


            if (!back) {
                // Integer division truncates. For example, 749 of 1000 gives 74, which is below
                // 75.
                if (current * 100 / total < 75) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * True only when close completed. A null argument or an IOException gives false, and other
     * exceptions propagate.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one permission wants no rationale. It returns false when all of them
     * want one, or when the list is empty.
     */
    public static boolean somePermissionPermanentlyDenied(@NonNull Activity activity, @NonNull List<String> perms) {

        // Rationale checks go through the activity's permission helper, one permission at a time.
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(activity);

        for (String perm : perms) {
            if (!helper.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }

        return false;
    }

    public static int lastIndexOfSuffix(List<String> list, String suffix) {
        // Scans from the end, so the highest matching index wins. An empty list or no match gives
        // -1.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).endsWith(suffix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty prefix array gives false. Otherwise the first matching prefix returns true.
     */
    public static boolean startsWithAny(String[] prefixes, String value) {
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }



    public static boolean copyStream(InputStream input, OutputStream output, IoUtils.CopyListener task, int bufferSize) throws IOException {
        // available() is only an estimate. When it reports nothing, 500 KiB is used as the total
        // so the percentage in isBufferingNeeded has a non-zero divisor.
        int total = input.available();
        if (total <= 0) {
            total = 500 * 1024;
        }

        byte[] buffer = new byte[bufferSize];

        // The listener is asked once at 0 progress. If it stops then, nothing is copied and false
        // is returned.
        if (isBufferingNeeded(task, 0, total)) {
            return false;
        } else {
            // An input reporting more than 1,000,000 bytes available is refused without copying.
            if (input.available() > 1000000) {
                return false;
            }

            int copied = 0;

            while (true) {
                int read = input.read(buffer, 0, bufferSize);
                // End of stream flushes the output and is the only path that returns true. Neither
                // stream is closed here.
                if (read == -1) {
                    output.flush();
                    return true;
                }

                output.write(buffer, 0, read);
                copied += read;
                // Progress is checked after each chunk. For example, with total 512,000, stopping
                // at 400,000 copied is 78 percent, so copying continues.
                if (isBufferingNeeded(task, copied, total)) {
                    return false;
                }
            }
        }
    }

    public static int dpToPx(Resources resources, float val) {
        // The result is truncated, not rounded. For example, 10 dp at density 2.75 gives 27 px.
        return (int) (val * resources.getDisplayMetrics().density);
    }


    public static String joinWithUnitSeparator(String first, String second) {
        // Uses the same char 31 separator as buildKey, so splitRecordFields splits the result back
        // into the two parts.
        return first + '\u001f' + second;
    }


    /**
     * tasksProcessingType 2 selects the LIFO queue, and any other value selects a FIFO
     * LinkedBlockingQueue. Core equals max, so the pool stays at poolSize threads. poolSize must
     * be at least 1, or ThreadPoolExecutor throws.
     */
    public static Executor createExecutor(int poolSize, int threadPriority, int tasksProcessingType) {
        boolean lifo;
        if (tasksProcessingType == 2) {
            lifo = true;
        } else {
            lifo = false;
        }

        BlockingQueue taskQueue;
        if (lifo) {
            taskQueue = new LIFOLinkedBlockingDeque<>();
        } else {
            taskQueue = new LinkedBlockingQueue<>();
        }

        // The priority is applied to each new thread and must lie within Thread's allowed range,
        // or setPriority throws. Every thread gets the same name.
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, taskQueue, runnable -> {
            Thread thread = new Thread(runnable, "uil-pool-");
            thread.setPriority(threadPriority);
            return thread;
        });
    }


    public static String buildKey(String tail, String... parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            if (parts.length > 0) {
                // Parts are joined with char 31 and the tail follows char 30. For example,
                // buildKey("t", "a", "b") gives a, 31, b, 30, t. Null or no parts leave only the
                // tail section.
                builder.append(parts[0]);

                for (int i = 1; i < parts.length; ++i) {
                    builder.append((char) 31);
                    builder.append(parts[i]);
                }
            }
        }

        // A null tail adds neither the separator nor text.
        if (tail != null) {
            builder.append((char) 30);
            builder.append(tail);
        }

        return builder.toString();
    }

    public static int darkenColor(int color, double factor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Alpha is kept, and each colour channel is darkened by the same factor.
        return Color.argb(Color.alpha(color), darkenChannel(red, factor), darkenChannel(green, factor), darkenChannel(blue, factor));
    }

    public static int darkenChannel(int channel, double factor) {
        // Scales by (1 - factor) and floors at 0. For example, 200 with factor 0.25 gives 150, and
        // any factor of 1 or more gives 0.
        return (int) Math.max((double) channel - factor * (double) channel, 0D);
    }

    public static String decodeBase64Url(String str) {
        String fileName = str;
        try {
            // URL decoding happens first, so the text can carry %-escapes, such as escaped padding
            // and line breaks.
            fileName = URLDecoder.decode(str, "UTF-8");
            byte[] data = Base64.decode(fileName, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure, the URL-decoded text is returned if that step succeeded, and otherwise the
        // input unchanged.
        return fileName;
    }

    public static boolean deleteRecursively(File dir) {
        // listFiles gives null for an unreadable directory or a plain file, which is treated like
        // an empty directory.
        File[] children = dir.listFiles();
        boolean hasChildren;
        if (children != null && children.length != 0) {
            hasChildren = true;
        } else {
            hasChildren = false;
        }

        boolean success = true;
        if (hasChildren) {
            // Children go first because File.delete fails on a non-empty directory. A failed child
            // does not stop the loop, and the &= keeps false once any deletion fails.
            for (File child : children) {
                boolean deleted;
                if (child.isDirectory()) {
                    deleted = deleteRecursively(child);
                } else {
                    deleted = deleteFile(child);
                }

                success &= deleted;
            }
        }

        // The directory itself is always attempted, and the result is true only if it and every
        // child were removed.
        return deleteFile(dir) & success;
    }

    public static boolean deleteFile(File f) {
        // A file that is already gone counts as deleted.
        if (!f.exists()) {
            return true;
        } else {
            boolean v3 = f.delete();
            return v3;
        }
    }

    public static String formatZoomFactor(float factor) {
        // Locale.US keeps '.' as the decimal point, and two decimals are always shown. For
        // example, 1.5f gives "1.50x".
        return String.format(Locale.US, "%.2fx", factor);
    }

    public static List<AlbumInfo> queryAlbumsLimited(Context context, String query, int limit) {
        // Follows searchSongs: a second, broader pattern runs only when the first found fewer than
        // limit albums, and the result is cut to limit.
        List<AlbumInfo> albums = readAlbums(queryAlbums(context, "album LIKE ?", new String[]{ViewInflater.concatPair(query, "%")}));
        if (albums.size() < limit) {
            albums.addAll(readAlbums(queryAlbums(context, "album LIKE ?", new String[]{ViewInflater.concatTriple("%_", query, "%")})));
        }

        return albums.size() >= limit ? albums.subList(0, limit) : albums;
    }

    public static List<AlbumInfo> readAlbums(Cursor cursor) {

        ArrayList<AlbumInfo> albums = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Reads by position in queryAlbums' order: _id, album, artist, artist_id,
                // numsongs, minyear. The cursor is closed after reading.
                AlbumInfo album = new AlbumInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4), cursor.getInt(5));
                albums.add(album);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return albums;
    }

    public static List<ArtistInfo> queryArtistsLimited(Context context, String query, int limit) {

        // Same two-pass search as the albums and songs variants, for artist names.
        List<ArtistInfo> artists = readArtists(queryArtists(context, "artist LIKE ?", new String[]{ViewInflater.concatPair(query, "%")}));
        if (artists.size() < limit) {
            artists.addAll(readArtists(queryArtists(context, "artist LIKE ?", new String[]{ViewInflater.concatTriple("%_", query, "%")})));
        }

        return artists.size() >= limit ? artists.subList(0, limit) : artists;
    }

    public static List<ArtistInfo> readArtists(Cursor cursor) {
        ArrayList<ArtistInfo> artists = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Positions follow queryArtists: _id, artist, number_of_albums, number_of_tracks.
                // A null cursor gives an empty list.
                ArtistInfo artist = new ArtistInfo(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
                artists.add(artist);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return artists;
    }


    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState = "";
        // A failure to read the state is swallowed, so the state stays unmatched and the external
        // branch is skipped.
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
        } catch (IncompatibleClassChangeError e) {
        }
        // The external cache is used only when asked for, when the volume is mounted, and when
        // write permission is held. Otherwise internal storage is used.
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState)
                && context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
            File cacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
            if (!cacheDir.exists()) {
                if (cacheDir.mkdirs()) {
                    try {
                        // The .nomedia marker keeps media scanners from indexing cached files. It
                        // is created only when the directory is newly made, and a failure to
                        // create it is ignored.
                        new File(cacheDir, ".nomedia").createNewFile();
                    } catch (IOException e) {
                    }
                    appCacheDir = cacheDir;
                }
            } else {
                appCacheDir = cacheDir;
            }
        }
        // Falls back to the internal cache directory when the external one was not chosen, or when
        // mkdirs failed.
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            // As a last resort, the conventional internal path is built from the package name.
            String cacheDirPath = ViewInflater.builderOf("/data/data/").append(context.getPackageName()).append("/cache/").toString();
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    /** A playback speed as the speed dialog shows it, e.g. 1.25x. */
    public static String formatSpeed(float speed) {
        // Locale.US keeps '.' as the decimal point, and two decimals are always shown.
        return String.format(Locale.US, "%.2fx", speed);
    }

    public static int getColorCompat(Context context, int color) {
        // API 23 and later resolve through ContextCompat. Older releases use Resources.getColor
        // without a theme.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? ContextCompat.getColor(context, color) :
                context.getResources().getColor(color);
    }

    public static boolean isWithinBounds(float eventX, float eventY, float left, float top, float right, float bottom) {
        // Every edge is exclusive, so a point exactly on a border counts as outside.
        return eventX > left && eventX < right && eventY > top && eventY < bottom;
    }

    public static boolean longEquals(long l1, long l2) {
        return l1 == l2;
    }

    public static float mapPositionToValue(float position, float minPosition, float max, float scale) {
        // For example, max 100, position 40, scale 2 and minPosition 10 give (100 - 40) / 2 + 10 =
        // 40.
        return (max - position) / scale + minPosition;
    }

    public static float mapValueToPosition(float min, float position, float max, float scale) {
        // For example, min 2, position 50, max 10 and scale 3 give 50 - 8 * 3 = 26.
        return position - (max - min) * scale;
    }

    public static float remapValue(float min, float value, float max, float scale) {
        // Delegates to ViewInflater.remapFloat with the arguments reordered as max, value, scale,
        // min.
        return ViewInflater.remapFloat(max, value, scale, min);
    }

    public static float inverseRemapValue(float value, float max, float min, float scale) {
        // For example, value 40, max 100, min 10 and scale 2 give 10 - 60 / 2 = -20.
        return min - (max - value) / scale;
    }

    /**
     * Opens the audio cutter on the file, with its name as the title.
     */
    public static void startCut(String path) {
        // The application instance is used, so no activity is needed. That is why
        // FLAG_ACTIVITY_NEW_TASK is added before starting.
        Context context = com.mp.videoplayer.MyApplication.instance;
        android.content.Intent intent = new android.content.Intent(context, com.mp.videoplayer.cutter.AudioEditor.class);
        intent.putExtra("url", path);
        // The title is the URL-decoded base name when the path has a slash, and the input
        // unchanged otherwise. The artist is always empty.
        intent.putExtra("title", getFileNameWithoutExtension(path));
        intent.putExtra("artist", "");
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
