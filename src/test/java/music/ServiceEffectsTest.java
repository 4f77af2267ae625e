/*
 * Robolectric tests that drive the audio service through its AIDL binder and check the results on
 * the service's own effect objects and its shadowed player. Before each test, two songs are
 * installed and equalizer, bass-boost and virtualizer descriptors are registered with the shadow
 * effect registry, and only then is the service created. The first test sets each control over the
 * binder. The second writes settings into default shared preferences and checks that a newly
 * created service starts with them.
 */
package music;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.preference.PreferenceManager;

import com.mp.videoplayer.audio.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.UUID;

import playback.aidl.IPlaybackService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceEffectsTest {
    MediaPlaybackService service;
    IPlaybackService binder;

    /**
     * Registers a descriptor whose type and uuid are both the given UUID's string, with the
     * remaining fields blank.
     */
    static void addEffect(UUID type) {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), type.toString(), "", "", ""));
    }

    @Before
    public void setUp() throws Exception {
        SongStore.install(1, 2);
        // These are registered before the service is built, so they are already in the shadow
        // registry when its create step runs.
        addEffect(AudioEffect.EFFECT_TYPE_EQUALIZER);
        addEffect(AudioEffect.EFFECT_TYPE_BASS_BOOST);
        addEffect(AudioEffect.EFFECT_TYPE_VIRTUALIZER);
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        binder = IPlaybackService.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void equalizerSpeedAndBalanceReachThePlayer() throws Exception {
        // Until initEqualizer is called the binder reports the equalizer as missing, and after
        // releaseEqualizer it reports it missing again.
        assertTrue(binder.isEqualizerMissing());
        binder.initEqualizer();
        binder.setEqualizerEnabled(true);
        assertFalse(binder.isEqualizerMissing());
        assertTrue(service.effects.equalizer.getEnabled());
        binder.setBandLevel(1, 300);
        assertEquals(300, binder.getBandLevel(1));
        binder.setBassBoostStrength(400);
        assertEquals(400, service.effects.bassBoost.getRoundedStrength());
        binder.setBalance(1f, 0.5f);
        // A balance of left 1 and right 0.5 appears as a right volume of 0.5 on the shadow player.
        assertEquals(0.5f, shadowOf(service.player).getRightVolume(), 0f);
        binder.releaseEqualizer();
        assertTrue(binder.isEqualizerMissing());

        // Speed and pitch are set before a track is opened, and the test checks that they survive
        // open and play.
        binder.setSpeed(1.5f);
        binder.setPitch(0.8f);
        binder.open(new long[]{1}, 0);
        binder.play();
        assertEquals(1.5f, binder.getSpeed(), 0f);
        assertEquals(0.8f, binder.getPitch(), 0f);
    }

    @Test
    public void savedEqualizerIsAppliedToTheNextSession() throws Exception {
        // Uses commit, not apply, so the values are stored before the second service reads them.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("eqkey", true)
                .putString("preset_selected", "mine").putString("mine", "{\"name\":\"mine\",\"values\":[100,-200]}")
                .putInt("bass_pref", 30).putFloat("balance_left", 0.25f).commit();
        MediaPlaybackService next = Robolectric.buildService(MediaPlaybackService.class).create().get();
        assertTrue(next.effects.equalizer.getEnabled());
        // The saved preset's values array fills the bands in order: index 0 gets 100 and index 1
        // gets -200.
        assertEquals(100, next.effects.equalizer.getBandLevel((short) 0));
        assertEquals(-200, next.effects.equalizer.getBandLevel((short) 1));
        // A stored bass_pref of 30 comes back as a bass-boost strength of 300.
        assertEquals(300, next.effects.bassBoost.getRoundedStrength());
        assertEquals(0.25f, shadowOf(next.player).getLeftVolume(), 0f);
    }
}
