package app.clip.model;

import java.util.ArrayList;

/**
 * Holds a list of lines.
 */
public class LineList {

    /**
     * Kept by reference, not copied.
     */
    public final ArrayList<String> lines;

    public LineList(ArrayList<String> lines) {
        this.lines = lines;
    }
}
