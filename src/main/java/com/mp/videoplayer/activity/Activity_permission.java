/*
 * Shows a rationale dialog picked by the "what_permission" extra. Its OK button hands the request
 * to the matching listener, and Cancel closes the screen. A missing or unknown code closes the
 * screen without a dialog, and the first permission result that arrives also finishes it.
 */
package com.mp.videoplayer.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mp.videoplayer.R;

import app.main.listeners.PhonePermissionListener;
import app.main.listeners.StoragePermissionListener;
import app.main.listeners.WriteSettingsListener;

/**
 * Explains a permission before asking for it. Extra "what_permission": 2423 write settings, 2424
 * phone, 2425 storage. The screen closes once the user has answered.
 */
public class Activity_permission extends AppCompatActivity {
    public static final String[] phonePermissions = {Manifest.permission.READ_PHONE_STATE};
    /**
     * The set depends on the API level: 33 and up asks for the media-specific video and audio
     * reads, older levels for external storage read and write.
     */
    public static final String[] storagePermissions = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back or an outside tap can't dismiss it; only OK or Cancel ends it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish());
        // A missing extra reads as 0 and falls to the default branch.
        switch (getIntent().getIntExtra("what_permission", 0)) {
            case 2423:
                builder.setMessage(R.string.perm_write_settings_rationale)
                        .setPositiveButton(android.R.string.ok, new WriteSettingsListener(this));
                break;
            case 2424:
                builder.setMessage(R.string.perm_phone_rationale)
                        .setPositiveButton(android.R.string.ok, new PhonePermissionListener(this));
                break;
            case 2425:
                builder.setMessage(R.string.perm_storage_rationale)
                        .setPositiveButton(android.R.string.ok, new StoragePermissionListener(this));
                break;
            default:
                finish();
                // Returns so no dialog is shown on an activity that is already finishing.
                return;
        }
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes whatever the request code or outcome.
        finish();
    }
}
