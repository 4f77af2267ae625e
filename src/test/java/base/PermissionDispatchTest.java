/*
 * Checks two permission pieces: a screen built on PermissionActivityWithEventBus, and the
 * Activity_permission rationale activity. The first test feeds request results and settings
 * results by hand and checks which callback each one reaches. It also checks that the screen is
 * registered on the default EventBus only between setup and destroy. The second test opens the
 * rationale activity with a request-code extra and accepts its dialog. It expects the permission
 * request to use that code and the activity to finish once results arrive; without the extra, the
 * activity finishes at once.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.mp.videoplayer.activity.Activity_permission;
import com.mp.videoplayer.activity.PermissionActivityWithEventBus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;

/** The activity bases hand permission results to the screen, and Activity_permission asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionDispatchTest {

    public static class Screen extends PermissionActivityWithEventBus {
        int afterGrant, fromSettings;

        @AfterPermissionGranted(123)
        void start() {
            afterGrant++;
        }

        @Override
        public void onPermissionsGranted() {
            fromSettings++;
        }

        @Subscribe
        public void onEvent(String event) {
        }
    }

    @Test
    public void resultsReachTheScreen() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertTrue(EventBus.getDefault().isRegistered(screen));
        String[] perms = Activity_permission.storagePermissions;
        // No storage permission has been granted yet, so the check fails.
        assertFalse(screen.checkPermissions());

        // One denied entry is enough to keep the annotated method from running.
        screen.onRequestPermissionsResult(123, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, screen.afterGrant);
        screen.onRequestPermissionsResult(123, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, screen.afterGrant);

        // Grants the permissions first, so the settings result below finds them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // A request code other than the settings one is ignored, even with the permissions
        // granted.
        screen.onActivityResult(1, 0, null);
        assertEquals(0, screen.fromSettings);
        screen.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
        assertEquals(1, screen.fromSettings);

        // Taking the activity through pause, stop and destroy is expected to unregister it from
        // the bus.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(screen));
    }

    @Test
    public void rationaleScreenAsksAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_permission.class)
                .putExtra("what_permission", 2425);
        Activity_permission activity = Robolectric.buildActivity(Activity_permission.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2425, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Codes of 0 equal PERMISSION_GRANTED, so both permissions count as given.
        activity.onRequestPermissionsResult(2425, Activity_permission.storagePermissions, new int[]{0, 0});
        assertTrue(activity.isFinishing());

        Activity_permission none = Robolectric.buildActivity(Activity_permission.class).setup().get();
        assertTrue(none.isFinishing());
    }
}
