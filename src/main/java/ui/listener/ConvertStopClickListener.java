/*
 * Stops the running conversion command through the activity's service.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.ActivityConvert;

public class ConvertStopClickListener implements DialogInterface.OnClickListener {

    public final ActivityConvert convertActivity;

    public ConvertStopClickListener(ActivityConvert convertActivity) {
        this.convertActivity = convertActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null service means nothing is running or bound, so the click does nothing.
        if (convertActivity.cmdService != null) {
            convertActivity.cmdService.stop();
        }
    }
}
