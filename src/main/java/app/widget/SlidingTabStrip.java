/*
 * Draws the selection bar and a bottom border under a row of tab child views, and can paint a
 * centred icon on each tab. The owner passes the pager position and scroll offset to
 * onViewPagerPageChanged, which stores them and invalidates the view. onDraw then places the bar
 * by blending the edges of the selected tab with those of the next tab. Icons come from
 * iconProvider on every draw.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.mp.videoplayer.widgets.SlidingTabLayout;

/**
 * The row of tab views inside a SlidingTabLayout. It draws a bottom border, the selection
 * indicator under the selected tab (sliding toward the next one while the pager scrolls), and the
 * icon that iconProvider gives a tab, when it gives one (a resource id above 0).
 */
public class SlidingTabStrip extends LinearLayout {

    /**
     * When null, onDraw returns after the border and draws no icons.
     */
    public SlidingTabLayout.TabIconProvider iconProvider;
    public int selectedPosition;
    public float selectionOffset;
    public final int indicatorThickness;
    public final int borderThickness;
    public final Paint indicatorPaint = new Paint();
    public final Paint borderPaint = new Paint();

    public SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default, so without this call neither the bar nor the
        // border would appear.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Thicknesses are in pixels, truncated: 3dp at density 2.75 gives 8 px, and 1dp gives 2
        // px.
        indicatorThickness = (int) (3 * density);
        borderThickness = (int) (1 * density);
        indicatorPaint.setColor(Color.WHITE);
        // Black at alpha 0x26, a faint line about 15% opaque.
        borderPaint.setColor(0x26000000);
    }

    public void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        // Stores the values and asks for a redraw; onDraw reads them on the next frame.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        if (childCount > 0) {
            // Clamped to the last child, so a position beyond the tab count still draws under the
            // last tab.
            View selectedTitle = getChildAt(Math.min(selectedPosition, childCount - 1));
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Blends only while scrolling toward an existing next tab; at offset 0 or on the last
            // tab the bar keeps the selected tab's edges.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear blend of the two tabs' edges. With selected left 0, next left 200 and
                // offset 0.25: 0.25*200 + 0.75*0 = 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
        // Drawn after the bar, so a border thinner than the bar shows across the full width over
        // the bar's bottom pixels.
        canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
        if (iconProvider == null) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            int resId = iconProvider.getTabIconResId(i);
            if (resId > 0) {
                View tab = getChildAt(i);
                // The drawable is loaded again on every draw, for each tab whose id is above 0.
                Drawable icon = ContextCompat.getDrawable(getContext(), resId);
                // The icon is a square half the tab's smaller side, centred in the tab. A 120x80
                // tab gives size 40, with x at tab left + 40 and y at (height - 40) / 2.
                int size = Math.min(tab.getHeight(), tab.getWidth()) / 2;
                int x = tab.getLeft() + (tab.getWidth() - size) / 2;
                int y = (height - size) / 2;
                icon.setBounds(x, y, x + size, y + size);
                icon.draw(canvas);
            }
        }
    }
}
