/*
 * Copies an equalizer's band level range into ints and reads its band and preset counts; if a read
 * throws, the fields not yet set keep their defaults (levelRange null, 5 bands, 10 presets).
 */
package app.audio.effects;

import android.media.audiofx.Equalizer;

public class EqualizerInfo {

    public int[] levelRange;
    public int bandCount = 5;
    public int presetCount = 10;

    public EqualizerInfo(Equalizer equalizer) {
        try {
            short[] bandLevelRange = equalizer.getBandLevelRange();
            levelRange = new int[bandLevelRange.length];
            for (int i = 0; i < bandLevelRange.length; i++) {
                levelRange[i] = bandLevelRange[i];
            }
            bandCount = equalizer.getNumberOfBands();
            presetCount = equalizer.getNumberOfPresets();
            int min = levelRange[0];
            int max = levelRange[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
