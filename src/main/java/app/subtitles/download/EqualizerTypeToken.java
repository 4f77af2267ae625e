/*
 * Gson type token letting EqualizerDialog parse the saved custom bands into a SegmentList.
 */
package app.subtitles.download;

import app.clip.model.SegmentList;
import com.google.gson.reflect.TypeToken;

public class EqualizerTypeToken extends TypeToken<SegmentList> {
    public EqualizerTypeToken(EqualizerDialog equalizerDialog) {

    }

}
