package com.mp.videoplayer.cutter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The grip drawn at a selection edge of the audio cutter.
 */
public class MarkerGripView extends AppCompatImageView {

    public interface MarkerListener {
    }

    public MarkerListener listener;

    public MarkerGripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
