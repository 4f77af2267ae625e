/*
 * Dialog that sets a sleep timer counted in minutes or in tracks. A 0–1000 seek bar is scaled by
 * maxValue (120 minutes or 50 tracks) into timeout, and the radio group switches the mode and
 * rescales the current slider position. The enable switch is saved at once under
 * "timeout_enabled", while the mode and the timeout are saved only when OK is pressed with the
 * timer on. All three settings are read back from prefs when the view is created.
 */
package app.filebrowser;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;

public class SleepTimerDialog extends DialogFragment implements  SeekBar.OnSeekBarChangeListener {


    /**
     * The range of the chosen mode: 120 minutes or 50 tracks.
     */
    public static float  maxValue = 120;
	public SharedPreferences prefs;
    public Animation flash;
	public SeekBar seekBar;
	public TextView valueText;
    public int timeout;
    public boolean timerEnabled = false;
	public boolean trackBased = false;
	public Button okButton;


	/**
	 * Shows the current timeout followed by the localized "tracks" or "minutes" word, for example
	 * "30 minutes".
	 */
	public final void updateValueText() {
        TextView pv=valueText;
        int mValue = timeout;

        Resources resources =getActivity().getResources();

        StringBuilder sb = new StringBuilder();
        if(trackBased){
	        sb.append(mValue+" "+resources.getString(R.string.tracks));
        }else {

	        sb.append(mValue+" "+resources.getString(R.string.minutes));
        }
        pv.setText(sb.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lin_pref_timepick, container, false);

        // The field is filled with the default preferences only when nothing was assigned to it
        // beforehand.
        if(prefs==null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

	    // timeout is read before the mode but is first used after maxValue has been set from the
	    // mode below.
	    timeout=prefs.getInt("time_oute", 0);
	    timerEnabled=prefs.getBoolean("timeout_enabled", false);

	    flash = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_flash);

	   Button cancelButton= rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		RadioGroup radioGroup = rootView.findViewById(R.id.radioGroup);

		trackBased=prefs.getBoolean("timeout_based_track", false);
		// maxValue is static, so every instance of this dialog shares it; it is reset here from
		// the saved mode.
		maxValue = trackBased ? 50 : 120;
		// The radio button is checked before the change listener is attached, so seekBar, which is
		// still unset at this point, is not touched.
		if(trackBased){
			((RadioButton) radioGroup.findViewById(R.id.radioButton_track)).setChecked(true);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int selectedId = group.getCheckedRadioButtonId();
				if(selectedId== R.id.radioButton_tme){
					trackBased=false;
					maxValue=120;
				}else if(selectedId== R.id.radioButton_track) {
					trackBased=true;
					maxValue=50;
				}
				// Keeps the slider where it is and rescales it: progress 500 gives 60 minutes or
				// 25 tracks, and a result below 1 is raised to 1.
				timeout = (int) ((seekBar.getProgress()/1000f) * maxValue);
				if(timeout<1) timeout++;
				updateValueText();
			}
		});
		 SwitchCompat switchCompat = rootView.findViewById(R.id.switch_compat);
		 okButton=rootView.findViewById(R.id.ok_button);

		okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the timer off, OK saves nothing and flashes the switch instead; commit
                // writes synchronously before the toast and the dismiss.
                if(timerEnabled) {
	                SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("timeout_based_track",trackBased);
                    editor.putInt("time_oute", timeout);
                    editor.commit();
                    Toast.makeText(getActivity(), getActivity().getString(R.string.timer) + " " + getActivity().getString(android.R.string.ok), Toast.LENGTH_LONG).show();
                    dismiss();
                }
                else {
                    switchCompat.startAnimation(flash);
                }
            }
        });
         switchCompat.setChecked(timerEnabled);
		seekBar= rootView.findViewById(R.id.circularseek);
		seekBar.setEnabled(timerEnabled);
        // Each toggle is saved right away, even if the dialog is cancelled later, and OK is
        // visible only while the timer is on.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timerEnabled=isChecked;
                seekBar.setEnabled(timerEnabled);
                prefs.edit().putBoolean("timeout_enabled", timerEnabled).commit();

	            okButton.setVisibility(timerEnabled?View.VISIBLE:View.GONE);
            }
        });

		valueText = rootView.findViewById(R.id.mValueText);
        // A max of 1000 gives finer steps than the value range, so several progress values map to
        // the same whole timeout.
        seekBar.setMax(1000);
        
        // Uses the saved mode's range: a 25-track timeout with maxValue 50 gives progress 500.
        int progress = (int) ((timeout / maxValue) * 1000);
        seekBar.setProgress(progress);
	    seekBar.setOnSeekBarChangeListener(this);

        updateValueText();
	  getDialog().setTitle(getString(R.string.timer));

        return rootView;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser){
        // Example: progress 3 in minute mode gives 0.36, which truncates to 0 and is raised to 1,
        // so the smallest timeout is 1. Changes not made by the user leave timeout as it is.
        timeout = (int) ((progress/1000f) * maxValue);
        if(timeout<1) timeout++;
            updateValueText();
    }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
