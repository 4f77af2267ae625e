/*
 * Robolectric checks of AdsManager.loadNativeAd on a bare activity whose only view is the ad slot.
 * The main looper is drained after each step so posted work runs, and then the slot's children and
 * their visibility are checked.
 */
package ads;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.mp.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.ui.common.AdsManager;

/** With no ad to be had, a failed native ad falls back to a banner that stays hidden; a paid app asks for none. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    LinearLayout adSlot(AppCompatActivity activity) {
        LinearLayout slot = new LinearLayout(activity);
        // The slot carries the id the manager fills and becomes the whole content view, so the
        // manager can find it.
        slot.setId(R.id.linearlayout_ad);
        activity.setContentView(slot);
        return slot;
    }

    @Test
    public void failedNativeAdFallsBackToHiddenBanner() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout slot = adSlot(activity);
        new AdsManager(activity).loadNativeAd(true, true, false, null);
        ShadowLooper.idleMainLooper();
        // Exactly one child after the first drain, cast to AdView, shows the banner fallback took
        // the slot.
        assertEquals(1, slot.getChildCount());
        AdView banner = (AdView) slot.getChildAt(0);
        ShadowLooper.idleMainLooper();
        // The second drain lets the banner's own request finish; with nothing to show, the banner
        // is left GONE.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void removedAdsLoadNothing() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commit writes the flag at once, before the manager reads it; with it set, no view is
        // added at all.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("key_ip", true).commit();
        LinearLayout slot = adSlot(activity);
        new AdsManager(activity).loadNativeAd(true, true, false, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, slot.getChildCount());
    }
}
