/*
 * Adjusts the delay of the hosting VideoPlayActivity's subtitleTask with plus, minus and reset
 * controls. Every change is written to activity.subtitleTask.delay when a subtitleTask exists. The
 * label is then redrawn from activity.getLoadProgress() and shown as "N ms". Plus and minus move
 * by 500 within -30000 to 30000 and repeat every 150 ms while held, and tapping the label resets
 * the delay to 0.
 */
package app.subtitles.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;
import com.mp.videoplayer.widgets.RepeatingImageButton;

import app.util2.AppUtils;

public class SubtitleDelayDialog extends DialogFragment {
  public VideoPlayActivity activity;
  public int defaultTextColor;
  /**
   * Label that shows the value of getLoadProgress() followed by " ms".
   */
  public TextView speedValue;

  public final View.OnClickListener resetListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }
      // Reset acts only when the shown value is nonzero. With no subtitleTask, nothing is changed
      // and the label is just redrawn.
      if (activity.getLoadProgress() != 0) {
        if(activity.subtitleTask!=null) {
          activity.subtitleTask.delay=0;
        }
        updateDelayText();
      }
    }
  };

  public final View.OnClickListener plusListener = new View.OnClickListener() {


    @Override
    public void onClick(View v) {
      if (activity == null) return;
        // Only the sign of 0.05f matters, because stepDelay always moves by 500.
        stepDelay(SubtitleDelayDialog.this, 0.05f);
       updateDelayText();
    }
  };

  public final RepeatingImageButton.RepeatListener plusRepeatListener = new RepeatingImageButton.RepeatListener() {

    @Override
    public void onRepeat(View view, long duration, int repeatCount) {
       // While the button is held, its click fires every 150 ms, so each repeat steps by 500 and
       // redraws.
       view.performClick();
    }
  };

  public final View.OnClickListener minusListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (activity == null) return;
      stepDelay(SubtitleDelayDialog.this, -0.05f);
      updateDelayText();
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

    activity = (VideoPlayActivity) getActivity();

    View root = inflater.inflate(R.layout.dia_sub_del, container);

    speedValue = root.findViewById(R.id.playback_speed_value);


    RepeatingImageButton plusButton =
        root.findViewById(R.id.playback_speed_plus);
    RepeatingImageButton minusButton =
        root.findViewById(R.id.playback_speed_minus);
    // Captured before updateDelayText sets a colour, so a zero value shows in the layout's own
    // colour.
    defaultTextColor = speedValue.getCurrentTextColor();
    updateDelayText();

    plusButton.setOnClickListener(plusListener);
    minusButton.setOnClickListener(minusListener);
    speedValue.setOnClickListener(resetListener);

    minusButton.repeatListener = minusRepeatListener;
    minusButton.repeatInterval = 150L;
    plusButton.repeatListener = plusRepeatListener;
    plusButton.repeatInterval = 150L;
    getDialog().setCancelable(true);
    getDialog().setCanceledOnTouchOutside(true);
    Window window=getDialog().getWindow();
    // A rounded-corner background, with the window sized to wrap its content.
    window.setBackgroundDrawableResource(R.drawable.back_round_transparent_corner5);
    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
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



  public final void updateDelayText() {
        int speed= activity.getLoadProgress();
        float p = (float) (Math.log(speed) / Math.log(4)) + 1;
        speedValue.setText(String.valueOf(speed) + " ms");
        // Any nonzero value is shown in orange, and zero uses the colour saved in onCreateView.
        if (speed != 0) {

            speedValue.setTextColor(AppUtils
                    .getColorCompat(getContext(),android.R.color.holo_orange_light));
        } else {
            speedValue.setTextColor(defaultTextColor);
        }
    }

    public static void stepDelay(SubtitleDelayDialog dialog, float inc) {
        // The step starts from getLoadProgress() and writes only to subtitleTask.delay. For
        // example, 29800 plus gives 30300, which is outside the range, so nothing is written.
        int speed = dialog.activity.getLoadProgress();
        if(inc >0){
          speed+=500;
        }
        else{
          speed-=500;
        }
        // Keep the delay within +/- 30 seconds
        if (speed >= -30000 && speed <= 30000) {
          // With no subtitleTask the step is dropped, even when it is inside the range.
          if(dialog.activity.subtitleTask!=null) {
            dialog.activity.subtitleTask.delay = speed;
          }
        }
    }
}
