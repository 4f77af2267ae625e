/*
 * Turns off the rating prompt when its dialog button is clicked. It writes false under the
 * show-dialog flag in the rate preference file, then passes the clicked button index to the
 * callback if one was given.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.main.listeners.IntLogListener;

public class DisableDialogListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final RateDialogCallback callback;

    public DisableDialogListener(Context context, RateDialogCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.putBoolean("android_rate_is_agree_show_dialog", false);
        editor.apply();
        // A non-null callback must also implement IntLogListener, or this cast throws
        // ClassCastException.
        if (callback != null) {
            ((IntLogListener) callback).logValue(which);
        }
    }

}
