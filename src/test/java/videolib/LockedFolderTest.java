/*
 * Walks the whole lock flow on MainActivity over the storage Home prepares. It opens a folder,
 * long-taps its video, locks it and sets a PIN on the pad. It then comes back through the home
 * menu's locked entry with that PIN and unlocks the file. Each step that starts a confirmation
 * screen goes through confirm, which builds the activity main started last and presses its confirm
 * button. pinPad waits for the pad fragment. The steps must run in order, since each one waits on
 * the screen the last one shows.
 */
package videolib;

import mediastore.HomeTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static launcher.Host.waitFor;
import static mediastore.HomeTest.shown;

import android.content.Intent;
import android.widget.TextView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.activity.poottukafiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import app.clip.fragment.Constants;
import app.clip.fragment.FolderDetailFragment;
import app.clip.fragment.LockedListFragment;
import app.clip.fragment.VideoFolderFragment;
import app.subtitles.download.PinLockDialog;

/** Locking a video sets a PIN the first time and hides the file; the PIN opens the locked list, where unlock puts it back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockedFolderTest {
    @After
    public void newBus() throws Exception {
        Home.freshBus();
    }

    /**
     * The activity is returned because, when no PIN is set yet, the PIN pad opens on it.
     */
    static poottukafiles confirm(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        poottukafiles activity = Robolectric.buildActivity(poottukafiles.class, started).setup().get();
        activity.findViewById(R.id.delete).performClick();
        return activity;
    }

    static PinLockDialog pinPad(androidx.fragment.app.FragmentActivity activity) throws InterruptedException {
        // The pad fragment may appear after the click returns, so the lookup waits for it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        return (PinLockDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
    }

    @Test
    public void lockSetsAPinHidesTheFileAndThePinOpensTheListWhereUnlockRestoresIt() throws Exception {
        File sea = new File(Home.storage(), "Movies/Trips/sea.mp4");
        MainActivity main = HomeTest.start();
        VideoFolderFragment home = (VideoFolderFragment) shown(main);
        // Once loaded, home lists four folders; the tap at position 3 opens the one holding
        // sea.mp4, the single item checked next.
        waitFor(() -> home.getAdapter().folders.size() == 4);
        HomeTest.tap(main.findViewById(R.id.rv), 3);
        waitFor(() -> shown(main) instanceof FolderDetailFragment && ((FolderDetailFragment) shown(main)).adapter.items.size() == 1);
        FolderDetailFragment folder = (FolderDetailFragment) shown(main);
        Home.longTap(folder.recyclerView, 0);
        // The long tap starts selection mode; the lock action is fed straight to its callback as a
        // fake menu item.
        folder.actionModeCallback.onActionItemClicked(folder.actionMode, new RoboMenuItem(R.id.action_lock));

        // no PIN yet: the pad sets one (entered twice), then locking goes on and the locked list opens
        poottukafiles first = confirm(main);
        PinLockDialog setPin = pinPad(first);
        PinLockTest.type(setPin, "4821");
        PinLockTest.type(setPin, "4821");
        waitFor(() -> shown(main) instanceof Constants);
        // After the PIN is set, locking starts a second confirmation, and pressing it moves the
        // file.
        confirm(main);
        assertFalse(sea.exists());
        // The locked file sits in the first entry under hiddenDirPath, renamed with a suffix.
        File[] locked = new File(Constants.hiddenDirPath).listFiles()[0].listFiles();
        assertEquals(1, locked.length);
        assertTrue(locked[0].getName().endsWith(".@__@"));
        Constants lockedFolders = (Constants) shown(main);
        waitFor(() -> lockedFolders.adapter.folders != null && lockedFolders.adapter.folders.size() == 1);

        // home no longer lists the folder; its menu's "Locked" asks for the PIN, which opens the locked list
        HomeTest.back(main);
        // Once the folder's only video is hidden, home drops from four folders to three.
        waitFor(() -> shown(main) instanceof VideoFolderFragment && ((VideoFolderFragment) shown(main)).getAdapter().folders.size() == 3);
        assertEquals(3, ((VideoFolderFragment) shown(main)).getAdapter().folders.size());
        // With a PIN already stored, the locked entry shows the pad for a single entry instead of
        // two.
        shown(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_locked));
        PinLockTest.type(pinPad(main), "4821");
        waitFor(() -> shown(main) instanceof Constants);
        Constants again = (Constants) shown(main);
        waitFor(() -> again.adapter.folders != null && again.adapter.folders.size() == 1);
        // The single locked folder is row 0; tapping it opens the list of locked files.
        HomeTest.tap(main.findViewById(R.id.rv), 0);
        waitFor(() -> shown(main) instanceof LockedListFragment && ((LockedListFragment) shown(main)).adapter.files != null
                && ((LockedListFragment) shown(main)).adapter.files.size() == 1);
        LockedListFragment list = (LockedListFragment) shown(main);
        // The row shows the original name even though the stored file carries the suffix.
        assertEquals("sea.mp4", ((TextView) Home.row(list.recyclerView, 0).itemView.findViewById(R.id.txt_title)).getText().toString());

        Home.longTap(list.recyclerView, 0);
        // Unlock also goes through a confirmation; after it the file is back at its old path and
        // the list drops it.
        list.actionModeCallback.onActionItemClicked(list.actionMode, new RoboMenuItem(R.id.action_unlock));
        confirm(main);
        assertTrue(sea.exists());
        waitFor(() -> list.adapter.files.isEmpty());
        assertTrue(list.adapter.files.isEmpty());
    }
}
