/*
 * Draws a draggable crop window over an area given by cropRect, with the window's four edge
 * coordinates kept in the Edge enum constants, so every instance shares them. layoutCrop places
 * the initial window, either with 10% margins or at a fixed aspect ratio centered in the view.
 * onDraw darkens everything outside the window, optionally draws a thirds grid, then the border
 * and L-shaped corner handles. onTouchEvent picks a Handle on ACTION_DOWN, records the
 * finger-to-anchor offset, and on ACTION_MOVE passes the corrected point to that handle's mover,
 * which updates the Edge values. cropRect must be non-null before the first size change or draw.
 */
package com.mp.videoplayer.widgets.cropview.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.util2.AppUtils;
import app.video.core.widgets.crop.window.edge.Edge;
import app.video.core.widgets.crop.window.handle.Handle;

public class CropView extends View {
    
    private static final float CORNER_BRIGHTNESS = 3.0f;
    private static final float CORNER_WIDTH = 5.0f;
    /**
     * Corner geometry in dp: CORNER_INSET = 2.5 - 1.5 = 1 and CORNER_SPAN = 2.5 + 1 = 3.5; the
     * constructor converts both to pixels.
     */
    public static final float CORNER_INSET = CORNER_WIDTH / 2f - CORNER_BRIGHTNESS / 2f;
    public static final float CORNER_SPAN = CORNER_WIDTH / 2f + CORNER_INSET;
    public Paint cropPaint;
    public Paint gridPaint;
    public Paint overlayPaint;
    public Paint handlePaint;
    /**
     * Hit distance in pixels around corners and edges when picking a handle; 24 dp.
     */
    public float touchRadius;
    /**
     * Distance from the finger to the grabbed handle's anchor, captured on ACTION_DOWN and added
     * to every move point.
     */
    public Pair<Float, Float> touchOffset;
    /**
     * 6 dp in pixels, passed with cropRect to the handle movers on every move.
     */
    public float edgeMargin;
    /**
     * Handle being dragged, or null when none; non-null also switches the grid on in gridMode 1.
     */
    public Handle cropHandler;
    /**
     * Area the overlay covers and that layoutCrop and the movers receive; onDraw and layoutCrop
     * dereference it without a null check.
     */
    public Rect cropRect;
    public float cornerSpanPx, cornerInsetPx, cornerLengthPx;
    public boolean fixedAspect = false;
    /**
     * Set by the first layoutCrop; VideoCropView re-runs layoutCrop on setting changes only once
     * this is true.
     */
    public boolean laidOut = false;
    public int ratioWidth = 1;
    public int ratioHeight = 1;
    /**
     * Computed once from the ratio fields at construction, giving 1.0; changing ratioWidth or
     * ratioHeight later does not update it, so callers assign aspectRatio themselves.
     */
    public float aspectRatio = (float) ratioWidth / ratioHeight;
    /**
     * 2 draws the grid always, 1 only while a handle is held, any other value never; in each case
     * only when isBigEnough holds.
     */
    public int gridMode;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.getResources().getDisplayMetrics());
        edgeMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, dm);
        float cropStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources().getDisplayMetrics());
        // crop border
        Paint p = new Paint();
        p.setColor(Color.parseColor("#AAFFEB3B"));
        p.setStrokeWidth(cropStrokeWidth);
        p.setStyle(Paint.Style.STROKE);
        cropPaint = p;
        // grid
        p = new Paint();
        p.setColor(Color.parseColor("#AAFFFFFF"));
        p.setStrokeWidth(1.0f);
        gridPaint = p;
        // overlay paint
        p = new Paint();
        p.setColor(Color.parseColor("#dd000000"));
        overlayPaint = p;
        // handle paints
        float handleStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());
        p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(handleStrokeWidth);
        p.setStyle(Paint.Style.STROKE);
        handlePaint = p;
        // corner
        cornerInsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_INSET, dm);
        cornerSpanPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_SPAN, dm);
        cornerLengthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, dm);
        gridMode = 1;
    }

    /**
     * @return true if the crop box is at least 100 px wide and 100 px high
     */
    public static boolean isBigEnough() {
        // Reads the shared Edge values, so it needs no instance; it gates the grid and changes
        // which handle wins for touches inside a small window.
        return Math.abs(Edge.LEFT.value - Edge.RIGHT.value) >= 100 &&
                Math.abs(Edge.TOP.value - Edge.BOTTOM.value) >= 100;
    }

    public final void drawGrid(Canvas canvas) {
        float left = Edge.LEFT.value;
        float top = Edge.TOP.value;
        float right = Edge.RIGHT.value;
        float bottom = Edge.BOTTOM.value;
        float step;
        // Lines at one and two thirds: left 0 and right 300 give step 100 and vertical lines at x
        // = 100 and x = 200.
        step = (right - left) / 3.0f;
        canvas.drawLine(left + step, top, left + step, bottom, gridPaint);
        canvas.drawLine(right - step, top, right - step, bottom, gridPaint);
        step = (bottom - top) / 3.0f;
        canvas.drawLine(left, top + step, right, top + step, gridPaint);
        canvas.drawLine(left, bottom - step, right, bottom - step, gridPaint);
    }

    public final void layoutCrop(Rect bitmapRect) {
        float left;
        float top;
        float right;
        float bottom;

        // Only records that a layout has happened; the rest of the method runs on every call.
        if (!laidOut) {
            laidOut = true;
        }

        if (fixedAspect) {
            // Area wider than the target ratio: the window takes the full height and a width of
            // height * aspectRatio, so a 1920x1080 area with ratio 1 gives a 1080 px wide window.
            if ((float) bitmapRect.width() / bitmapRect.height() > aspectRatio) {
                top = bitmapRect.top;
                bottom = bitmapRect.bottom;

                // get how much horizontal space we have. width can dictate at most
                // height * aspect ratio
                float width = Math.max(40.0F, (bottom - top) * aspectRatio);
                // When the width is clamped to the 40 px minimum, aspectRatio is rewritten to 40 /
                // height, and that value stays for later ratio-locked moves.
                if (width == 40.0F) {
                    aspectRatio = 40.0F / (bottom - top);
                }
                float halfWidth = width / 2;

                // Centered on the view's own horizontal center, not on the center of bitmapRect.
                float cx = getWidth() / 2.0F;
                left = cx - halfWidth;
                right = cx + halfWidth;
            } else {
                // Area no wider than the ratio: full width, height = width / aspectRatio with a 40
                // px minimum, centered vertically on the view.
                left = bitmapRect.left;
                right = bitmapRect.right;

                // get how much vertical space we have. height can dictate at most
                // width / aspect ratio
                float height = Math.max(40.0F, (right - left) / aspectRatio);
                if (height == 40.0F) {
                    aspectRatio = (right - left) / 40.0F;
                }
                float halfHeight = height / 2;

                float cy = getHeight() / 2.0F;
                top = cy - halfHeight;
                bottom = cy + halfHeight;
            }
        } else {
            // use 10% margins
            float w = bitmapRect.width(), h = bitmapRect.height();
            float hMargin = w * 0.1f, vMargin = h * 0.1f;
            left = bitmapRect.left + hMargin;
            top = bitmapRect.top + vMargin;
            right = bitmapRect.right - hMargin;
            bottom = bitmapRect.bottom - vMargin;
        }
        // Results go into the shared Edge values, which onDraw, onTouchEvent and the movers read.
        Edge.LEFT.value = left;
        Edge.TOP.value = top;
        Edge.RIGHT.value = right;
        Edge.BOTTOM.value = bottom;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect cr = cropRect;
        float left = Edge.LEFT.value;
        float top = Edge.TOP.value;
        float right = Edge.RIGHT.value;
        float bottom = Edge.BOTTOM.value;
        // top, bottom, left, right
        canvas.drawRect(cr.left, cr.top, cr.right, top, overlayPaint);
        canvas.drawRect(cr.left, bottom, cr.right, cr.bottom, overlayPaint);
        canvas.drawRect(cr.left, top, left, bottom, overlayPaint);
        canvas.drawRect(right, top, cr.right, bottom, overlayPaint);
        // draw grid?
        if (isBigEnough()) {
            if (gridMode == 2) {
                drawGrid(canvas);
            } else if (gridMode == 1 && cropHandler != null) {
                drawGrid(canvas);
            }
        }
        // crop border
        canvas.drawRect(Edge.LEFT.value, Edge.TOP.value, Edge.RIGHT.value, Edge.BOTTOM.value, cropPaint);
        // draw handles
        left = Edge.LEFT.value;
        // Each corner gets two strokes forming an L: a vertical one shifted outward by
        // cornerInsetPx, running from cornerSpanPx outside the window to cornerLengthPx inside,
        // and a horizontal one shifted outward by the inset, running cornerLengthPx inward along
        // the edge.
        top = Edge.TOP.value;
        right = Edge.RIGHT.value;
        bottom = Edge.BOTTOM.value;
        // tl
        canvas.drawLine(left - cornerInsetPx, top - cornerSpanPx,
                left - cornerInsetPx, top + cornerLengthPx, handlePaint);
        canvas.drawLine(left, top - cornerInsetPx, left + cornerLengthPx,
                top - cornerInsetPx, handlePaint);
        // tr
        canvas.drawLine(right + cornerInsetPx, top - cornerSpanPx,
                right + cornerInsetPx, top + cornerLengthPx, handlePaint);
        canvas.drawLine(right, top - cornerInsetPx, right - cornerLengthPx,
                top - cornerInsetPx, handlePaint);
        // bl
        canvas.drawLine(left - cornerInsetPx, bottom + cornerSpanPx,
                left - cornerInsetPx, bottom - cornerLengthPx, handlePaint);
        canvas.drawLine(left, bottom + cornerInsetPx, left + cornerLengthPx,
                bottom + cornerInsetPx, handlePaint);
        // br
        canvas.drawLine(right + cornerInsetPx, bottom + cornerSpanPx,
                right + cornerInsetPx, bottom - cornerLengthPx, handlePaint);
        canvas.drawLine(right, bottom + cornerInsetPx, right - cornerLengthPx,
                bottom + cornerInsetPx, handlePaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the window from cropRect on every size change, replacing any position the user
        // dragged to.
        layoutCrop(cropRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view reports every event as unhandled.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                float left = Edge.LEFT.value;
                float top = Edge.TOP.value;
                float right = Edge.RIGHT.value;
                float bottom = Edge.BOTTOM.value;
                // Corners are tested first; inside a window under 100 px the center beats the edge
                // strips, so a small window can still be dragged, while in a larger one the edges
                // win and the center is the last match.
                if (AppUtils.isNearPoint(x, y, left, top, touchRadius)) {
                    cropHandler = Handle.TOP_LEFT;
                } else if (AppUtils.isNearPoint(x, y, right, top, touchRadius)) {
                    cropHandler = Handle.TOP_RIGHT;
                } else if (AppUtils.isNearPoint(x, y, left, bottom, touchRadius)) {
                    cropHandler = Handle.BOTTOM_LEFT;
                } else if (AppUtils.isNearPoint(x, y, right, bottom, touchRadius)) {
                    cropHandler = Handle.BOTTOM_RIGHT;
                } else if (AppUtils.isWithinBounds(x, y, left, top, right, bottom) && !isBigEnough()) {
                    cropHandler = Handle.CENTER;
                } else if (AppUtils.isInHorizontalSlider(x, y, left, right, top, touchRadius)) {
                    cropHandler = Handle.TOP;
                } else if (AppUtils.isInHorizontalSlider(x, y, left, right, bottom, touchRadius)) {
                    cropHandler = Handle.BOTTOM;
                } else if (AppUtils.isInVerticalSlider(x, y, left, top, bottom, touchRadius)) {
                    cropHandler = Handle.LEFT;
                } else if (AppUtils.isInVerticalSlider(x, y, right, top, bottom, touchRadius)) {
                    cropHandler = Handle.RIGHT;
                } else if (AppUtils.isWithinBounds(x, y, left, top, right, bottom) && isBigEnough()) {
                    cropHandler = Handle.CENTER;
                } else {
                    // Touches away from the window clear the handle but are still reported as
                    // handled below.
                    cropHandler = null;
                }
                // set the touch offset for the current handle
                if (cropHandler != null) {
                    // Example: TOP_LEFT at (100, 100) touched at (110, 95) gives offset (-10, 5);
                    // a later move to (150, 140) hands the mover (140, 145).
                    left = Edge.LEFT.value;
                    top = Edge.TOP.value;
                    right = Edge.RIGHT.value;
                    bottom = Edge.BOTTOM.value;
                    float offsetX = 0f;
                    float offsetY = 0f;
                    x = event.getX();
                    y = event.getY();

                    // Edge handles record only their own axis; CENTER measures from the window's
                    // midpoint.
                    switch (cropHandler) {
                        case TOP_LEFT:
                            offsetX = left - x;
                            offsetY = top - y;
                            break;
                        case TOP_RIGHT:
                            offsetX = right - x;
                            offsetY = top - y;
                            break;
                        case BOTTOM_LEFT:
                            offsetX = left - x;
                            offsetY = bottom - y;
                            break;
                        case BOTTOM_RIGHT:
                            offsetX = right - x;
                            offsetY = bottom - y;
                            break;
                        case LEFT:
                            offsetX = left - x;
                            break;
                        case TOP:
                            offsetY = top - y;
                            break;
                        case RIGHT:
                            offsetX = right - x;
                            break;
                        case BOTTOM:
                            offsetY = bottom - y;
                            break;
                        case CENTER:
                            offsetX = (left + right) / 2 - x;
                            offsetY = (top + bottom) / 2 - y;
                            break;
                    }
                    // Written in the same event that sets cropHandler, so ACTION_MOVE reads an
                    // offset that belongs to the current grab.
                    touchOffset = new Pair<>(offsetX, offsetY);

                    // invalidate because mode changed
                    invalidate();
                }
                // we handled the touch
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // stop drawing any handles that have been touched
                getParent().requestDisallowInterceptTouchEvent(false);
                if (cropHandler != null) {
                    cropHandler = null;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();

                // do movement
                if (cropHandler != null) {
                    // Adding the offset keeps the grabbed anchor at its original distance from the
                    // finger instead of letting it jump under the finger.
                    float preciseX = x + touchOffset.first;
                    float preciseY = y + touchOffset.second;
                    // With fixedAspect the mover also receives aspectRatio; both movers get
                    // cropRect and edgeMargin.
                    if (fixedAspect) {
                        cropHandler.mover.moveWithRatio(preciseX, preciseY, aspectRatio, cropRect, edgeMargin);
                    } else {
                        cropHandler.mover.moveFree(preciseX, preciseY, cropRect, edgeMargin);
                    }
                    // update display
                    invalidate();
                }
                // we handled the touch
                // disallow parents from deciding this view is scrolling or something
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            // Other action codes, including secondary-pointer actions, are returned as unhandled.
            default:
                return false;
        }
    }

}
