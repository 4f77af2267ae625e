package com.mp.videoplayer.activity;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mp.videoplayer.R;

import java.util.List;

import app.util2.AppUtils;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the screens that need storage access. A full grant runs the subclass's method annotated
 * {@code @AfterPermissionGranted(123)}; a grant made later on the system's settings screen runs
 * {@link #onPermissionsGranted()}.
 */
public class PermissionActivity extends LanguageActivity implements EasyPermissions.PermissionCallbacks {
    public static final int RC_STORAGE = 123;

    public boolean hasStoragePermission() {
        return AppUtils.hasPermissions(this, Activity_permission.storagePermissions);
    }

    public void requestStoragePermission() {
        AppUtils.requestPermissions(this, getString(R.string.perm_storage_rationale), RC_STORAGE,
                Activity_permission.storagePermissions);
    }

    /** Runs when the permissions were granted on the system's settings screen. */
    public void onPermissionsGranted() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // "Never ask again" leaves only the system's settings screen.
        if (AppUtils.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE && hasStoragePermission()) {
            onPermissionsGranted();
        }
    }
}
