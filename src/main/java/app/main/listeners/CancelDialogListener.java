/*
 * A shared, stateless dialog button handler that cancels whichever dialog it is attached to, so
 * the one static instance can be reused by many dialogs.
 */
package app.main.listeners;

import android.content.DialogInterface;

import com.mp.videoplayer.activity.MainActivity;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener instance = new CancelDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.Companion companion = MainActivity.Companion;
        // cancel() is used instead of dismiss(), so any cancel listener set on the dialog also
        // runs.
        dialogInterface.cancel();
    }
}
