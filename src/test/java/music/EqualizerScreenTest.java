/*
 * Drives the equalizer screen against a real MediaPlaybackService bound through Robolectric. The
 * test turns the switch on, moves a band and the bass knob, saves a named preset, and checks what
 * those steps write to the shared preferences. A second service built afterwards must read the
 * same preferences and come up with the equalizer enabled and the bass strength restored. The
 * preset dialog is then reopened to select and delete the user preset. Finally, switching off must
 * clear the stored flag and drop the service's effects.
 */
package music;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.EqualizerActivity;
import com.mp.videoplayer.audio.service.MediaPlaybackService;
import com.mp.videoplayer.widgets.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer screen: switch, bass, presets saved and deleted, all kept for the next session. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerScreenTest {
    /**
     * Depth-first search of a view tree for an ImageView with the given id, returning the first
     * match in child order or null. Unlike findViewById, which returns the first view of any type
     * with the id, it passes over non-ImageView matches, so a row and an icon inside it can share
     * one id.
     */
    static View deleteIcon(View v, int id) {
        if (v instanceof ImageView && v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = deleteIcon(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void equalizerIsKeptInThePrefsAndAppliedAgain() throws Exception {
        // Registers descriptors for the three effect types so the host's AudioEffect layer reports
        // them when the service builds its effects.
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), type.toString(), "", "", ""));
        }
        Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Routes the activity's bindService for this component to the service's own binder, so the
        // screen and the test work on one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        // Runs main-looper work due within the next 300 ms, so the bind and the screen's posted
        // start-up steps finish before the switch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(eq.serviceToggle.isChecked());

        // the host's equalizer answers band levels only once set: start them at 0 as a device does
        service.initEqualizer();
        for (short band = 0; band < 5; band++) service.effects.equalizer.setBandLevel(band, (short) 0);
        eq.serviceToggle.setChecked(true);
        assertTrue(service.effects.equalizer.getEnabled());
        assertEquals(5, eq.seekBarLayout.getChildCount());
        // Column 2 of the five holds the slider as its first child; calling its listener with
        // fromUser true stands in for a drag to 70.
        VerticalSeekBar band = (VerticalSeekBar) ((ViewGroup) eq.seekBarLayout.getChildAt(2)).getChildAt(0);
        band.changeListener.onProgressChanged(band, 70, true);
        assertTrue(eq.bandsChanged);
        // A knob value of 40 is expected to give a rounded bass strength of 400 on the service.
        eq.onKnobChanged(eq.bassKnob, 40);
        assertEquals(400, service.effects.bassBoost.getRoundedStrength());

        eq.addPresetButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Flushes work the positive button posts before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Mine", prefs.getString("preset_selected", null));
        assertTrue(prefs.getString("preset_names", "").contains("Mine"));
        // The preset's data is stored under its own name as the key.
        assertNotNull(prefs.getString("Mine", null));
        // bass_pref is checked after onPause, and it holds the knob's value 40, not the 400
        // strength.
        eq.onPause();
        assertEquals(40, prefs.getInt("bass_pref", 0));

        // a new session of the service takes the saved equalizer up again
        MediaPlaybackService next = Robolectric.buildService(MediaPlaybackService.class).create().get();
        assertTrue(next.effects.equalizer.getEnabled());
        assertEquals(400, next.effects.bassBoost.getRoundedStrength());

        // the user preset is listed after the built-in ones and can be deleted
        eq.presetLabel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row whose id equals eq.presetCount is clicked, which must select the user preset and
        // put its name on the label.
        list.findViewById(eq.presetCount).performClick();
        assertEquals("Mine", eq.presetLabel.getText().toString());
        eq.presetLabel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deleteIcon(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), eq.presetCount).performClick();
        assertFalse(prefs.getString("preset_names", "").contains("Mine"));
        // After the delete, the selection is stored as the literal text null rather than removed,
        // so getString returns that text instead of the default.
        assertEquals("null", prefs.getString("preset_selected", null));
        eq.serviceToggle.setChecked(false);
        assertFalse(prefs.getBoolean("eqkey", true));
        // Switching off must write eqkey as false and leave the service with no effects object at
        // all.
        assertNull(service.effects);
    }
}
