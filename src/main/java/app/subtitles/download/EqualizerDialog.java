/*
 * Shows a nine-band equalizer as vertical seek bars, with bass, treble and clarity knobs, an
 * enable switch and a preset spinner, and reports changes to the host activity through
 * EqualizerListener. onCreate sets up default band levels and restores the knob levels.
 * onCreateView wires the views, and the spinner's selection callback fills bandLevels from a
 * preset or from saved custom values, then builds the bars. State lives in the localpref
 * SharedPreferences: vd_eq holds the switch, v_eq_ind the preset position, eqKey the custom bands
 * and basKey the knob levels. BandSeekBarListener handles bar drags and works directly on this
 * dialog's public fields.
 */
package app.subtitles.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.widgets.VerticalSeekBar;
import com.mp.videoplayer.widgets.roundbtn;

import java.util.ArrayList;

import app.clip.model.KeyFrame;
import app.clip.model.SegmentList;
import app.clip.model.TimeRange;
import com.google.gson.Gson;

public class EqualizerDialog extends DialogFragment implements roundbtn.KnobChangeListener {


    /**
     * Knob levels, restored from basKey in onCreate and left at 0 when nothing is restored;
     * onKnobChanged updates them.
     */
    public int bassLevel;
    public int trebleLevel;
    public int clarityLevel;
    public Spinner presetSpinner;

    /**
     * Accepts only levels divisible by 4 (0 included), so 7 is ignored and 8 is stored. The knob's
     * id picks which level changes, and the listener is notified whether or not the switch is on,
     * unlike bar drags.
     */
    @Override
    public void onKnobChanged(roundbtn knob, int progress) {
        if(progress==0||progress % 4 == 0) {
            switch (knob.getId()) {
                case R.id.treble_knob:
                    trebleLevel = progress;
                    break;
                case R.id.bass_knob:
                    bassLevel = progress;
                    break;
                case R.id.clarity_knob:
                    clarityLevel = progress;
                    break;
            }
            if(listener!=null){
                listener.onEqualizerChanged(bandLevels,enableSwitch.isChecked(),
                        bassLevel,trebleLevel,clarityLevel,"croller");
            }
        }
    }

    /**
     * Stores the three knob levels as one KeyFrame JSON under basKey, which onCreate reads back
     * into bassLevel, trebleLevel and clarityLevel.
     */
    @Override
    public void saveBassSettings() {
        KeyFrame keyFrame = new KeyFrame(bassLevel,trebleLevel,clarityLevel);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("basKey",new Gson().toJson(keyFrame));
        e.apply();
    }

