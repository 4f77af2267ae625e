/*
 * Dialog button handler that sends the user to the system screen for granting this app permission
 * to modify system settings, then closes the permission activity.
 */
package app.main.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mp.videoplayer.activity.Activity_permission;

public class WriteSettingsListener implements DialogInterface.OnClickListener {
    public final Activity_permission activity;

    public WriteSettingsListener(Activity_permission activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        // The package: URI limits the settings screen to this app instead of showing a list of all
        // apps.
        intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
