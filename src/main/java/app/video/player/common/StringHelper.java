package app.video.player.common;

import java.io.File;

/**
 * String transforms of file names.
 */
public class StringHelper {

    /** The file name of path without its extension. */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
