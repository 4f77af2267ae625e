package app.video.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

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
