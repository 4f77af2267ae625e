/*
 * Gson type token letting EqualizerDialog parse saved knob levels into a KeyFrame.
 */
package app.subtitles.download;

import app.clip.model.KeyFrame;
import com.google.gson.reflect.TypeToken;

public class BassSettingsTypeToken extends TypeToken<KeyFrame> {
    public BassSettingsTypeToken(EqualizerDialog equalizerDialog) {

    }

}
