package app.subtitles.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;

/**
 * Base of the timer dialogs: hours and minutes fields under the subclass's title. OK copies the
 * typed digits into hours and minutes and calls setSleepTimer; Cancel closes the dialog.
 */
public abstract class TimerDialogBase extends DialogFragment {
  public String hours = "";
  public String minutes = "";
  public int timerType;
  public EditText hoursText;
  public EditText minutesText;

  /** Shown in the empty fields as a hint. */
  public abstract int getDefaultValue();

  public abstract int getTitleRes();

  public abstract void setSleepTimer(Activity activity);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dia_timer, container, false);
    ((TextView) root.findViewById(R.id.timer_title)).setText(getTitleRes());
    hoursText = root.findViewById(R.id.timer_hours);
    minutesText = root.findViewById(R.id.timer_minutes);
    hoursText.setHint(String.valueOf(getDefaultValue()));
    minutesText.setHint(String.valueOf(getDefaultValue()));
    root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hours = hoursText.getText().toString().trim();
        minutes = minutesText.getText().toString().trim();
        setSleepTimer(getActivity());
      }
    });
    root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return root;
  }
}
