package app.video.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import com.mp.videoplayer.video.activity.VideoPlayActivity;
import com.mp.videoplayer.video.services.VideoPlaybackService;
import android.os.IBinder;
import android.content.ServiceConnection;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import com.mp.videoplayer.video.objct.MediaWrapper;

import app.playlist.ui2.PlaylistDialogs;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.Gson;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import androidx.core.content.FileProvider;

import app.clip.model.Dimensions;

import java.io.File;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.clip.model.Caption;
import app.clip.model.MediaFile;
import app.clip.model.PathList;
import app.clip.model.Track;
import app.main.listeners.MultiChoiceListener;
import app.main.listeners.SaveExcludedDirsListener;
import app.util.AppUtils;

/**
 * The video helper: playing lists, the delete summary and the now-playing bar.
 */
public class VideoFileUtils {
    public static final String[] VIDEO_EXTENSIONS = {".mp4", ".mkv", ".avi", ".3gp", ".webm", ".mov", ".flv", ".wmv", ".m4v", ".ts", ".mpg", ".mpeg"};
    /** The mount table filter of the storage walk: file systems and mount paths never walked or always walked, and the devices whose mounts count. */
    public static final Set<String> excludedFsTypes = new HashSet<>(Arrays.asList("tmpfs", "proc", "sysfs", "devpts", "cgroup", "debugfs", "selinuxfs"));
    public static final Set<String> supportedFsTypes = new HashSet<>(Arrays.asList("vfat", "exfat", "sdcardfs", "fuse", "ntfs", "ext4"));
    public static final String[] excludedMountPaths = {"/mnt/secure", "/mnt/asec", "/mnt/obb", "/dev", "/proc", "/sys", "/system", "/data", "/cache", "/apex"};
    public static final String[] includedMountPaths = {"/mnt", "/storage"};
    public static final String[] allowedDevices = {"/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};

    /** A search screen's loaded list, kept per screen. */
    public static class CacheEntry {
        public ArrayList<MediaWrapper> videos;
    }

    public static final HashMap<Context, CacheEntry> contextCache = new HashMap<>();

    /** How many videos the recently added list holds. */
    public static final int RECENT_LIMIT = 50;
    /** The folder under the storage folder where locked videos are kept. */
    public static final String LOCKED_DIR = ".dont_del";

    /** Told when a menu action has been handed on, so the caller can close its selection. */
    public interface ActionCallback {
        void onDone();
    }

    /** Runs a video menu or selection action on the given videos, then tells callback. */
    public static void handleMenuAction(Context context, ArrayList<MediaWrapper> videos, int itemId, ActionCallback callback) {
        if (videos == null || videos.isEmpty()) {
            return;
        }
        ArrayList<String> paths = extractPaths(videos);
        if (itemId == R.id.action_play) {
            playVideos(context, paths, 0, true);
        } else if (itemId == R.id.action_send) {
            shareVideos(context, videos);
        } else if (itemId == R.id.action_delete || itemId == R.id.action_rename) {
            Intent intent = new Intent(context, com.mp.videoplayer.activity.fayalaccess.class);
            intent.putExtra("paths", paths);
            intent.putExtra("oprtn", itemId == R.id.action_delete ? 502 : 501);
            startActivity(context, intent);
        } else if (itemId == R.id.action_lock || itemId == R.id.action_unlock) {
            Intent intent = new Intent(context, com.mp.videoplayer.activity.poottukafiles.class);
            intent.putExtra("lckitms", videos);
            intent.putExtra("oprtn", itemId == R.id.action_lock ? 679 : 680);
            startActivity(context, intent);
        } else if (itemId == R.id.action_addtoplaylist) {
            PlaylistDialogs.showAddToPlaylist(context, paths);
        } else if (itemId == R.id.action_details) {
            showFileInfo(context, new File(paths.get(0)));
        } else if (itemId == R.id.action_popup) {
            playFloating(context, paths, 0);
        } else if (itemId == R.id.action_vidtomp3 || itemId == R.id.action_vidcut) {
            openConverter(context, videos, itemId == R.id.action_vidtomp3);
        } else if (itemId == R.id.action_vidcompress) {
            openCompressor(context, paths.get(0));
        }
        if (callback != null) {
            callback.onDone();
        }
    }

    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static ArrayList<String> extractPaths(List<MediaWrapper> videos) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaWrapper video : videos) {
            paths.add(video.path);
        }
        return paths;
    }

    /** The time days ago; videos changed after it are marked new. */
    public static long daysAgoMillis(int days) {
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    public static boolean isShowHiddenEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_show_hidenvid), false);
    }

    public static void setShowHidden(Context context, boolean show) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_show_hidenvid), show).apply();
    }

    public static boolean isVideoFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /** True for a path with a hidden (dot) folder or file in it. */
    public static boolean isHiddenPath(String path) {
        return path.contains("/.");
    }

    /** The media store's videos, newest first, hidden ones only when they are shown. */
    public static ArrayList<MediaWrapper> loadRecentVideos(AsyncTask task, Context context) {
        boolean showHidden = isShowHiddenEnabled(context);
        ArrayList<MediaWrapper> videos = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && videos.size() < RECENT_LIMIT) {
                if (task != null && task.isCancelled()) {
                    break;
                }
                String path = cursor.getString(0);
                if (path != null && (showHidden || !isHiddenPath(path)) && new File(path).exists()) {
                    videos.add(new MediaWrapper(path));
                }
            }
        }
        return videos;
    }

    /** Walks the storage for video files, newest first: finds those the media store has not indexed. */
    public static ArrayList<MediaWrapper> scanDeviceVideos(AsyncTask task, Context context) {
        ArrayList<MediaWrapper> videos = new ArrayList<>();
        collectVideos(task, Environment.getExternalStorageDirectory(), isShowHiddenEnabled(context), videos);
        Collections.sort(videos, (a, b) -> Long.compare(b.lastModified, a.lastModified));
        return new ArrayList<>(videos.subList(0, Math.min(RECENT_LIMIT, videos.size())));
    }

    public static void collectVideos(AsyncTask task, File dir, boolean showHidden, List<MediaWrapper> videos) {
        File[] files = dir.listFiles();
        if (files == null || (task != null && task.isCancelled())) {
            return;
        }
        for (File file : files) {
            if (!showHidden && file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collectVideos(task, file, showHidden, videos);
            } else if (isVideoFile(file.getName())) {
                videos.add(new MediaWrapper(file.getPath()));
            }
        }
    }

    /** The videos in the given folders (not their subfolders), sorted as the video lists are. */
    public static ArrayList<MediaWrapper> loadVideosFromPaths(Context context, String[] folders) {
        ArrayList<MediaWrapper> videos = new ArrayList<>();
        for (String folder : folders) {
            File[] files = new File(folder).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && (isVideoFile(file.getName()) || file.getName().endsWith(".@__@"))) {
                    videos.add(new MediaWrapper(file.getPath()));
                }
            }
        }
        sortVideos(context, videos);
        return videos;
    }

    /** Sorts by the saved video order: 106/107 name, 108/109 date (newest first), 110/111 size (largest first), 112/113 location. */
    public static void sortVideos(Context context, List<MediaWrapper> videos) {
        int order = context.getSharedPreferences("sortpref", 0).getInt("vidsort", 106);
        Comparator<MediaWrapper> comparator;
        switch (order - order % 2) {
            case 108:
                comparator = (a, b) -> Long.compare(b.lastModified, a.lastModified);
                break;
            case 110:
                comparator = (a, b) -> Long.compare(b.length, a.length);
                break;
            case 112:
                comparator = (a, b) -> a.path.compareToIgnoreCase(b.path);
                break;
            default:
                comparator = (a, b) -> a.name.compareToIgnoreCase(b.name);
        }
        Collections.sort(videos, order % 2 == 0 ? comparator : comparator.reversed());
    }

    /** Name, folder, size and date of a file or folder. */
    public static void showFileInfo(Context context, File file) {
        String text = context.getString(R.string.name) + ": " + file.getName() + "\n"
                + context.getString(R.string.location) + ": " + file.getParent() + "\n"
                + context.getString(R.string.size) + ": " + Formatter.formatFileSize(context, file.length()) + "\n"
                + context.getString(R.string.date) + ": " + DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
        new AlertDialog.Builder(context).setTitle(R.string.details).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Plays the videos in the floating window, once drawing over other apps is allowed. */
    public static void playFloating(Context context, ArrayList<String> paths, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            startActivity(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
            return;
        }
        MyApplication.AppState.pendingPlaylist = new ArrayList<>(paths);
        Intent intent = new Intent(context, com.mp.videoplayer.video.services.videoflt.class);
        intent.setAction("com.musicplayer.player.mp3player.white.ACTION_START");
        intent.putExtra("key_vidtme", 0L);
        intent.putExtra("currentpos", index);
        context.startService(intent);
    }


    /**
     * Numbered file names, one a line, under "(n videos)" when there are several; the text the
     * delete prompt's format takes.
     */
    public static String buildSummary(Context context, ArrayList<String> paths) {
        String newline = System.getProperty("line.separator");
        StringBuilder summary = new StringBuilder();
        if (paths.size() > 1) {
            summary.append("(").append(paths.size()).append(" ").append(context.getString(R.string.videos)).append(")");
        }
        summary.append(newline);
        for (int i = 0; i < paths.size(); i++) {
            summary.append(newline).append(i + 1).append(".").append(new File(paths.get(i)).getName());
        }
        return summary.toString();
    }

    /** The background playback service while a screen is bound to it. */
    public static VideoPlaybackService boundService;
    public static final HashMap<Context, ServiceConnectionProxy> serviceBindings = new HashMap<>();

    /** Passes the connection on, after keeping the service in boundService. */
    public static class ServiceConnectionProxy implements ServiceConnection {
        public final ServiceConnection delegate;

        public ServiceConnectionProxy(ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            boundService = ((VideoPlaybackService.LocalBinder) binder).getService();
            if (delegate != null)
                delegate.onServiceConnected(name, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (delegate != null)
                delegate.onServiceDisconnected(name);
            boundService = null;
        }
    }

    public static class ServiceContextHolder {
        public final ContextWrapper wrapper;

        public ServiceContextHolder(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    /** Starts the background playback service and binds to it; null when the bind is refused. */
    public static ServiceContextHolder bindToService(Activity activity, ServiceConnection callback) {
        try {
            ContextWrapper wrapper = new ContextWrapper(activity.getParent() != null ? activity.getParent() : activity);
            Intent intent = new Intent(wrapper, VideoPlaybackService.class);
            wrapper.startService(intent);
            ServiceConnectionProxy proxy = new ServiceConnectionProxy(callback);
            if (wrapper.bindService(intent, proxy, 0)) {
                serviceBindings.put(wrapper, proxy);
                return new ServiceContextHolder(wrapper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void unbindFromService(ServiceContextHolder holder) {
        if (holder == null)
            return;
        ServiceConnectionProxy proxy = serviceBindings.remove(holder.wrapper);
        if (proxy != null)
            holder.wrapper.unbindService(proxy);
        if (serviceBindings.isEmpty())
            boundService = null;
    }

    /** Duration in ms read by the host's metadata retriever; 0 when unknown. */
    public static long probeDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The file path of a file or media-store uri, else null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            return uri.getPath();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** The video files in folders (and their subfolders when recursive), by name when sorted. */
    public static ArrayList<String> listFilePaths(Context context, String[] folders, boolean recursive, boolean sorted) {
        ArrayList<String> paths = new ArrayList<>();
        for (String folder : folders) {
            File[] files = new File(folder).listFiles();
            if (files == null)
                continue;
            for (File file : files) {
                if (file.isDirectory()) {
                    if (recursive)
                        paths.addAll(listFilePaths(context, new String[]{file.getPath()}, true, false));
                } else {
                    if (isVideoFile(file.getName()))
                        paths.add(file.getPath());
                }
            }
        }
        if (sorted)
            Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
        return paths;
    }

    /** Keeps the position of path (key path + "lastpos") and its percentage for the lists (path + "prog100"). */
    public static void saveProgress(String path, long position, long duration, SharedPreferences prefs, boolean commit) {
        if (path == null || prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit()
                .putLong(path + "lastpos", Math.max(position, 0L))
                .putInt(path + "prog100", duration > 0 ? (int) (Math.max(position, 0L) * 100 / duration) : 0);
        if (commit)
            editor.commit();
        else
            editor.apply();
    }

    /** Offers the videos to other apps through the app's file provider. */
    public static void shareVideos(Context context, ArrayList<MediaWrapper> videos) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaWrapper video : videos)
            uris.add(FileProvider.getUriForFile(context, "com.mp.videoplayer.provider", new File(video.path)));
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("video/*");
        if (uris.size() == 1)
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(intent, null));
    }

    /**
     * Starts the player on paths at index; save asks it to keep the list as the last played one.
     */
    public static void playVideos(Context context, ArrayList<String> paths, int index, boolean save) {
        // The player clears the list it takes, so it gets a copy.
        MyApplication.AppState.pendingPlaylist = new ArrayList<>(paths);
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra("currentpos", index);
        intent.putExtra("sve_plylst", save);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** While the background video plays, it stands in for the audio now-playing bar. */
    public static void updateMiniPlayer(View nowPlayingView) {
        final VideoPlaybackService service = VideoPlayActivity.playbackService;
        if (service == null || service.player == null) {
            nowPlayingView.setVisibility(View.GONE);
            return;
        }
        nowPlayingView.setVisibility(View.VISIBLE);
        ((TextView) nowPlayingView.findViewById(R.id.title)).setText(service.getCurrentTrackName());
        ((TextView) nowPlayingView.findViewById(R.id.artist)).setText("");
        ImageView playpause = (ImageView) nowPlayingView.findViewById(R.id.menu_playpause);
        playpause.setImageResource(service.playing ? R.drawable.vec_pause : R.drawable.vec_play);
        playpause.setOnClickListener(view -> service.togglePlayPause());
    }

    /** Set while a screenshot is taken; ScreenshotTask clears it when done. */
    public static Boolean screenshotRunning = Boolean.FALSE;

    /**
     * The subtitle style saved as JSON under "substyle": width holds the text size in sp and height
     * the text colour. 20 sp white until one is saved.
     */
    public static Dimensions getSubtitleStyle(SharedPreferences prefs) {
        try {
            Dimensions style = new Gson().fromJson(prefs.getString("substyle", ""), Dimensions.class);
            if (style != null)
                return style;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Dimensions(20, Color.WHITE);
    }

    /** The media store id of the video at path, or -1 when it is not indexed. */
    public static long findVideoId(String path, ContentResolver resolver) {
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The time of a list thumbnail's frame in microseconds: a third into a duration given in
     * milliseconds, or the first frame when the duration is unknown.
     */
    public static long parseSizeLimit(String duration) {
        try {
            return Long.parseLong(duration) * 1000 / 3;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Opens the converter on the first video: toMp3 extracts its audio (op 680), else it cuts the
     * video (op 681).
     */
    public static void openConverter(Context context, ArrayList<MediaWrapper> videos, boolean toMp3) {
        Intent intent = new Intent(context, com.mp.videoplayer.video.activity.ActivityConvert.class);
        intent.putExtra("path", videos.get(0).path);
        intent.putExtra("oprtn", toMp3 ? 680 : 681);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openCompressor(Context context, String path) {
        Intent intent = new Intent(context, com.mp.videoplayer.video.activity.ActivityVideoCompressJVC.class);
        intent.putExtra("path", path);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The video a tool was opened on: the opener's "path" extra, else the path of the intent's
     * file Uri.
     */
    public static String getPathFromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        String path = intent.getStringExtra("path");
        if (path == null && intent.getData() != null) {
            path = intent.getData().getPath();
        }
        return path;
    }
    /** The player's last-played record ("lastplyed"), or null when none is kept or its file is gone. */
    public static Caption getLastPlayed(SharedPreferences prefs) {
        try {
            Caption last = new Gson().fromJson(prefs.getString("lastplyed", ""), Caption.class);
            return last != null && last.text != null && new File(last.text).exists() ? last : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The folders hidden from the home list, as SaveExcludedDirsListener keeps them. */
    public static ArrayList<String> hiddenFolders(Context context) {
        try {
            PathList list = new Gson().fromJson(context.getSharedPreferences(AppUtils.hiddenPrefix, 0).getString("key_exclud_vid_dirv1", ""), PathList.class);
            if (list != null && list.paths != null) return list.paths;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Lists the hidden folders and the folders to hide, all checked; OK keeps the checked ones hidden from the home
     * list (an unchecked one shows again) and the lists reload.
     */
    public static void showHideDialog(final Context context, final String[] folders) {
        if (folders == null || folders.length == 0) return;
        ArrayList<String> hidden = hiddenFolders(context);
        for (String folder : folders) if (folder != null && !hidden.contains(folder)) hidden.add(folder);
        String[] items = hidden.toArray(new String[0]);
        boolean[] checked = new boolean[items.length];
        Arrays.fill(checked, true);
        new AlertDialog.Builder(context).setTitle(R.string.hide).setMultiChoiceItems(items, checked, new MultiChoiceListener(checked, items, hidden))
                .setPositiveButton(android.R.string.ok, new SaveExcludedDirsListener(context, hidden))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The folders that hold videos, as type-2 rows (path, count, new, size) in the folder order. The home list walks
     * the storage folder and leaves out the hidden folders; locked lists the folders under the locked folder.
     */
    public static ArrayList<Track> scanFolders(AsyncTask task, Context context, boolean locked) {
        LinkedHashMap<String, MediaFile> folders = new LinkedHashMap<>();
        HashMap<String, Long> dates = new HashMap<>();
        File storage = Environment.getExternalStorageDirectory();
        ArrayList<String> hidden = locked ? new ArrayList<>() : hiddenFolders(context);
        collectFolders(task, locked ? new File(storage, LOCKED_DIR) : storage, locked || isShowHiddenEnabled(context), hidden,
                daysAgoMillis(3), folders, dates);
        return sortFolders(context, folders, dates);
    }

    static void collectFolders(AsyncTask task, File dir, boolean showHidden, ArrayList<String> hidden, long newSince,
                               Map<String, MediaFile> folders, Map<String, Long> dates) {
        File[] files = dir.listFiles();
        if (files == null || (task != null && task.isCancelled())) return;
        for (File file : files) {
            if (file.isDirectory()) {
                if ((showHidden || !file.getName().startsWith(".")) && !file.getName().equals(LOCKED_DIR))
                    collectFolders(task, file, showHidden, hidden, newSince, folders, dates);
            } else if ((isVideoFile(file.getName()) || file.getName().endsWith(".@__@")) && !hidden.contains(dir.getPath())) {
                addToFolder(folders, dates, dir.getPath(), file.length(), file.lastModified(), 0, newSince);
            }
        }
    }

    static void addToFolder(Map<String, MediaFile> folders, Map<String, Long> dates, String folder, long size, long modified, long id, long newSince) {
        MediaFile entry = folders.get(folder);
        if (entry == null) folders.put(folder, entry = new MediaFile(folder, 0, false, id, 0));
        entry.frameCount++;
        entry.fileSize += size;
        entry.isNew |= modified > newSince;
        Long latest = dates.get(folder);
        dates.put(folder, latest == null ? modified : Math.max(latest, modified));
    }

    /** The quick first list: the media store's video folders. */
    public static ArrayList<Track> scanVideoBuckets(Context context, AsyncTask task) {
        LinkedHashMap<String, MediaFile> folders = new LinkedHashMap<>();
        HashMap<String, Long> dates = new HashMap<>();
        ArrayList<String> hidden = hiddenFolders(context);
        long newSince = daysAgoMillis(3);
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED},
                null, null, null)) {
            while (c != null && c.moveToNext() && (task == null || !task.isCancelled())) {
                String folder = new File(c.getString(1)).getParent();
                if (!hidden.contains(folder)) addToFolder(folders, dates, folder, c.getLong(2), c.getLong(3) * 1000, c.getLong(0), newSince);
            }
        }
        return sortFolders(context, folders, dates);
    }

    /** Sorts by the saved folder order: 100/101 name, 102/103 date (newest first), 104/105 count (most first). */
    static ArrayList<Track> sortFolders(Context context, Map<String, MediaFile> folders, Map<String, Long> dates) {
        ArrayList<MediaFile> list = new ArrayList<>(folders.values());
        int order = context.getSharedPreferences("sortpref", 0).getInt("dirsort", 100);
        Comparator<MediaFile> comparator = order >= 104 ? (a, b) -> Integer.compare(b.frameCount, a.frameCount)
                : order >= 102 ? (a, b) -> Long.compare(dates.get(b.path), dates.get(a.path))
                : (a, b) -> a.getFileName().compareToIgnoreCase(b.getFileName());
        Collections.sort(list, order % 2 == 0 ? comparator : comparator.reversed());
        ArrayList<Track> tracks = new ArrayList<>();
        for (MediaFile folder : list) tracks.add(new Track(2, folder));
        return tracks;
    }

    /** The videos in the folders (not their subfolders), read from the folders themselves, in the video order. */
    public static ArrayList<MediaWrapper> scanPaths(AsyncTask task, Context context, String[] folders, int sortSection, boolean showHidden) {
        ArrayList<MediaWrapper> videos = new ArrayList<>();
        for (String folder : folders) {
            File[] files = folder == null ? null : new File(folder).listFiles();
            for (int i = 0; files != null && i < files.length && (task == null || !task.isCancelled()); i++) {
                if (files[i].isFile() && isVideoFile(files[i].getName()) && (showHidden || !files[i].getName().startsWith(".")))
                    videos.add(new MediaWrapper(files[i].getPath()));
            }
        }
        sortVideos(context, videos);
        return videos;
    }

    /** The quick first list: the media store's videos in the folders (not their subfolders). */
    public static ArrayList<MediaWrapper> queryVideosInPaths(AsyncTask task, Context context, String[] folders, int sortSection, boolean showHidden) {
        ArrayList<MediaWrapper> videos = new ArrayList<>();
        for (String folder : folders) {
            try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media.DATA}, "substr(" + MediaStore.Video.Media.DATA + ", 1, ?) = ?",
                    new String[]{String.valueOf(folder.length() + 1), folder + "/"}, null)) {
                while (c != null && c.moveToNext() && (task == null || !task.isCancelled())) {
                    File file = new File(c.getString(0));
                    if (folder.equals(file.getParent()) && file.exists()) videos.add(new MediaWrapper(file.getPath()));
                }
            }
        }
        sortVideos(context, videos);
        return videos;
    }
}
