/*
 * Shared base for the music tests. Before each test it writes three tagged audio files into a
 * temporary storage root, mounts that root as external storage, registers the media provider and
 * grants every permission the app asks for. After each test it clears static caches, so the next
 * test starts from scratch. Its helpers bind the playback service where the app reads it, host
 * fragments, press dialog OK buttons and count the rows of a fragment's RecyclerView.
 */
package library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;

import launcher.HostMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.filebrowser.FolderFragment;
import app.util.MediaUtils;
import com.mp.videoplayer.audio.service.MediaPlaybackService;
import android.content.Intent;
import playback.aidl.IPlaybackService;

/** A storage folder of tagged sine tones (Music: Alpha, Beta by Ann; Other: Gamma by Bob), indexed by the media provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicTestBase {
    /**
     * A fresh folder for each test, which JUnit deletes afterwards, so files from one test never
     * reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public File music, other;
    public Application app;

    @Before
    public void makeStorage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File storage = tmp.getRoot();
        music = new File(storage, "Music");
        other = new File(storage, "Other");
        // Alpha and Beta share album First and artist Ann, while Gamma sits alone in another
        // folder; the tests' row counts follow from this split.
        HostMedia.make(music, "alpha.mp3", 2, "title=Alpha", "artist=Ann", "album=First", "genre=Rock");
        HostMedia.make(music, "beta.mp3", 2, "title=Beta", "artist=Ann", "album=First", "genre=Rock");
        HostMedia.make(other, "gamma.mp3", 2, "title=Gamma", "artist=Bob", "album=Second", "genre=Jazz");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered last, after the files exist and storage is mounted.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for no permissions, hence the check.
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    @After
    public void unbind() {
        // Static caches outlive the test's application: the service, the preferences read for the
        // shortest song, the Room database and the folder browser's folder list.
        MediaUtils.service = null;
        MediaUtils.prefs = null;
        com.mp.videoplayer.video.db.AppDatabase.instance = null;
        FolderFragment.mediaFolders = null;
    }

    /** Presses OK on the dialog shown last. */
    public static void confirm() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so callers can assert right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The playback service, bound as MediaUtils binds it. */
    public IPlaybackService service() {
        MediaPlaybackService s = Robolectric.buildService(MediaPlaybackService.class).create().get();
        android.os.IBinder binder = s.onBind(new Intent());
        // Registering the binder lets the app's own bindService calls for this component receive
        // it, and setting MediaUtils.service makes it usable at once.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, MediaPlaybackService.class), binder);
        MediaUtils.service = IPlaybackService.Stub.asInterface(binder);
        return MediaUtils.service;
    }

    /** Shows the fragment in a plain AppCompatActivity. */
    public AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Because of commitNow, the fragment's view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    public static RecyclerView list(View view) {
        // Searches depth-first and returns the first RecyclerView in child order, or null when the
        // tree has none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView rv = list(((ViewGroup) view).getChildAt(i));
                if (rv != null) return rv;
            }
        }
        return null;
    }

    public static int rows(Fragment fragment) {
        RecyclerView rv = fragment.getView() == null ? null : list(fragment.getView());
        // Returns -1 while the fragment has no view, no RecyclerView or no adapter, so a wait for
        // a count such as 2 stays false until the list is filled.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }
}
