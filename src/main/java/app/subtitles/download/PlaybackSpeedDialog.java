/*
 * Lets the user view and change the hosting VideoPlayActivity's playback speed with a seek bar,
 * plus and minus buttons, and a reset tap. Each control calls setPlaybackSpeed on the activity and
 * then rereads the speed through syncSeekBar or updateSpeedText, so the bar and label show what
 * the activity reports. The seek bar maps progress exponentially, with 100 as 1x. The buttons move
 * in 0.05x steps kept within 0.25x to 2x, and they repeat while held.
 */
package app.subtitles.download;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;
import com.mp.videoplayer.widgets.RepeatingImageButton;

import app.util2.AppUtils;

public class PlaybackSpeedDialog extends DialogFragment {
  /**
   * Set from getActivity() in onCreateView. The listeners return early while it is null.
   */
  public VideoPlayActivity activity;
  public int defaultTextColor;
  public TextView speedValue;
  public SeekBar speedSeek;

  public final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the speed. The setProgress call in syncSeekBar also lands here,
        // but with fromUser false, so it is ignored and no feedback loop forms.
        if(activity==null) return;
      // speed doubles every 100 steps of progress, 100 being normal speed
      if(fromUser){
        // For example, progress 150 gives 2^(1.5-1), about 1.41x, and progress 0 gives 0.5x.
        double pw = progress / 100.0;
        float speed = (float) Math.pow(2d, pw - 1);
        activity.setPlaybackSpeed(speed);
        updateSpeedText();
      }
    }
  };

  public final View.OnClickListener resetListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }
      // Reset acts only when the speed is not exactly 1, so taps at 1x change nothing.
      if (activity.getPlaybackSpeed() != 1) {
        activity.setPlaybackSpeed(1);
          syncSeekBar();
      }
    }
  };

  public final View.OnClickListener plusListener = new View.OnClickListener() {


    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }
      // The bar is resynced after every step, even when stepSpeed rejected the change, so it stays
      // on the current speed.
      stepSpeed(PlaybackSpeedDialog.this, 0.05f);
        syncSeekBar();
    }
  };

  public final RepeatingImageButton.RepeatListener plusRepeatListener = new RepeatingImageButton.RepeatListener() {

    @Override
    public void onRepeat(View view, long duration, int repeatCount) {
       // While the button is held, its click fires every repeatInterval ms (260 here), so each
       // repeat runs a full step and resync.
       view.performClick();
    }
  };

  public final View.OnClickListener minusListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }
      stepSpeed(PlaybackSpeedDialog.this, -0.05f);
        syncSeekBar();
    }
  };

  public final RepeatingImageButton.RepeatListener minusRepeatListener = new RepeatingImageButton.RepeatListener() {

    @Override
    public void onRepeat(View view, long duration, int repeatCount) {
        view.performClick();
    }
  };

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The host must be a VideoPlayActivity, or this cast throws.
    activity = (VideoPlayActivity) getActivity();

    View root = inflater.inflate(R.layout.dia_playback_speed, container);

    speedValue = root.findViewById(R.id.playback_speed_value);
    speedSeek = root.findViewById(R.id.playback_speed_seek);

    root.findViewById(R.id.dialog_holder).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // dismissAllowingStateLoss closes the dialog even after the activity has saved its state.
        dismissAllowingStateLoss();
      }
    });

    TextView speedIcon = root.findViewById(R.id.playback_speed_icon);
    RepeatingImageButton plusButton =
        root.findViewById(R.id.playback_speed_plus);
    RepeatingImageButton minusButton =
        root.findViewById(R.id.playback_speed_minus);
    // Captured before syncSeekBar colours the label, so 1x shows in the layout's own colour.
    defaultTextColor = speedValue.getCurrentTextColor();
    syncSeekBar();
    speedSeek.setOnSeekBarChangeListener(seekListener);
    speedIcon.setOnClickListener(resetListener);
    plusButton.setOnClickListener(plusListener);
    minusButton.setOnClickListener(minusListener);
    speedValue.setOnClickListener(resetListener);

    minusButton.repeatListener = minusRepeatListener;
    minusButton.repeatInterval = 260L;
    plusButton.repeatListener = plusRepeatListener;
    plusButton.repeatInterval = 260L;
    getDialog().setCancelable(true);
    getDialog().setCanceledOnTouchOutside(true);
    // A transparent window background leaves only the layout's own drawing visible.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return root;
  }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void syncSeekBar() {
        // This needs activity and speedSeek to be set, so it can only run once onCreateView has
        // found the views.
        double speed = activity.getPlaybackSpeed();
        // Inverse of the seek mapping: 1.5x gives log2(1.5)+1 = 1.585, progress 158 after
        // rounding, which keeps a speed read back after the float round trip on its step.
        double p = (Math.log(speed) / Math.log(2)) + 1;
        speedSeek.setProgress((int) Math.round(p * 100));
        updateSpeedText();
    }

    public final void updateSpeedText() {
        float speed= activity.getPlaybackSpeed();
        speedValue.setText(AppUtils.formatSpeed(speed));
        // Any speed other than exactly 1.0f is shown in orange, and 1x goes back to the colour
        // saved in onCreateView.
        if (speed != 1.0f) {

            speedValue.setTextColor(AppUtils
                    .getColorCompat(getContext(),android.R.color.holo_orange_light));
        } else {
            speedValue.setTextColor(defaultTextColor);
        }
    }

    public static void stepSpeed(PlaybackSpeedDialog dialog, float inc) {
        double speed = dialog.activity.getPlaybackSpeed();
        // Rounding to hundredths, plus the step/10 nudge below, keeps a speed stored as, say,
        // 0.99999 on its 0.05 step before floor or ceil.
        speed = Math.round(speed * 100.0) / 100.0;
        double step = 0.05;
        // Plus floors and minus ceils to the 0.05 grid before adding inc. For 1.12 plus,
        // floor(22.5)=22 gives 1.10+0.05=1.15. For 1.12 minus, ceil(22.3)=23 gives 1.15-0.05=1.10.
        // For 1.00 plus, floor(20.1)=20 gives 1.05.
        double fl = inc > 0 ? Math.floor((speed + step / 10) / step)
                : Math.ceil((speed - step / 10) / step);
        // The result is rounded again to hundredths. A result outside the range below is ignored,
        // and the speed stays unchanged.
        float newSpeed = Math.round((fl * step + inc) * 100.0) / 100.0f;

        // Keep the speed between 0.25x and 2x
        if (newSpeed >= 0.25f && newSpeed <= 2.0f) {
            dialog.activity.setPlaybackSpeed(newSpeed);
        }
    }
}
