package app.util2;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the files under a folder.
 */
public class FileCollector {

    /** Adds the path of every file under dir, at any depth, to paths. */
    public static void collectFiles(ArrayList<String> paths, File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(paths, child);
            } else {
                paths.add(child.getAbsolutePath());
            }
        }
    }
}
