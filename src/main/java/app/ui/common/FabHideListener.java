/*
 * When the floating action button finishes hiding, sets it to INVISIBLE so it keeps its space in
 * the layout; the constructor stores nothing.
 */
package app.ui.common;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mp.videoplayer.extras.ScrollAwareFABBehavior;

public class FabHideListener extends FloatingActionButton.OnVisibilityChangedListener {

  public FabHideListener(ScrollAwareFABBehavior behavior) {
  }

  @Override
  public void onHidden(FloatingActionButton button) {
    super.onHidden(button);
    button.setVisibility(View.INVISIBLE);
  }
}
