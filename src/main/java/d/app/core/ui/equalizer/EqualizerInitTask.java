package d.app.core.ui.equalizer;

import android.view.View;

import com.mp.videoplayer.audio.activ.EqualizerActivity;

/**
 * Runs once the equalizer screen has its service: the switch takes the saved on/off state, which
 * rebuilds the bands and knobs when on; when off, the mask is shown over the bands.
 */
public class EqualizerInitTask implements Runnable {
    public final EqualizerActivity activity;

    public EqualizerInitTask(EqualizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.equalizerService == null) return;
        activity.bassKnob.setVisibility(View.VISIBLE);
        activity.virtualizerKnob.setVisibility(View.VISIBLE);
        activity.serviceToggle.setChecked(activity.prefs.getBoolean("eqkey", false));
        if (!activity.serviceToggle.isChecked()) activity.rebuildBandViews();
    }
}
