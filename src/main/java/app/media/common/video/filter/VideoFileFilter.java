package app.media.common.video.filter;

import java.io.File;
import java.io.FileFilter;

import app.video.library.VideoFileUtils;

/**
 * Lets a storage walk into folders and pick out video files. Hidden entries pass only when hidden
 * videos are shown; the "excludecomon" mode also keeps out the system's app-data folders.
 */
public class VideoFileFilter implements FileFilter {
    public final String mode;
    public final boolean showHidden;

    public VideoFileFilter(String mode, boolean showHidden) {
        this.mode = mode;
        this.showHidden = showHidden;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        if (!showHidden && name.startsWith(".")) {
            return false;
        }
        if (file.isDirectory()) {
            return !("excludecomon".equals(mode) && (file.getPath().endsWith("/Android/data") || file.getPath().endsWith("/Android/obb")));
        }
        return VideoFileUtils.isVideoFile(name);
    }
}
