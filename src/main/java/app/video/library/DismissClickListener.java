/*
 * Closes the dialog on any button press, ignoring which button was chosen.
 */
package app.video.library;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
