/*
 * Handles the remind-later button. It stores the current time in milliseconds under the
 * remind-interval key of the rate preference file. If a callback was given, it then passes the
 * button index to it, and that callback must implement IntLogListener.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.main.listeners.IntLogListener;

import java.util.Date;

public class RemindLaterListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final RateDialogCallback callback;

    public RemindLaterListener(Context context, RateDialogCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = context.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.remove("android_rate_remind_interval");
        // The stored value is a timestamp, not an interval length, and it replaces any earlier
        // one.
        editor.putLong("android_rate_remind_interval", new Date().getTime());
        editor.apply();
        if (callback != null) {
            ((IntLogListener) callback).logValue(which);
        }

    }
}
