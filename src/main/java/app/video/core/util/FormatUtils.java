package app.video.core.util;

/**
 * Times for the cutters' labels and ffmpeg's -ss/-t/-to: [HH:]MM:SS.mmm, milliseconds padded.
 */
public class FormatUtils {

    public static String formatTimecode(long ms) {
        return app.util.AppUtils.formatTimecode(ms);
    }

    /**
     * @param size in kilobytes
     */
    public static String formatFileSize(double size) {
        return app.util.AppUtils.formatFileSize(size);
    }
}
