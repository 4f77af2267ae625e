/*
 * Closes the compress dialog on click. The activity argument is not kept.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.ActivityVideoCompressJVC;

public class CompressDismissListener implements DialogInterface.OnClickListener {

    public CompressDismissListener(
            ActivityVideoCompressJVC compressActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
