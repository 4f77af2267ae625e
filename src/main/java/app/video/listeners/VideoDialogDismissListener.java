/*
 * Dismisses the dialog on any button press. The ABVideoView passed to the constructor is not kept.
 */
package app.video.listeners;

import android.content.DialogInterface;

import com.mp.videoplayer.video.widget.ABVideoView;

public class VideoDialogDismissListener implements DialogInterface.OnClickListener {

	public VideoDialogDismissListener(ABVideoView view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
