/*
 * Loads and shows interstitial, native and banner ads for the one activity held in the activity
 * field. Every load or show path first returns early when that activity is null or when
 * shouldShowAds is false. Interstitials also stop once the app-wide INTERSTITIAL_SHOWN flag is
 * set. loadInterstitialAd must complete before showInterstitialAd can display anything, because
 * the show path only uses an ad the load callback stored. Native ads and the fallback banner share
 * the container R.id.linearlayout_ad, and each replaces whatever that container held before.
 */
package app.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import base.app.config.AppConfig;
import app.util.AppUtils;

public class AdsManager {

    // Implemented by VideoPlayActivity's callback, which is notified once a native ad is shown.
    public interface NativeAdListener {
        /**
         * The default body does nothing, so implementers need not override it; it is called only
         * after the native ad view has been added to the container.
         */
        default void onNativeAdShown() {
        }
    }

    /**
     * Set by the constructor and used by every ad call; when it is null each method returns
     * without loading or showing.
     */
    public Activity activity;
    /**
     * Holds an interstitial between a finished load and a later showInterstitialAd, and is cleared
     * once that ad is displayed.
     */
    public InterstitialAd interstitialAd;
    /**
     * The current banner view; populateBannerAdView destroys it before creating a replacement.
     */
    public AdView bannerAd;
    /**
     * The native ad on screen; a newer load destroys it first, so only the latest native ad is
     * kept alive.
     */
    public NativeAd nativeAd;

