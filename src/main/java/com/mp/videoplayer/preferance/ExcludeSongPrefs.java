/*
 * Runs a dialog preference that keeps one integer threshold, set with a seek bar and saved as an
 * int preference. onSetInitialValue loads the saved value or the default before the dialog opens.
 * onCreateDialogView shows that value on the bar and label. Each drag by the user saves the new
 * value at once. Closing the dialog only calls notifyChanged so getSummary is read again.
 */
package com.mp.videoplayer.preferance;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mp.videoplayer.R;

import app.util.MediaUtils;

public class ExcludeSongPrefs extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	public TextView valueText;
	public int threshold;

	public ExcludeSongPrefs(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Formats the threshold value for display.
	 * 
	 * @param threshold
	 *            The threshold value
	 * @return Formatted String, or an empty String if formatting fails
	 */
	public final String formatThresholdValue(final int threshold) {
		// Any exception from the formatter is printed and turned into an empty string, so the
		// label and summary still get text.
		try {
			return String.valueOf(MediaUtils.formatDuration(getContext(), threshold));
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public CharSequence getSummary() {
		// Values up to 60 are shown raw with the seconds label, so 45 gives "45 " plus that label.
		// Above 60, for example 90, the formatted duration is shown with the minutes label.
		if (this.threshold <= 60) {
			// Seconds
			return this.threshold + " " + getContext().getString(R.string.seconds);
		} else {
			// Minutes
			return formatThresholdValue(this.threshold) + " " + getContext().getString(R.string.minutes );
		}
	}

	@Override
	public View onCreateDialogView() {
		View v = super.onCreateDialogView();
		this.valueText = (TextView) v.findViewById(R.id.txt_threshold_val);
		this.valueText.setText(formatThresholdValue(this.threshold));

		SeekBar seekBar = (SeekBar) v.findViewById(R.id.pref_seek);
		seekBar.setOnSeekBarChangeListener(this);

		// The bar runs from 0 to 300, so a threshold set by dragging always falls in that range.
		seekBar.setMax(5 * 60);

		// The listener is already attached here, so this call reaches onProgressChanged with
		// fromTouch false.
		seekBar.setProgress(this.threshold);

		return v;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// notify change
		notifyChanged();
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// If the XML default attribute has no integer value, 100 is used.
		return a.getInt(index, 100);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Changes made in code, such as the setProgress in onCreateDialogView, are ignored here so
		// they don't write the value again.
		if (!fromTouch) {
			return;
		}

		this.threshold = newValue;

		// The value is saved while dragging, not when the dialog closes; onDialogClosed does not
		// read positiveResult.
		persistInt(this.threshold);
		this.valueText.setText(formatThresholdValue(this.threshold));
	}

	@Override
	public void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the current field value, still 0 at first, is the fallback if nothing
		// was saved.
		this.threshold = restore ? getPersistedInt(this.threshold) : ((Integer) defaultValue).intValue();
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seek) {
	}

}
