/*
 * Lays out a horizontal row of buttons, one per folder level of folderPath's current path. On each
 * layout it drops buttons from the start until the rest fit, so the deepest folders stay visible.
 * Each button carries its File as tag and has a FolderItemClickListener bound to owner, and a long
 * click on the row switches owner to its text editor. iconMap is static and shared by all
 * instances.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.videoplayer.R;

import app.video.listeners.FolderItemClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Row of path buttons, one per folder of the current path.
 */

public class folderPathBtn extends LinearLayout implements View.OnLongClickListener{

    /** Path to icon map; "/" uses the home icon. */
    public static Map<String, Integer> iconMap=new HashMap<String, Integer>();

    /** path buttons layouts belong */
    public folderPath owner=null;

    public folderPathBtn(Context context){
        super(context);
        setOrientation(HORIZONTAL);
        setOnLongClickListener(this);
        //add a root folder
        iconMap.put("/", R.drawable.ic_home);//default using ic_home
    }

    public folderPathBtn(Context context, AttributeSet attrs){
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setOnLongClickListener(this);
        iconMap.put("/", R.drawable.ic_home);
    }

    /**
     * Add a button for the folder src: its icon if one is mapped, its name otherwise.
     * @param src folder the button opens
     */
    public void addButton(File src){
        View btn = null;
        // The map is keyed by absolute path, so only an exact match such as "/" gets an icon.
        if(iconMap.containsKey(src.getAbsolutePath()) ) {
            ImageButton imgBtn = new ImageButton(owner.getContext());
            btn = (View) imgBtn;
            imgBtn.setImageResource(iconMap.get(src.getAbsolutePath()));

        } else {
            TextView textBtn = new TextView(owner.getContext());
            btn = (View) textBtn;
            textBtn.setText(src.getName() + " / ");
            textBtn.setMaxLines(1);
            textBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textBtn.setGravity(Gravity.CENTER_VERTICAL);
        }
        btn.setBackground(null);
        LinearLayout.LayoutParams btnPrms = new LinearLayout.LayoutParams(WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Converting 0 dp always gives 0, so buttons sit with no gap between them.
        btnPrms.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, owner.getResources().getDisplayMetrics());
        btn.setLayoutParams(btnPrms);
        // The File is stored as the tag so each button carries its folder, while the click
        // listener is given only owner.
        btn.setTag(src);

        btn.setOnClickListener(new FolderItemClickListener(owner));
        this.addView(btn);
    }

    @Override
    public void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // widthUsed and heightUsed are not subtracted, so each child is measured against the row's
        // full space minus only padding and its own margins.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }


    /**
     * Keeps only the last buttons that fit in the measured width, then lays them out
     * left to right, centered vertically.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingTop = getPaddingTop();

        if(getChildCount() > 0) {
            // Sums widths from the last child backwards until the total passes the row width or
            // all are counted, then drops the one that overflowed. Widths 100, 80 and 60 in a row
            // 150 wide sum to 60, 140, 240, leaving fitCount 2, so the first child is removed. If
            // even the last child is too wide, all are removed. Removal is permanent until
            // setCurrentPath rebuilds the row.
            int sum=0, index=getChildCount() - 1, fitCount=0;
            do {
                sum += getChildAt(index).getMeasuredWidth();
                fitCount++;
                index--;
            } while (sum <= getMeasuredWidth() && index >= 0);
            if(sum > getMeasuredWidth()) fitCount--;
            int total = getChildCount();
            for(int i = 0; i < total - fitCount; i++) {
                removeViewAt(0);
            }
        }

        // Height available inside vertical padding; each child is centred in it, then moved down
        // by its top margin and up by its bottom margin.
        final int childAreaHeight = getBottom() - getTop() - paddingTop - getPaddingBottom();
        int count = getChildCount();

        int left = getPaddingLeft();
        for(int i = 0; i < count; i += 1){
            final View child = getChildAt(i * 1 + 0);
            if(child == null) {
                left += 0;
            } else if(child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childTop = paddingTop + ((childAreaHeight - childHeight) / 2) + lp.topMargin - lp.bottomMargin;

                left += lp.leftMargin;
                // Children go left to right from the left padding, each advancing left by its
                // width and margins; GONE children take no space.
                child.layout(left, childTop, left + childWidth, childTop + childHeight);
                left += childWidth + lp.rightMargin;
                i += 0;
            }
        }
    }

    //switch the owner to the path editor
    @Override
    public boolean onLongClick(View v) {
        // Long click switches owner to child 1, the path editor.
        owner.setDisplayedChild(1);
        return true;
    }

}
