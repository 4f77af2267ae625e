package app.subtitles.download;

import app.clip.model.KeyFrame;
import d.e.e.b0.a_2;

/**
 * Carries the generic KeyFrame type for JSON parsing; the dialog argument is ignored.
 */
public class BassSettingsTypeToken extends a_2<KeyFrame> {
    public BassSettingsTypeToken(EqualizerDialog equalizerDialog) {

    }

}
