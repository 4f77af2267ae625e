/*
 * Opens the remove-ads screen under Robolectric with the store's owned purchases set by the test,
 * then checks the stored key_ip flag and the buy button's visibility.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.acti_rmv_ads;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import d.c.a.a.d_2;
import d.c.a.a.h_2;

/** The store holds no purchase, so the remove-ads screen keeps its offer; an owned premium purchase removes the ads. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    @After
    public void tearDown() {
        // ownedPurchases is static, so it is emptied after each test to keep a purchase from
        // carrying over into the next one.
        d_2.ownedPurchases.clear();
    }

    static acti_rmv_ads open() throws InterruptedException {
        acti_rmv_ads activity = Robolectric.buildActivity(acti_rmv_ads.class).setup().get();
        // settle(300) runs before the activity is returned, so the checks see the screen after it.
        launcher.Host.settle(300);
        return activity;
    }

    @Test
    public void unpaidKeepsTheOffer() throws Exception {
        acti_rmv_ads activity = open();
        // key_ip is read with a default of false, so a missing flag also counts as unpaid.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_ip", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rmv_ad).getVisibility());
    }

    @Test
    public void ownedPremiumRemovesAds() throws Exception {
        // a purchase the store reports as owned, set up by the test alone
        d_2.ownedPurchases.add(new h_2("{\"productId\":\"premiumuser\",\"purchaseState\":0,\"acknowledged\":true}"));
        // Built only after the purchase is added, so the screen's first look at the store already
        // finds it.
        acti_rmv_ads activity = open();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_ip", false));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rmv_ad).getVisibility());
    }
}
