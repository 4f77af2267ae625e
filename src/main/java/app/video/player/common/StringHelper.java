package app.video.player.common;

import android.util.Base64;

import java.io.File;
import java.net.URLDecoder;

/**
 * String transforms of file names.
 */
public class StringHelper {

    /**
     * The input is URL-decoded, then Base64-decoded as UTF-8. When Base64 decoding fails, the
     * URL-decoded text is returned. When URL decoding fails, the input is returned as it was.
     */
    public static String transformString(String str) {
        String fileName = str;
        try {
            fileName = URLDecoder.decode(str, "UTF-8");
            byte[] data = Base64.decode(fileName, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /** The file name of path without its extension. */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
