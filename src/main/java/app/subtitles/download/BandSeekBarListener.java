/*
 * Handles drags on one equalizer band bar of EqualizerDialog. Accepted user changes write the
 * level into the dialog's bandLevels when a listener is set, and while the enable switch is on
 * they send all settings to that listener. When a drag ends, the bands are saved as the custom
 * preset and the spinner moves to that entry.
 */
package app.subtitles.download;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import app.clip.model.SegmentList;
import app.clip.model.TimeRange;
import com.google.gson.Gson;

 public class BandSeekBarListener implements SeekBar.OnSeekBarChangeListener {

     public final EqualizerDialog dialog;

     public BandSeekBarListener(EqualizerDialog equalizerDialog) {
         this.dialog = equalizerDialog;
     }

     @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         if (!fromUser ) {
             return;
         }
         try{

             // Only multiples of 4 and 50 pass, which limits callbacks: 48, 50 and 52 pass while
             // 49 and 51 are dropped.
             if (!(progress==0||progress == 50|| progress % 4 == 0)){
                 return;
             }
             if(dialog.listener != null) {
                 int id = seekBar.getId();
                 // The bar's id is its band index, as set in initEqualizerBars.
                 TimeRange timeRange = dialog.bandLevels.get(id);
                 timeRange.endMs = progress;
                 if (dialog.enableSwitch.isChecked()) {
                     dialog.listener.onEqualizerChanged(dialog.bandLevels,
                             dialog.enableSwitch.isChecked(), dialog.bassLevel, dialog.trebleLevel, dialog.clarityLevel,"bar progress");
                 }
             }
         }catch (Exception e){
             e.printStackTrace();
         }
     }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved under eqKey, which loaddUserSettings reads when spinner position 1 is chosen.
        SegmentList customLevel = new SegmentList(dialog.bandLevels);
        SharedPreferences.Editor ed = dialog.prefs.edit();
        ed.putString("eqKey",new Gson().toJson(customLevel));
        ed.apply();
        SharedPreferences.Editor e = dialog.prefs.edit();
        e.putInt("v_eq_ind",1);
        e.apply();
        dialog. presetSpinner.setSelection(1);
    }
}
