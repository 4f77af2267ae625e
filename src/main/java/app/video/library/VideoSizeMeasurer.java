/*
 * Computes the size a video view should take from the parent's measure specs, the video's pixel
 * size, its sample aspect ratio, its rotation and a numeric aspect mode. Callers set the public
 * video fields, call measure, then read measuredWidth and measuredHeight. Nothing is returned.
 * Mode 3 skips all fitting, and a video size with a zero side falls back to View.getDefaultSize.
 */
package app.video.library;

import android.view.View;

import java.lang.ref.WeakReference;

public final class VideoSizeMeasurer {
    public int videoWidth;
    public int videoHeight;
    /**
     * Aspect mode, used when both specs are AT_MOST: 0 fits inside the box, 1 fills it and lets
     * one side spill over, and 4 and 5 fit a fixed 16:9 or 4:3 shape. Any other value except 3
     * fits but never exceeds the video's own pixel size.
     */
    public int currentAspectRatio = 0;
    /**
     * Sample aspect ratio as numerator and denominator, applied only when both are positive.
     */
    public int videoSarNum;
    public int videoSarDen;
    public int measuredWidth;
    public int videoRotationDegree;
    public int measuredHeight;

    public VideoSizeMeasurer(View view) {
        new WeakReference(view);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int rotation = this.videoRotationDegree;
        // A rotated video swaps the meaning of the two specs
        if (rotation == 90 || rotation == 270) {
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }
        // Until a branch below replaces them, width and height hold the whole spec values, mode
        // bits included, and that is what mode 3 stores.
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;
        int defaultWidth = View.getDefaultSize(this.videoWidth, widthMeasureSpec);
        int defaultHeight = View.getDefaultSize(this.videoHeight, heightMeasureSpec);
        if (this.currentAspectRatio != 3) {
            if (this.videoWidth > 0 && this.videoHeight > 0) {
                int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
                width = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
                height = View.MeasureSpec.getSize(heightMeasureSpec);
                // Integer.MIN_VALUE has the bit pattern of View.MeasureSpec.AT_MOST, and
                // 1073741824 below is EXACTLY.
                if (widthMode == Integer.MIN_VALUE && heightMode == Integer.MIN_VALUE) {
                    float specAspectRatio = ((float) width) / ((float) height);
                    int aspectRatio = this.currentAspectRatio;
                    float displayAspectRatio;
                    if (aspectRatio == 4) {
                        // The fixed shapes flip to portrait for a rotated video: 0.5625 is 9/16
                        // here and 0.75 is 3/4 below.
                        int degree = this.videoRotationDegree;
                        if (degree == 90 || degree == 270) {
                            displayAspectRatio = 0.5625f;
                        } else {
                            displayAspectRatio = 1.7777778f;
                        }
                    } else if (aspectRatio != 5) {
                        // Example: a 720x576 video with sample ratio 16:15 gives 1.25 * 16 / 15 =
                        // 1.3333.
                        displayAspectRatio = ((float) this.videoWidth) / ((float) this.videoHeight);
                        if (this.videoSarNum > 0) {
                            if (this.videoSarDen > 0) {
                                displayAspectRatio = (displayAspectRatio * ((float) this.videoSarNum)) / ((float) this.videoSarDen);
                            }
                        }
                    } else {
                        int degree = this.videoRotationDegree;
                        if (degree == 90 || degree == 270) {
                            displayAspectRatio = 0.75f;
                        } else {
                            displayAspectRatio = 1.3333334f;
                        }
                    }
                    // True when the video is relatively wider than the box, so width is the
                    // limiting side.
                    boolean shouldBeWider = displayAspectRatio > specAspectRatio;
                    if (aspectRatio != 0) {
                        if (aspectRatio == 1) {
                            // Fill scales up the side that would leave a gap. For a 1080x1920 box
                            // and a 1920x1080 video, width becomes 1920 * 1.7778 = 3413.
                            if (shouldBeWider) {
                                width = (int) (((float) height) * displayAspectRatio);
                            } else {
                                height = (int) (((float) width) / displayAspectRatio);
                            }
                            this.measuredWidth = width;
                            this.measuredHeight = height;
                            return;
                        }
                        // Other modes fit like mode 0, but first clamp the limiting side to the
                        // video's own size, so a small video is not enlarged.
                        if (aspectRatio != 4 && aspectRatio != 5) {
                            if (shouldBeWider) {
                                width = Math.min(this.videoWidth, width);
                                height = (int) (((float) width) / displayAspectRatio);
                            } else {
                                height = Math.min(this.videoHeight, height);
                                width = (int) (((float) height) * displayAspectRatio);
                            }
                            this.measuredWidth = width;
                            this.measuredHeight = height;
                            return;
                        }
                    }
                    // Example at mode 0: a 1080x1920 box and a 1920x1080 video give 1.7778 >
                    // 0.5625, so height becomes 1080 / 1.7778 = 607.
                    if (shouldBeWider) {
                        height = (int) (((float) width) / displayAspectRatio);
                    } else {
                        width = (int) (((float) height) * displayAspectRatio);
                    }
                } else if (widthMode == 1073741824 && heightMode == 1073741824) {
                    int sourceWidth = this.videoWidth;
                    int sourceHeight = this.videoHeight;
                    // Both specs exact: shrink the side that is too long for the video's shape,
                    // compared by cross-multiplying. Example: for a 1000x1000 box and a 1920x1080
                    // video, 1920000 > 1080000, so height becomes 1080 * 1000 / 1920 = 562.
                    if (sourceWidth * height < width * sourceHeight) {
                        width = (sourceWidth * height) / sourceHeight;
                    } else if (sourceWidth * height > width * sourceHeight) {
                        height = (sourceHeight * width) / sourceWidth;
                    }
                } else if (widthMode == 1073741824) {
                    int scaledHeight = (this.videoHeight * width) / this.videoWidth;
                    // The scaled height is kept unless it exceeds an AT_MOST bound, in which case
                    // the bound stays.
                    if (heightMode != Integer.MIN_VALUE || scaledHeight <= height) {
                        height = scaledHeight;
                    }
                } else if (heightMode == 1073741824) {
                    int scaledWidth = (this.videoWidth * height) / this.videoHeight;
                    if (widthMode != Integer.MIN_VALUE || scaledWidth <= width) {
                        width = scaledWidth;
                    }
                } else {
                    int sourceWidth = this.videoWidth;
                    int sourceHeight = this.videoHeight;
                    int scaledWidth;
                    // Neither side exact: start from the video's own size and shrink it in
                    // proportion to any AT_MOST bound it exceeds, height first and then width.
                    if (heightMode == Integer.MIN_VALUE && sourceHeight > height) {
                        scaledWidth = (height * sourceWidth) / sourceHeight;
                    } else {
                        scaledWidth = sourceWidth;
                        height = sourceHeight;
                    }
                    if (widthMode == Integer.MIN_VALUE && scaledWidth > width) {
                        height = (sourceHeight * width) / sourceWidth;
                    } else {
                        width = scaledWidth;
                    }
                }
            } else {
                width = defaultWidth;
                height = defaultHeight;
            }
        }
        this.measuredWidth = width;
        this.measuredHeight = height;
    }
}
