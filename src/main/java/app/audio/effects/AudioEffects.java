/*
 * Probes the device's effect list for bass boost, virtualizer, preset reverb and equalizer, then
 * creates an equalizer, bass boost and virtualizer on the audio session passed in, each only when
 * its type was found. Each creation sits in its own try, so a failure leaves that field null while
 * the others are still built. Reverb is only flagged, never instantiated. releaseEffects frees
 * whatever was built, and setBassBoostEnabled switches bass boost and records its first successful
 * enable in preferences.
 */
package app.audio.effects;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

public class AudioEffects {

    public final String tag = AudioEffects.class.getSimpleName();

    /**
     * Set by the constructor from AudioEffect.queryEffects; they stay false if that query throws,
     * and then no effect is created.
     */
    public boolean hasBassBoost = false;
    public boolean hasVirtualizer = false;
    public boolean hasReverb = false;
    public boolean hasEqualizer = false;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    public Equalizer equalizer;
    /**
     * May be null; setBassBoostEnabled checks before writing to it.
     */
    public final SharedPreferences preferences;
    public EqualizerInfo equalizerInfo;

    public AudioEffects(int sID, SharedPreferences preferences) {
        this.preferences = preferences;
        try {
            for (AudioEffect.Descriptor effect : AudioEffect.queryEffects()) {
                String name = effect.name;
                effect.type.toString();
                if (effect.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                    hasBassBoost = true;
                } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                    hasVirtualizer = true;
                } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                    hasReverb = true;
                } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    hasEqualizer = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            releaseEffects();
        } catch (Exception e) {
            e.printStackTrace();
            // If releasing throws, construction stops here and no effect is created.
            return;
        }
        try {
            if (hasEqualizer) {
                // Integer.MAX_VALUE requests the highest control priority over the effect engine
                // shared on this session.
                this.equalizer = new Equalizer(Integer.MAX_VALUE, sID);
                // Reached only once the Equalizer exists, so equalizerInfo stays null whenever
                // that constructor throws.
                this.equalizerInfo = new EqualizerInfo(this.equalizer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (hasBassBoost) {
                this.bassBoost = new BassBoost(Integer.MAX_VALUE, sID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (hasVirtualizer) {
                this.virtualizer = new Virtualizer(Integer.MAX_VALUE, sID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setBassBoostEnabled(boolean enable) {
        try {
            if (hasBassBoost && bassBoost != null) {
                // True only for a successful enable; a successful disable yields false, so
                // switching bass boost off never records anything.
                boolean success = bassBoost.setEnabled(enable) == AudioEffect.SUCCESS && enable;
                // Written at most once: after the flag is true, later calls skip the edit.
                if (preferences != null && success && !preferences.getBoolean("BASS_ENABLE_SUCCESS", false)) {
                    preferences.edit().putBoolean("BASS_ENABLE_SUCCESS", success).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void releaseEffects() {
        try {
            // Each field is nulled after release, so a second call does nothing for it.
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
