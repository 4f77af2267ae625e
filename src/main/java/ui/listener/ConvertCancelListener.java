/*
 * Cancels the convert dialog, which, unlike dismiss, also fires any cancel listener set on it.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.ActivityConvert;

public class ConvertCancelListener implements DialogInterface.OnClickListener {

    public ConvertCancelListener(ActivityConvert convertActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
