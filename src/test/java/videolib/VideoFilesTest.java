/*
 * Covers file actions in a folder's selection menu and hiding folders from the home list. A
 * selected row's rename or delete starts the fayalaccess activity. That activity is built by hand
 * from the recorded intent and shows the confirm dialog, and the folder list is then awaited until
 * it reflects the change on disk. Hiding folders removes them from the home list until they are
 * unchecked in the hide dialog. A share and details test clears FileProvider's static cache before
 * it starts.
 */
package videolib;

import mediastore.HomeTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static launcher.Host.waitFor;
import static mediastore.HomeTest.shown;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.activity.fayalaccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.clip.fragment.FolderDetailFragment;
import app.clip.fragment.VideoFolderFragment;

/** Rename and delete from a folder's selection menu, through the file-access screen; hiding folders from the home list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoFilesTest {
    @After
    public void newBus() throws Exception {
        // Runs after every test so the next one starts from what Home.freshBus sets up.
        Home.freshBus();
    }

    /**
     * Robolectric records the started intent but does not launch the activity, so it is built from
     * that intent here. Its latest dialog is the one this helper returns.
     */
    static AlertDialog fileAccess(MainActivity main, FolderDetailFragment folder, int action) throws InterruptedException {
        Home.longTap(folder.recyclerView, 0);
        folder.actionModeCallback.onActionItemClicked(folder.actionMode, new RoboMenuItem(action));
        Robolectric.buildActivity(fayalaccess.class, shadowOf(main).getNextStartedActivity()).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renameThenDeleteAndTheListFollows() throws Exception {
        File root = Home.storage();
        MainActivity main = HomeTest.start();
        waitFor(() -> ((VideoFolderFragment) shown(main)).getAdapter().folders.size() == 4);
        // Row 3 opens the Trips folder, which holds the one video, sea.mp4.
        HomeTest.tap(main.findViewById(R.id.rv), 3);
        waitFor(() -> shown(main) instanceof FolderDetailFragment && ((FolderDetailFragment) shown(main)).adapter.items.size() == 1);
        FolderDetailFragment folder = (FolderDetailFragment) shown(main);

        // The name is typed without an extension and the file keeps .mp4, so "beach" becomes
        // beach.mp4. The old path must no longer exist.
        AlertDialog rename = fileAccess(main, folder, R.id.action_rename);
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("beach");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> folder.adapter.items.size() == 1 && folder.adapter.items.get(0).name.equals("beach.mp4"));
        assertEquals("beach.mp4", folder.adapter.items.get(0).name);
        assertFalse(new File(root, "Movies/Trips/sea.mp4").exists());

        // A delete confirmed with OK must empty the list and remove beach.mp4 from disk.
        fileAccess(main, folder, R.id.action_delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> folder.adapter.items.isEmpty());
        assertTrue(folder.adapter.items.isEmpty());
        assertFalse(new File(root, "Movies/Trips/beach.mp4").exists());
    }

    @Test
    public void hiddenFoldersLeaveTheHomeListUntilUnchecked() throws Exception {
        File root = Home.storage();
        MainActivity main = HomeTest.start();
        VideoFolderFragment home = (VideoFolderFragment) shown(main);
        waitFor(() -> home.getAdapter().folders.size() == 4);
        // select both folders and hide them
        Home.longTap(main.findViewById(R.id.rv), 2);
        HomeTest.tap(main.findViewById(R.id.rv), 3);
        home.getActionModeCallback().onActionItemClicked(home.actionMode, new RoboMenuItem(R.id.action_hide));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getAdapter().folders.size() == 2);
        assertEquals(2, home.getAdapter().folders.size());

        // the next hide lists the hidden folders checked; one unchecked shows again
        String trips = new File(root, "Movies/Trips").getPath();
        app.video.library.VideoFileUtils.showHideDialog(main, new String[]{trips});
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().measure(0, 0);
        dialog.getListView().layout(0, 0, 360, 640);
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getAdapter().folders.size() == 3);
        assertTrue(home.getAdapter().folders.get(2).media.path.endsWith("Clips"));
    }

    @Test
    public void aRowMenuSharesTheVideoAndShowsItsDetails() throws Exception {
        Home.storage();
        // the file provider keeps the storage root another test class saw first
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        MainActivity main = HomeTest.start();
        waitFor(() -> ((VideoFolderFragment) shown(main)).getAdapter().folders.size() == 4);
        HomeTest.tap(main.findViewById(R.id.rv), 3);
        waitFor(() -> shown(main) instanceof FolderDetailFragment && ((FolderDetailFragment) shown(main)).adapter.items.size() == 1);
        FolderDetailFragment folder = (FolderDetailFragment) shown(main);
        // Opening the row's popup lets the adapter know which row its onMenuItemClick calls act
        // on.
        Home.row(folder.recyclerView, 0).itemView.findViewById(R.id.img_menu).performClick();

        folder.adapter.onMenuItemClick(new RoboMenuItem(R.id.action_send));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share starts a chooser; the ACTION_SEND it wraps must carry a stream URI ending in
        // sea.mp4.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("sea.mp4"));

        folder.adapter.onMenuItemClick(new RoboMenuItem(R.id.action_details));
        String details = ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // Passing details as the assertion message prints the dialog text if the check fails.
        assertTrue(details, details.contains("sea.mp4") && details.contains("Trips"));
    }
}
