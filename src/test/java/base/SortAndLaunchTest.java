/*
 * Checks the sort choice saved in preferences for each numbered slot, and the launch counter
 * behind the rate prompt. Both run on the shared Robolectric application context.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.rate.RateManager;
import app.util2.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sort choices flip on a second click, and the rate prompt counts launches. */
@RunWith(RobolectricTestRunner.class)
public class SortAndLaunchTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sortClicksFlipOrPick() {
        // With nothing stored, slot 5 starts at 106.
        assertEquals(106, AppUtils.getSortOrder(context, 5));
        // Picking the current 106 again flips it to 107, and once more back to 106; picking 110
        // replaces it outright.
        AppUtils.cycleSortOrder(context, 106, 5);
        assertEquals(107, AppUtils.getSortOrder(context, 5));
        AppUtils.cycleSortOrder(context, 106, 5);
        assertEquals(106, AppUtils.getSortOrder(context, 5));
        AppUtils.cycleSortOrder(context, 110, 5);
        assertEquals(110, AppUtils.getSortOrder(context, 5));
        // Slot 6 keeps its own value: 1006 is taken first, then flipped to 1007 when picked again.
        AppUtils.cycleSortOrder(context, 1006, 6);
        assertEquals(1006, AppUtils.getSortOrder(context, 6));
        AppUtils.cycleSortOrder(context, 1006, 6);
        assertEquals(1007, AppUtils.getSortOrder(context, 6));
        // 999 is not kept for slot 4, which reads back as 100.
        AppUtils.cycleSortOrder(context, 999, 4);
        assertEquals(100, AppUtils.getSortOrder(context, 4));
    }

    @Test
    public void launchesAreCountedFromTheFirst() {
        RateManager rate = new RateManager(context);
        // A fresh RateManager allows the prompt before any launch is recorded.
        assertTrue(rate.shouldShowRate());
        rate.recordLaunch();
        rate.recordLaunch();
        assertEquals(2, AppUtils.getRateLaunchTimes(context));
        assertFalse(rate.shouldShowRate());
        // With daysUntilPrompt at 0, the same two launches no longer hold the prompt back.
        rate.daysUntilPrompt = 0;
        assertTrue(rate.shouldShowRate());
    }
}
