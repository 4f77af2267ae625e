package app.video.core.ui.trim.model;

/**
 * One view of the timeline: its start and end in ms and the span it shows.
 */
public class TrimSegment {

    public long start;
    public long end;
    public long span;

    public TrimSegment(long start, long end, long span) {
        this.start = start;
        this.end = end;
        this.span = span;
    }
}
