package videolib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.Activity_permission;
import com.mp.videoplayer.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.clip.fragment.VideoFolderFragment;
import app.util.AppUtils;
import mediastore.MediaStoreTest;

/** The home screen over two folders of ffmpeg videos, under the storage root the app took when it started. */
class Home {
    /** Screens of earlier tests stay subscribed to the default bus and would act on this test's events: each test starts a new bus. */
    static void freshBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    static File storage() throws Exception {
        freshBus();
        File root = new File(AppUtils.externalStoragePath);
        // the root outlives each test: what one test left is cleared
        for (String dir : new String[]{"Movies", ".dont_del"}) {
            if (new File(root, dir).exists()) try (Stream<Path> files = Files.walk(new File(root, dir).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        MediaStoreTest.make(root, "Movies/Trips/sea.mp4", "testsrc=d=1:s=160x120");
        MediaStoreTest.make(root, "Movies/Clips/park.mp4", "testsrc=d=1:s=160x120");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Activity_permission.storagePermissions);
        return root;
    }

    static void settle(BooleanSupplier done) throws InterruptedException {
        settle(done, 10000);
    }

    static void settle(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle(() -> shown(activity) instanceof VideoFolderFragment && ((VideoFolderFragment) shown(activity)).registered);
        return activity;
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    static void tap(RecyclerView list, int position) throws InterruptedException {
        row(list, position).itemView.performClick();
        settle(() -> false, 300);
    }

    static void back(MainActivity activity) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(() -> false, 300);
    }

    static void longTap(RecyclerView list, int position) throws InterruptedException {
        row(list, position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
