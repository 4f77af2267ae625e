package app.clip.model;

import java.util.ArrayList;

/**
 * Holds a list of {@link TimeRange}'s.
 */
public class SegmentList {

    /**
     * Kept by reference, not copied.
     */
    public ArrayList<TimeRange> segments;

    public SegmentList(ArrayList<TimeRange> segments) {
        this.segments = segments;
    }
}
