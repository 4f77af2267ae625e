package app.video.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.gson.Gson;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import androidx.core.content.FileProvider;

import app.clip.model.Dimensions;

import java.io.File;
import java.net.URLConnection;
import java.util.Collections;
import java.util.ArrayList;

/**
 * The video helper: playing lists, the delete summary and the now-playing bar.
 */
public class VideoFileUtils {
    public static final String PLAYER_CLASS = "com.mp.videoplayer.video.activity.VideoPlayActivity";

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
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    if (type != null && type.startsWith("video/") || file.getName().matches("(?i).*\\.(mkv|webm|3gp|ts|flv|avi|wmv|m4v)$"))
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
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Starts the player on paths at index; save asks it to keep the list as the last played one.
     */
    public static void playVideos(Context context, ArrayList<String> paths, int index, boolean save) {
        // The player clears the list it takes, so it gets a copy.
        MyApplication.AppState.pendingPlaylist = new ArrayList<>(paths);
        Intent intent = new Intent().setClassName(context, PLAYER_CLASS);
        intent.putExtra("currentpos", index);
        intent.putExtra("sve_plylst", save);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** While the floating video plays, it stands in for the audio now-playing bar. */
    public static void updateMiniPlayer(View nowPlayingView) {
        nowPlayingView.setVisibility(View.GONE);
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
        Intent intent = new Intent().setClassName(context, "com.mp.videoplayer.video.activity.ActivityConvert");
        intent.putExtra("path", videos.get(0).path);
        intent.putExtra("oprtn", toMp3 ? 680 : 681);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openCompressor(Context context, String path) {
        Intent intent = new Intent().setClassName(context, "com.mp.videoplayer.video.activity.ActivityVideoCompressJVC");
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
}
