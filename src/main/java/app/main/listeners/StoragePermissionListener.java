/*
 * Dialog button handler that closes the dialog and requests the permissions listed in
 * Activity_permission.storagePermissions.
 */
package app.main.listeners;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.mp.videoplayer.activity.Activity_permission;

public class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final Activity_permission activity;

    public StoragePermissionListener(Activity_permission activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // Code 2425 differs from the phone request's 2424 so the result callback can tell the two
        // apart.
        ActivityCompat.requestPermissions(this.activity, Activity_permission.storagePermissions, 2425);
    }
}
