package app.video.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;

import com.google.gson.Gson;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import app.clip.model.Dimensions;

import java.io.File;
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
}