    public void loadInterstitialAd() {
        try {
            if (activity == null) {
                return;
            }
            // INTERSTITIAL_SHOWN is set by showInterstitialAd, so once one interstitial has been
            // shown no further interstitial is even requested.
            if (MyApplication.AppState.INTERSTITIAL_SHOWN || !shouldShowAds(activity)) {
                return;
            }
            AdRequest adRequest = new AdRequest.Builder().build();

            int value = AppConfig.configValue;
            InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        try {
                            if (activity.isDestroyed()) {
                                // A late ad for a destroyed activity is dropped, so it is not
                                // kept after the screen is gone.
                                AdsManager.this.interstitialAd = null;
                                return;
                            }
                            // The ad is only stored here; it stays hidden until showInterstitialAd
                            // is called.
                            AdsManager.this.interstitialAd = interstitialAd;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loadAdError.getMessage();
                        // Inside this callback the name refers to the manager's field, so a failed
                        // load leaves showInterstitialAd with nothing to show.
                        interstitialAd = null;
                    }
                });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showInterstitialAd() {
        try {
            if (activity == null) {
                return;
            }
            if (MyApplication.AppState.INTERSTITIAL_SHOWN || !shouldShowAds(activity)) {
                return;
            }
            // If no load has finished yet, nothing is shown and the shared flag stays unset, so a
            // later call can still show an ad.
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Dropping the reference once the ad is on screen keeps the same ad object
                        // from being shown a second time.
                        interstitialAd = null;
                    }
                });
                interstitialAd.show(activity);
                // The flag is set as soon as show is requested, not in a callback, so later load
                // and show calls return early even if displaying fails.
                MyApplication.AppState.INTERSTITIAL_SHOWN = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * ad_big_unified2 picks the layout: true uses ad_big_unified with a media view, false uses
     * ad_row_big_unified without one. b2 enables the banner fallback when loading fails, and b3 is
     * passed on to populateBannerAdView.
     */
    public void loadNativeAd(final boolean ad_big_unified2, final boolean b2,
        final boolean b3, final NativeAdListener nativeAdListener) {
        if (activity == null) {
            return;
        }
        try {
            // The container must be in the activity's current layout; without it no ad is
            // requested at all.
            final LinearLayout linearLayout = activity.findViewById(R.id.linearlayout_ad);
            if (linearLayout == null) {
                return;
            }
            if (!shouldShowAds(activity)) {
                return;
            }
            int n = AppConfig.configValue;

            AdLoader.Builder builder =
                new AdLoader.Builder(activity, "YOUR_NATIVE_AD_UNIT_ID")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd loadedNativeAd) {
                        try {
                            // The load can finish after the screen is gone; destroying the ad at
                            // once keeps it from being held by a dead activity.
                            if (activity.isDestroyed()) {
                                loadedNativeAd.destroy();
                                return;
                            }
                            // The previous native ad is destroyed before it is overwritten,
                            // because its view is about to be removed from the container.
                            if (nativeAd != null) {
                                nativeAd.destroy();
                            }

                            nativeAd = loadedNativeAd;
                            NativeAdView padding = null;
                            if (ad_big_unified2) {
                                padding = (NativeAdView) activity.getLayoutInflater()
                                    .inflate(R.layout.ad_big_unified, null);
                                populateNativeAdView(AdsManager.this, loadedNativeAd, padding);
                            } else {
                                padding = (NativeAdView) activity.getLayoutInflater()
                                    .inflate(R.layout.ad_row_big_unified, null);
                                populateRowNativeAdView(AdsManager.this, loadedNativeAd, padding);
                            }

                            // Clearing first means the container holds only this ad, replacing an
                            // earlier native ad or a fallback banner.
                            linearLayout.removeAllViews();
                            linearLayout.addView(padding);
                            if (nativeAdListener != null) {
                                nativeAdListener.onNativeAdShown();
                            }
                        } catch (Exception exception2) {
                            exception2.printStackTrace();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // The banner fallback runs only if the caller enabled it with b2 and the
                        // activity is not already finishing.
                        if (b2 && !activity.isFinishing()) {
                            populateBannerAdView(b3);
                        }
                    }
                });
            // The AdChoices marker is placed in the ad view's top-left corner.
            AdLoader build = builder.withNativeAdOptions(new NativeAdOptions.Builder()
          .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT).build())
            .build();
            build.loadAd(new AdRequest.Builder().build());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns false only when the boolean preference "key_ip" is true; because the default is
     * false, ads are shown if that preference was never written.
     */
    public static boolean shouldShowAds(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return !defaultSharedPreferences.getBoolean("key_ip", false);
    }

    /**
     * Reached only from a failed native load; when b is true and AppUtils reports landscape
     * enabled, it uses SMART_BANNER, otherwise the standard BANNER size.
     */
    private void populateBannerAdView(boolean b) {
        try {
            if (activity == null) {
                return;
            }
            // The old banner is destroyed before the preference check, so it is released even when
            // ads are now turned off.
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            // This is the same test as shouldShowAds, written out inline.
            if (PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("key_ip", false)) {
                return;
            }
            bannerAd = new AdView(activity);
            if (b && AppUtils.isLandscapeEnabled(activity)) {
                bannerAd.setAdSize(AdSize.SMART_BANNER);
            } else {
                bannerAd.setAdSize(AdSize.BANNER);
            }
            int n = AppConfig.configValue;
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            LinearLayout linearLayout = activity.findViewById(R.id.linearlayout_ad);
            if (linearLayout == null) {
                return;
            }
            // The banner takes the place of anything already in the shared native ad container.
            linearLayout.removeAllViews();
            linearLayout.addView(bannerAd);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
            // The view stays hidden while it loads, and BannerAdListener makes it visible only
            // once an ad has arrived, so an empty slot is never shown.
            bannerAd.setVisibility(View.GONE);
            bannerAd.setAdListener(new BannerAdListener(AdsManager.this, bannerAd));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Binds the headline, body, call-to-action and icon assets onto the row layout, which has no
     * media view. The casts require TextView, Button and ImageView in the layout; a mismatch
     * throws, and the exception is caught and printed.
     */
    public static void populateRowNativeAdView(AdsManager adsManager, NativeAd nativeAd, NativeAdView padding2) {
        try {
            padding2.setHeadlineView(padding2.findViewById(R.id.ad_headline));
            padding2.setBodyView(padding2.findViewById(R.id.ad_body));
            padding2.setCallToActionView(padding2.findViewById(R.id.ad_call_to_action));
            padding2.setIconView(padding2.findViewById(R.id.ad_icon));
            ((TextView) padding2.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) padding2.getBodyView()).setText(nativeAd.getBody());
            ((Button) padding2.getCallToActionView()).setText(nativeAd.getCallToAction());
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                // 4 is View.INVISIBLE, so a missing icon keeps its space in the row; 0 below is
                // View.VISIBLE.
                padding2.getIconView().setVisibility(4);
            } else {
                ((ImageView) padding2.getIconView()).setImageDrawable(icon.getDrawable());
                padding2.getIconView().setVisibility(0);
            }
            // setNativeAd is called last, after every asset view is registered and filled, so the
            // ad is bound to the views set above.
            padding2.setNativeAd(nativeAd);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same binding as populateRowNativeAdView, plus the MediaView with id R.id.ad_media that the
     * big layout provides.
     */
    public static void populateNativeAdView(AdsManager adsManager, NativeAd nativeAd, NativeAdView padding) {
        try {
            padding.setMediaView((MediaView) padding.findViewById(R.id.ad_media));
            padding.setHeadlineView(padding.findViewById(R.id.ad_headline));
            padding.setBodyView(padding.findViewById(R.id.ad_body));
            padding.setCallToActionView(padding.findViewById(R.id.ad_call_to_action));
            padding.setIconView(padding.findViewById(R.id.ad_icon));
            ((TextView) padding.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) padding.getBodyView()).setText(nativeAd.getBody());
            ((Button) padding.getCallToActionView()).setText(nativeAd.getCallToAction());
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                padding.getIconView().setVisibility(4);
            } else {
                ((ImageView) padding.getIconView()).setImageDrawable(icon.getDrawable());
                padding.getIconView().setVisibility(0);
            }
            padding.setNativeAd(nativeAd);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public AdsManager(Activity activity) {
        this.activity = activity;
    }
}
