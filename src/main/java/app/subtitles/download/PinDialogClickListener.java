/*
 * Closes the owning PinLockDialog's dialog when a button is clicked, such as OK on its reminder
 * alert.
 */
package app.subtitles.download;

import android.content.DialogInterface;

public class PinDialogClickListener implements DialogInterface.OnClickListener {

  public final PinLockDialog owner;

  public PinDialogClickListener(PinLockDialog dialog) {

    owner = dialog;
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    owner.getDialog().dismiss();
  }
}
