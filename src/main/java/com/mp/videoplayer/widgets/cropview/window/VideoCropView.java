/*
 * Frame that inflates a layout holding the CropView, sizes itself to the video's aspect ratio and
 * hands that size to the CropView as its crop bounds. setAspectRatio and setFixedAspect push
 * settings into the CropView and re-run its layout once it has been laid out. onSizeChanged reads
 * videoWidth, videoHeight and rotation, so they need to be set before a size change.
 */
package com.mp.videoplayer.widgets.cropview.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mp.videoplayer.R;

public class VideoCropView extends FrameLayout {
    public CropView cropView;
    public int videoWidth;
    public int videoHeight;
    public int rotation;
    public int cropMode = 1;
    /**
     * Field initializers run before the constructor body, so with these defaults its checks pass.
     */
    public int aspectWidth = 1, aspectHeight = 1;

    public VideoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout must contain a CropView with id cropView; the cast throws otherwise.
        cropView = (CropView) LayoutInflater.from(context).inflate(R.layout.lin_view_crop, this, true)
                .findViewById(R.id.cropView);
        if (cropMode < 0 || cropMode > 2) {
            throw new IllegalArgumentException("value must be set between 0 and 2.");
        }
        cropView.gridMode = cropMode;
        cropView.fixedAspect = false;
        if (aspectWidth <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        cropView.ratioWidth = aspectWidth;
        // Width is applied against the current ratioHeight first, then aspectRatio is recomputed
        // from both values; with the defaults it ends at 1.0.
        cropView.aspectRatio = (float) aspectWidth / cropView.ratioHeight;
        if (aspectHeight <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        cropView.ratioHeight = aspectHeight;
        cropView.aspectRatio = (float) aspectWidth / aspectHeight;
    }

    public void setAspectRatio(final int width, final int height) {
        // Fields are stored before validation, so a rejected value still remains in aspectWidth or
        // aspectHeight.
        aspectWidth = width;
        aspectHeight = height;
        if (aspectWidth <= 0) {
            throw new IllegalArgumentException("not possible set aspect ratio to 0");
        }
        // Width is applied and the window re-laid out before the height is checked: going from 1:1
        // to 16:9 passes through aspectRatio 16 before ending at 16 / 9 ≈ 1.78.
        cropView.ratioWidth = aspectWidth;
        cropView.aspectRatio = (float) aspectWidth / cropView.ratioHeight;
        if (cropView.laidOut) {
            cropView.layoutCrop(cropView.cropRect);
            cropView.invalidate();
        }
        if (aspectHeight <= 0) {
            throw new IllegalArgumentException("not possible set aspect ratio to 0");
        }
        cropView.ratioHeight = aspectHeight;
        cropView.aspectRatio = (float) cropView.ratioWidth / aspectHeight;
        if (cropView.laidOut) {
            cropView.layoutCrop(cropView.cropRect);
            cropView.invalidate();
        }
    }

    public void setFixedAspect(boolean fixed) {
        cropView.fixedAspect = fixed;
        // Before the first layout only the flag is stored, and onSizeChanged lays the window out
        // later.
        if (cropView.laidOut) {
            cropView.layoutCrop(cropView.cropRect);
            cropView.invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Rotated video swaps the roles of width and height: a 1920x1080 video at 90 degrees in an
        // 800 px tall frame gets 1080 / 1920 * 800 = 450 x 800.
        if (rotation == 90 || rotation == 270) {
            if (videoWidth >= videoHeight) {
                lp.width = (int) (1f * videoHeight / videoWidth * h);
                lp.height = h;
            } else {
                lp.width = w;
                lp.height = (int) (1f * videoWidth / videoHeight * w);
            }
        } else {
            if (videoWidth >= videoHeight) {
                lp.width = w;
                lp.height = (int) (1f * videoHeight / videoWidth * w);
                // Landscape video is fitted to the width, falling back to the height when too
                // tall: in 1000x400, a 1920x1080 video gives height 562 > 400, so the size becomes
                // 711 x 400.
                if (lp.height > h) {
                    lp.width = (int) (1f * videoWidth / videoHeight * h);
                    lp.height = h;
                }
            } else {
                lp.width = (int) (1f * videoWidth / videoHeight * h);
                lp.height = h;
            }
        }
        setLayoutParams(lp);
        // The fitted size becomes the CropView's bounds and resets its window; laidOut is then
        // true, so the branch below always runs and invalidate schedules the redraw.
        Rect bitmapRect = new Rect(0, 0, lp.width, lp.height);
        cropView.cropRect = bitmapRect;
        cropView.layoutCrop(bitmapRect);
        if (cropView.laidOut) {
            cropView.layoutCrop(cropView.cropRect);
            cropView.invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only shows or hides the crop overlay; super is not called, so neither this frame's nor
        // the CropView's enabled flag changes.
        cropView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
}
