/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package app.util;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
