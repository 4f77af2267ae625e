package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's main looper and popup menus, as the launcher and the tests drive them. */
public class Host {
    /** Runs the main looper, its clock going on, until done holds or ms have passed; gives whether done holds. */
    public static boolean settle(BooleanSupplier done, long ms) throws InterruptedException {
        // Counted in steps: under Robolectric the system clock is the looper's, which others move too.
        for (long waited = 0; waited < ms && !done.getAsBoolean(); waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Lets ms of the main looper's time pass. */
    public static void settle(long ms) throws InterruptedException {
        settle(() -> false, ms);
    }

    /** Runs the main looper until done holds (background work posts its results to it); fails after a minute. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        if (!settle(done, 60000)) throw new AssertionError("timed out");
    }

    /** Clicks the item of the popup menu that the last tap opened. */
    public static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
