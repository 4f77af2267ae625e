package com.mp.videoplayer.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.drag.DragTouchController;

/**
 * A list whose rows can be dragged to a new place. dragController (also the list's touch
 * listener) moves the row while dragEnabled is set, and a drop is reported to dropListener.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public DropListener dropListener;
    public RemoveListener removeListener;
    public DragTouchController dragController;
    public boolean dragEnabled;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
