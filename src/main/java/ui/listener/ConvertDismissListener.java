/*
 * Dismisses the convert dialog without triggering a cancel listener. The activity argument is
 * ignored.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.ActivityConvert;

public class ConvertDismissListener implements DialogInterface.OnClickListener {

    public ConvertDismissListener(ActivityConvert convertActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
