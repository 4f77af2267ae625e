/*
 * Keeps a horizontal row of tab views in step with a ViewPager. PageChangeListener forwards each
 * scroll fraction to the tab strip and scrolls the row so the current tab stays in view.
 * TabClickListener turns a tab tap into a page change, and onAttachedToWindow restores the current
 * page's position. The owner sets viewPager and registers both listeners; each tab is a child of
 * tabStrip, and its child index is its page index.
 */
package com.mp.videoplayer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

import app.widget.SlidingTabStrip;

/**
 * A scrollable row of tabs, one per page of viewPager, with an indicator under the selected one
 * that follows the pager while it scrolls. The owner fills tabStrip with the tab views.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabIconProvider {
        int getTabIconResId(int pos);
    }

    public int tabViewLayoutId;
    public int tabViewTextViewId;
    public boolean tabTextAllCaps = true;
    public final SparseArray<String> contentDescriptions = new SparseArray<>();
    public ViewPager viewPager;
    public final SlidingTabStrip tabStrip;
    /**
     * Left margin of 24 dp in pixels, kept before every tab but the first; at density 2 it is 48
     * px.
     */
    public final int titleOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        // The strip is this scroll view's only child, so the tabs' left edges are scroll
        // positions.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = tabStrip.getChildCount();
        if (tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab with no drag offset scrolls flush to 0. For example, tab 2 at
            // left 300 with offset 0 and titleOffset 48 scrolls to 252, leaving part of the tab
            // before it visible.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Offset grows with the drag: half way to the next page on a 200 px tab adds 100 px,
            // so the row slides smoothly between tabs.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While a scroll is under way, onPageScrolled already moves the indicator; a selection
            // made with the pager idle has to move it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Marks exactly one tab as selected, so state-based tab drawables follow the page.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tapped view's index among the tabs; a view not in the strip changes
            // nothing. viewPager must be set before any tab is tapped.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
