/*
 * Makes a banner visible once its ad has loaded. If the owning activity is already destroyed by
 * then, the manager's current bannerAd is destroyed first.
 */
package app.ui.common;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class BannerAdListener extends AdListener {

  public final AdsManager adsManager;
  public final AdView adView;

  public BannerAdListener(AdsManager adsManager, AdView adView) {
    this.adsManager = adsManager;
    this.adView = adView;
  }

  @Override
  public void onAdLoaded() {
    try {
      // This destroys adsManager.bannerAd, which is not necessarily adView if populateBannerAdView
      // has run again.
      if (adsManager.activity.isDestroyed()) {
        adsManager.bannerAd.destroy();
      }
      if (adView != null) {
        adView.setVisibility(View.VISIBLE);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
