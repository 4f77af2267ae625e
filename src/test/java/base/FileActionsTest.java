/*
 * Runs the delete and rename dialogs from AppUtils on files in a temporary folder, with the test
 * object registered on the default EventBus to collect the String events they post. confirm
 * presses the positive button of the newest dialog and idles the main looper, so each action
 * settles before the files and events are checked. The test unregisters at the end because the
 * default bus is shared by every test in the process.
 */
package base;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mp.videoplayer.R;

import app.util2.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The delete and rename dialogs change the files and tell the screens. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Collects event strings in the order they arrive. Later checks depend on index 1 being the
     * rename event and on the size staying 2.
     */
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    /**
     * Always acts on the newest dialog, so call it right after showing the dialog to be confirmed.
     */
    AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void deleteAndRename() throws Exception {
        EventBus.getDefault().register(this);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File a = folder.newFile("a.mp4"), b = folder.newFile("b.mkv"), c = folder.newFile("clip.mp4");

        AppUtils.showDeleteDialog(activity, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        confirm();
        // The test waits for the delete event and does not assume deletion is done after the idle.
        waitFor(() -> !events.isEmpty());
        assertFalse(a.exists() || b.exists());
        assertEquals(Arrays.asList("filedel"), events);

        AppUtils.showRenameDialog(activity, c.getPath());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.playlist_name);
        // The field is prefilled with the base name, without the extension, and the rename keeps
        // the original .mp4.
        assertEquals("clip", name.getText().toString());
        name.setText("holiday");
        confirm();
        assertTrue(new File(folder.getRoot(), "holiday.mp4").exists());
        assertEquals("fileren", events.get(1));

        // A taken name is refused with a toast; an empty one is ignored.
        File clip = folder.newFile("clip.mp4");
        // The first clip.mp4 was renamed away, so a new one was created. "holiday" collides with
        // holiday.mp4 and "" is blank; neither should post an event, which keeps the count at two.
        for (String typed : new String[]{"holiday", ""}) {
            AppUtils.showRenameDialog(activity, clip.getPath());
            ((EditText) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.playlist_name)).setText(typed);
            confirm();
        }
        // The newest toast is still the collision message, so the blank name shows no toast of its
        // own.
        assertEquals(activity.getString(R.string.already_avail), ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());
        assertEquals(2, events.size());
        EventBus.getDefault().unregister(this);
    }
}
