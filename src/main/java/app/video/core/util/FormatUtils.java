package app.video.core.util;

import java.util.Locale;

/**
 * Times for the cutters' labels and ffmpeg's -ss/-t/-to: [HH:]MM:SS.mmm, milliseconds padded.
 */
public class FormatUtils {

    public static String formatTimecode(long ms) {
        long seconds = ms / 1000;
        String text = String.format(Locale.US, "%02d:%02d:%02d.%03d",
                seconds / 3600, seconds / 60 % 60, seconds % 60, ms % 1000);
        return text.startsWith("00:") ? text.substring(3) : text;
    }

    /**
     * @param size in kilobytes
     */
    public static String formatFileSize(double size) {
        return app.util.AppUtils.formatFileSize(size);
    }
}
