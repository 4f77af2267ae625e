package app.subtitles.download;

import app.clip.model.SegmentList;
import d.e.e.b0.a_2;

/**
 * Carries the generic SegmentList type for JSON parsing; the dialog argument is ignored.
 */
public class EqualizerTypeToken extends a_2<SegmentList> {
    public EqualizerTypeToken(EqualizerDialog equalizerDialog) {

    }

}
