package videolib;

import static launcher.Host.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.mp.videoplayer.activity.Activity_permission;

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

import app.util.AppUtils;
import launcher.HostMedia;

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
        HostMedia.make(root, "Movies/Trips/sea.mp4", 1);
        HostMedia.make(root, "Movies/Clips/park.mp4", 1);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Activity_permission.storagePermissions);
        return root;
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    static void longTap(RecyclerView list, int position) throws InterruptedException {
        row(list, position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
