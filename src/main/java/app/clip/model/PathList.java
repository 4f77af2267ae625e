package app.clip.model;

import java.util.ArrayList;

/**
 * Holds a list of paths.
 */
public class PathList {

    /**
     * Kept by reference, not copied.
     */
    public final ArrayList<String> paths;

    public PathList(ArrayList<String> paths) {
        this.paths = paths;
    }
}
