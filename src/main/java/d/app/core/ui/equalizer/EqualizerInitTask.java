package d.app.core.ui.equalizer;

import android.view.View;

import com.mp.videoplayer.audio.activ.EqualizerActivity;

/**
 * Runs once the equalizer screen is bound to the playback service: the toggle takes the saved on/off state, which
 * rebuilds the presets, bands and knobs from the service, and the knobs show.
 */
public final class EqualizerInitTask implements Runnable {
    public final EqualizerActivity activity;

    public EqualizerInitTask(EqualizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.equalizerService == null) return;
        activity.serviceToggle.setChecked(activity.prefs.getBoolean("eqkey", false));
        if (activity.bassKnob != null) {
            activity.bassKnob.setVisibility(View.VISIBLE);
            activity.virtualizerKnob.setVisibility(View.VISIBLE);
        }
    }
}
