package app.clip.model;

/**
 * Class which represents a start and an end time.
 */
public class TimeRange {

    /**
     * No order between start and end is enforced.
     */
    public int startMs, endMs;

    public TimeRange(int startMs, int endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
