/*
 * Receives the ads SDK's initialization-complete callback and ignores the reported status, so
 * finishing initialization triggers nothing.
 */
package app.ui.common;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdsInitListener implements OnInitializationCompleteListener {

  @Override
  public void onInitializationComplete(InitializationStatus initStatus) {
  }
}
