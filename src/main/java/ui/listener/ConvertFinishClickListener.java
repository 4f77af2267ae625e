/*
 * Dialog button handler that closes the dialog and then ends the convert activity.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.ActivityConvert;

public class ConvertFinishClickListener implements DialogInterface.OnClickListener {

    public final ActivityConvert convertActivity;

    public ConvertFinishClickListener(ActivityConvert convertActivity) {
        this.convertActivity = convertActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        convertActivity.finish();
    }
}