    /**
     * The host activity must implement EqualizerListener, or this cast throws ClassCastException;
     * a context that is not an activity leaves the listener unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            listener = (EqualizerListener) context;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this).commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("localpref",Activity.MODE_PRIVATE);
        bandParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The same params object is shared by every band column and bar built in
        // initEqualizerBars; weight 1 gives each an equal share of spare space.
        bandParams.weight = 1;
        bandParams.topMargin = 5;
        bandParams.bottomMargin = 5;
        bandParams.leftMargin = 5;
        bandParams.rightMargin = 5;
        bandParams.gravity = Gravity.CENTER;
        bandLevels = new ArrayList<>();
        // One TimeRange per band, built from the band index and 50. The spinner's selection later
        // overwrites these with a preset or replaces the list with saved custom bands.
        for (int i = 0; i< bandCount; i++){
            TimeRange band = new TimeRange(i,50);
            bandLevels.add(band);
        }
        KeyFrame keyFrame = null;
        // A parse failure is caught and, like a null result, leaves the knob levels at their
        // defaults of 0.
        try{
            keyFrame = (KeyFrame) new Gson().fromJson(prefs.getString("basKey",""), new BassSettingsTypeToken(this).getType());
        }catch (Exception e){
            e.printStackTrace();
        }
        if(keyFrame != null){
            bassLevel = keyFrame.frameIndex;
            trebleLevel = keyFrame.startFrame;
            clarityLevel= keyFrame.endFrame;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dia_vid_eq, container);
        bandsContainer = rootView.findViewById(R.id.layout_seekbar);
        trebleKnob = rootView.findViewById(R.id.treble_knob);
        bassKnob   = rootView.findViewById(R.id.bass_knob);
        clarityKnob= rootView.findViewById(R.id.clarity_knob);
        trebleKnob.setValue(trebleLevel);
        bassKnob.setValue(bassLevel);
        clarityKnob.setValue(clarityLevel);
        mask = rootView.findViewById(R.id.mask);
        bassKnob.listener = this;
        trebleKnob.listener = this;
        clarityKnob.listener = this;
        enableSwitch = rootView.findViewById(R.id.actionbar_service_toggle);
        // The equalizer is off unless vd_eq was saved as true. While it is off, the mask is shown
        // and clickable, so it consumes touches.
        final boolean isChecked = prefs.getBoolean("vd_eq",false);
        final boolean isSystemControlled = !isChecked;
        mask.setVisibility(isSystemControlled ? View.VISIBLE : View.INVISIBLE);
        mask.setClickable(isSystemControlled);
        enableSwitch.setChecked(isChecked);
        // Toggling mirrors the mask state and saves vd_eq synchronously with commit. It reports
        // the knobs' own progress values rather than the stored level fields.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try{
                    final boolean isSystemControlled = !isChecked;
                    mask.setVisibility(isSystemControlled ? View.VISIBLE : View.INVISIBLE);
                    mask.setClickable(isSystemControlled);
                    prefs.edit().putBoolean("vd_eq",isChecked).commit();
                    if (listener != null){
                        listener.onEqualizerChanged(bandLevels,isChecked,
                                (int) bassKnob.progress,(int) trebleKnob.progress,(int) clarityKnob.progress,"btn_togle");
                    }
                }catch (Exception e){ e.printStackTrace(); }
            }
        });
        presetSpinner = rootView.findViewById(R.id.spinner_preset);

        // Spinner entries come from video_presets_array, and positions other than 1 index the
        // presets rows, so the two must stay in the same order.
        ArrayAdapter<CharSequence> adapter
                = ArrayAdapter.createFromResource(getContext(),
                R.array.video_presets_array,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(adapter);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 1 means the user's custom bands; if none are saved or they fail to
                // parse, the current levels stay.
                if(position ==1){
                    loaddUserSettings();
                }else {
                    // Copies the first bandCount values of the row: for position 5, the 31 Hz band
                    // gets 85 and the 8000 Hz band gets 50.
                    int[] intensities = presets[position];
                    for(int p=0;p<bandCount;p++){
                        bandLevels.get(p).endMs = intensities[p];
                    }
                }
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("v_eq_ind",position);
                e.apply();
                initEqualizerBars();
                if(listener!=null){
                    listener.onEqualizerChanged(bandLevels,enableSwitch.isChecked(),
                            bassLevel,trebleLevel,clarityLevel,"spinner_preset");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the last position, or 0 if none is saved; the spinner's resulting
        // onItemSelected call is what first fills the levels and builds the bars.
        int presetIndex = prefs.getInt("v_eq_ind",0);
        presetSpinner.setSelection(presetIndex);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.back_round_transparent_corner5);
        }
        return rootView;
    }
    /**
     * Drops the activity reference so that later knob, bar or switch events are not sent to a
     * detached host.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Replaces bandLevels with the list parsed from eqKey, which BandSeekBarListener writes; a
     * parse failure or a null result keeps the existing list. initEqualizerBars then reads
     * bandCount entries from whichever list is current.
     */
    private void loaddUserSettings() {
        SegmentList savedBandLevels = null;
        try{
            savedBandLevels = (SegmentList) new Gson().fromJson(prefs.getString("eqKey",""),new EqualizerTypeToken(this).getType());
        }catch (Exception e){
            e.printStackTrace();
        }
        if(savedBandLevels != null){
            bandLevels = savedBandLevels.segments;
        }
    }
    /**
     * Rebuilds one column per band from scratch: a vertical bar with range 0 to 100, whose id is
     * the band index that BandSeekBarListener uses to find its level, with a frequency label below
     * it. Exceptions are caught, so a failure leaves whatever columns were added so far.
     */
    private void initEqualizerBars() {
        try {
            bandsContainer.removeAllViews();
            for(short i=0;i<bandCount;i++){
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setLayoutParams(bandParams);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                VerticalSeekBar verticalSeekBar = new VerticalSeekBar(getContext());
                int sdkInt = Build.VERSION.SDK_INT;
                verticalSeekBar.setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.transparent));
                verticalSeekBar.setSplitTrack(false);
                verticalSeekBar.setLayoutParams(bandParams);
                verticalSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sel_progress_eq));
                verticalSeekBar.setId(i);
                verticalSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.vert_thumb_sml));
                verticalSeekBar.setThumbOffset(0);
                verticalSeekBar.setMax(100);
                verticalSeekBar.setProgress(bandLevels.get(i).endMs);
                verticalSeekBar.changeListener = new BandSeekBarListener(EqualizerDialog.this);
                linearLayout.addView(verticalSeekBar);
                TextView frequencyText = new TextView(getContext());
                frequencyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                frequencyText.setGravity(Gravity.CENTER_HORIZONTAL);
                frequencyText.setMinimumWidth(60);
                int f = frequencies[i];
                // Values from 1000 up are shown in kHz by integer division, so 2000 becomes 2,
                // while 500 stays 500 Hz.
                String text = f>=1000 ?"  " +f/1000+ "<font color='cyan'> Khz  </font>"
                        :"  " +f+ "<font color='cyan'> Hz  </font>";
                if(sdkInt >= Build.VERSION_CODES.N) {
                    frequencyText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                }else{
                    frequencyText.setText(Html.fromHtml(text));
                }
                linearLayout.addView(frequencyText);
                bandsContainer.addView(linearLayout);
            }
        }catch (Exception e){ e.printStackTrace(); }
    }

    public SwitchCompat enableSwitch;
    public View mask;
    public LinearLayout bandsContainer;
    public roundbtn trebleKnob,bassKnob,clarityKnob;
    public SharedPreferences prefs;
    public LinearLayout.LayoutParams bandParams;
    /**
     * Frequencies shown under the bars, one per band; their count sets bandCount, here 9.
     */
    public static Integer[] frequencies = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000};
    public static int bandCount  = frequencies.length;
    /**
     * Current level of each band, read and written through endMs; the list index equals the band
     * index and the bar id.
     */
    public ArrayList<TimeRange> bandLevels;
    /**
     * Level rows indexed by spinner position; each row has ten values, and only the first
     * bandCount (9) are copied into bandLevels.
     */
    public int[][] presets = {
            {50,50,50,50,50,50,50,50,50,50},
            {50,50,50,50,50,50,50,50,50,50},
            {50,50,50,50,50,50,35,35,35,25},
            {50,50,50,50,50,50,50,50,50,50},
            {50,50,75,65,65,65, 55, 50,50,50},
            {85,75,65,50, 50, 40,35,35,50,50},
            {35,50, 65, 70,70,70,65,60,60,60},
            {75,75, 50,50,50,50,50,50,75,75},
            {40,60, 65,65,60,50,40,40,45,45},
            {75, 65,40, 35,45, 60,75, 80, 80,80},
            {60, 55, 50, 45,50, 60,70, 75, 80,80},
    };
    /**
     * Set from the host activity in onAttach and cleared in onDetach; each place that notifies it
     * checks for null first.
     */
    public EqualizerListener listener;

    /**
     * The last argument names the control that caused the change, such as croller for the knobs or
     * spinner_preset for the spinner.
     */
    public interface EqualizerListener {
        void onEqualizerChanged(ArrayList<TimeRange> bandLevels,
                                boolean checked,int basslevel,int trebleLevel,
                                int clarityLevel,String from);
    }
}
