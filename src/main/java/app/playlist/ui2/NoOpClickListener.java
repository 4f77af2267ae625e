/*
 * Click listener that does nothing, for dialog buttons that need no action.
 */
package app.playlist.ui2;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener() { }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //NO OP
    }
}
