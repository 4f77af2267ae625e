/*
 * Shows a bottom sheet with two seek bars that set playback speed and pitch on a base-3
 * logarithmic scale around 1.0. Dragging a bar turns its progress into a value and sends it, speed
 * through MediaUtils.setPlaybackSpeed and pitch straight to the playback service, then refreshes
 * the value labels from MediaUtils' getters. Tapping an icon or a value label resets that setting
 * to 1.0 and resyncs both bars. onCreateView picks a theme from a stored preference, and
 * onViewCreated binds the views, syncs the bars and only then attaches the listeners.
 */
package app.ui.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import app.util2.AppUtils;
import app.util.MediaUtils;
import playback.aidl.IPlaybackService;

public class PlaybackSpeedDialog extends BottomSheetDialogFragment {
  public SeekBar speedSeek;
  public SeekBar pitchSeek;
  public TextView speedValueView;
  public TextView pitchValueView;
  /**
   * Text color of the speed label as inflated; used for both labels whenever a value is exactly
   * 1.0.
   */
  public int defaultTextColor;

  public static final int UNUSED_INDEX = 0;

  /**
   * Progress maps to a value by 3^(progress/100 - 1): progress 0 gives 1/3, 100 gives 1.0, 200
   * gives 3.0. This inverts it, e.g. speed 1.5 gives log3 1.5 ≈ 0.369, so progress 137.
   */
  public final void syncSeekBars() {
    // A speed of 0.5 gives log3 0.5 ≈ -0.631, so progress round(36.9) = 37.
    double logSpeed = Math.log(MediaUtils.getPlaybackSpeed()) / Math.log(3.0);
    // Rounded, since a value read back after the float round trip can land just below its step.
    int speedProgress = (int) Math.round((logSpeed + 1) * 100);
    speedSeek.setProgress(speedProgress);

    double logPitch = Math.log(MediaUtils.getPitch()) / Math.log(3.0);
    int pitchProgress = (int) Math.round((logPitch + 1) * 100);
    pitchSeek.setProgress(pitchProgress);

    updateLabels();
  }

  public final OnSeekBarChangeListener speedSeekListener = new OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Progress set by syncSeekBars also reaches this listener, with fromUser false, and is
      // ignored here so the rounded value is not sent back.
      if (fromUser) {
        // Progress 150 gives 3^0.5 ≈ 1.732.
        float speed = (float) Math.pow(3, (progress / 100.0) - 1);
        MediaUtils.setPlaybackSpeed(speed);
        updateLabels();
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
  };

  public final OnSeekBarChangeListener pitchSeekListener = new OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser) {
        float pitch = (float) Math.pow(3, (progress / 100.0) - 1);
        IPlaybackService player = MediaUtils.service;
        // Without a bound service the pitch is not changed, yet the labels are still refreshed
        // from MediaUtils.getPitch.
        if (player != null) {
          try {
            player.setPitch(pitch);
          } catch (Exception e) {
              // ignore
          }
        }
        updateLabels();
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
  };

  public final View.OnClickListener speedResetListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      float currentSpeed = MediaUtils.getPlaybackSpeed();
      // Already at 1.0, so nothing is sent or resynced.
      if (currentSpeed == 1.0f) return;

      MediaUtils.setPlaybackSpeed(1.0f);

      // Resyncs both bars and labels, since this change came from a tap rather than from the bar.
      syncSeekBars();
    }
  };

  public final View.OnClickListener pitchResetListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      float currentPitch = MediaUtils.getPitch();
      if (currentPitch == 1.0f) return;

      IPlaybackService player = MediaUtils.service;
      // As in the pitch bar listener, nothing is sent while no service is bound; the bars are
      // still resynced.
      if (player != null) {
        try {
          player.setPitch(1.0f);
        } catch (Exception e) {
            // ignore
        }
      }

      syncSeekBars();
    }
  };

  public final void updateLabels() {
    float speed = MediaUtils.getPlaybackSpeed();
    speedValueView.setText(AppUtils.formatZoomFactor(speed));
    // Any value other than exactly 1.0 is drawn in the app accent color.
    if (speed != 1.0f) {
      speedValueView.setTextColor(MyApplication.accentColor);
    } else {
      speedValueView.setTextColor(defaultTextColor);
    }

    float pitch = MediaUtils.getPitch();
    pitchValueView.setText(AppUtils.formatZoomFactor(pitch));
    if (pitch != 1.0f) {
      pitchValueView.setTextColor(MyApplication.accentColor);
    } else {
      pitchValueView.setTextColor(defaultTextColor);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // When the key_blk_thme preference is true, BlackTheme27 replaces WhiteTheme27.
    Context ctx = new ContextThemeWrapper(getActivity(), R.style.WhiteTheme27);
    SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(getContext());
    if (pf.getBoolean("key_blk_thme", false)) {
      ctx = new ContextThemeWrapper(getActivity(), R.style.BlackTheme27);
    }
    // The cloned inflater applies that theme to the inflated layout instead of the activity's own
    // theme.
    LayoutInflater inflaterWithTheme = inflater.cloneInContext(ctx);
    return inflaterWithTheme.inflate(R.layout.dia_mu_playback_speed, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    speedValueView = view.findViewById(R.id.playback_speed_value);
    pitchValueView = view.findViewById(R.id.playback_pitch_value);
    speedSeek = view.findViewById(R.id.playback_speed_seek);
    pitchSeek = view.findViewById(R.id.playback_pitch_seek);
    TextView speedIcon = view.findViewById(R.id.playback_speed_icon);
    TextView pitchIcon = view.findViewById(R.id.playback_pitch_icon);

    // Captured before the first sync, so 1.0 labels show in the layout's own text color.
    defaultTextColor = speedValueView.getCurrentTextColor();

    // Synced before the listeners are attached, so these first setProgress calls reach no
    // listener.
    syncSeekBars();

    speedSeek.setOnSeekBarChangeListener(speedSeekListener);
    pitchSeek.setOnSeekBarChangeListener(pitchSeekListener);

    speedIcon.setOnClickListener(speedResetListener);
    pitchIcon.setOnClickListener(pitchResetListener);

    // The icon and the value label reset the same setting.
    speedValueView.setOnClickListener(speedResetListener);
    pitchValueView.setOnClickListener(pitchResetListener);
  }
}
