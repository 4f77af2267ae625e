/*
 * Dialog button handler that closes the dialog and then ends the compress activity.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.ActivityVideoCompressJVC;

public class CompressFinishClickListener implements DialogInterface.OnClickListener {

    public final ActivityVideoCompressJVC compressActivity;

    public CompressFinishClickListener(
            ActivityVideoCompressJVC compressActivity) {
        this.compressActivity = compressActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first keeps the dialog from outliving the window of the finishing activity.
        dialog.dismiss();
        compressActivity.finish();
    }
}
