// Stand-in for the preview seek bar library (com.github.rubensousa:previewseekbar, not served): a SeekBar that hands its
// changes on to the preview listeners in list b.
package com.github.rubensousa.previewseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import d.d.a.a.a.f_2;

import java.util.ArrayList;
import java.util.List;

public class PreviewSeekBar extends SeekBar implements f_2 {
    public final List<f_2.a_2> b = new ArrayList<>();

    public PreviewSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                for (f_2.a_2 l : b) l.a(PreviewSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                for (f_2.a_2 l : b) l.b(PreviewSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (f_2.a_2 l : b) l.c(PreviewSeekBar.this);
            }
        });
    }
}
