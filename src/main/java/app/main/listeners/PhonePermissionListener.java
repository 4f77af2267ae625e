/*
 * Dialog button handler that closes the dialog and asks the system for the permissions listed in
 * Activity_permission.phonePermissions.
 */
package app.main.listeners;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.mp.videoplayer.activity.Activity_permission;

public class PhonePermissionListener implements DialogInterface.OnClickListener {
    public final Activity_permission activity;

    public PhonePermissionListener(Activity_permission activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Request code 2424 lets the activity's permission result callback tell this request apart
        // from the storage request.
        ActivityCompat.requestPermissions(this.activity, Activity_permission.phonePermissions, 2424);
    }
}
