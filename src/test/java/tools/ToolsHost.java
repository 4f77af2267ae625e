package tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.clip.fragment.DetailFragment;
import com.android.providers.media.MediaProvider;
import com.mp.videoplayer.R;

import launcher.Host;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The device's part for the tools: storage, permissions, bound services. */
class ToolsHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp(File storage) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
        // bindService creates the manifest's service and binds it, as the system does
        System.setProperty("robolectric.bindRealServices", "true");
        // Robolectric drops the main looper's messages after each test, which can leave the default
        // EventBus waiting for a message of its main-thread poster that never comes: start a new bus
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Picks the item from the menu of the first video in the recently added list; gives what it starts. */
    static Intent pickFromVideoMenu(int itemId) throws InterruptedException {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.container_body);
        activity.setContentView(container);
        DetailFragment list = new DetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container_body, list).commitNow();
        Host.waitFor(() -> list.recyclerView.getChildCount() > 0);
        list.recyclerView.getChildAt(0).findViewById(R.id.img_menu).performClick();
        Host.pick(itemId);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Picks the item from the AppCompat popup menu shown last. */
    static void pickAppCompat(int itemId) {
        ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) list.performItemClick(null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }
}
