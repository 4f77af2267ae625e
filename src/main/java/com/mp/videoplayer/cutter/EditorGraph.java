/*
 * Renders an audio waveform for trimming. setAudioData turns the Decoder's per-frame gains into
 * smoothed, normalized values at five zoom levels; onDraw scales the current level to pixel
 * heights, cached in pixelHeights until new data, zoom or text scale clears it, then draws
 * selection-coloured columns, dashed borders, timecodes and the playback line. selectionStart,
 * selectionEnd, scrollOffset and highlightIndex index the current level, so zooming doubles or
 * halves them. Touches and flings write scroll and playback state into the listener, cast to
 * AudioEditor, and each draw may call its updateLayout.
 */
package com.mp.videoplayer.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mp.videoplayer.R;

import app.trim.list.Decoder;

import java.util.Objects;

public class EditorGraph extends View {

    public final Paint gridPaint;
    public final Paint selectedPaint;
    public final Paint unselectedPaint;
    public final Paint unselectedBackgroundPaint;
    public final Paint labelBackgroundPaint;
    public final Paint selectionBorderPaint;
    public final Paint playbackPaint;
    public final Paint timecodePaint;
    public final Paint textPaint;
    public final GestureDetector gestureDetector;

    /**
     * Corner radii for addRoundRect as x,y pairs for top-left, top-right, bottom-right and
     * bottom-left: this array rounds only the left side, roundCornersEnd only the right, and
     * drawTimeLabel picks among the three by its justify value.
     */
    public final float[] roundCornersStart = {20, 20, 0, 0, 0, 0, 20, 20 };
    public final float[] roundCornersAll = {20, 20, 20, 20, 20, 20, 20, 20 };
    public float[] roundCornersEnd = {0, 0, 20, 20, 20, 20, 0, 0 };

    /**
     * The touch and fling handlers cast this to AudioEditor without a null check, so it has to
     * hold an AudioEditor before input arrives; onDraw skips the callback when it is null.
     */
    public EditorCallback listener;

    public Decoder audioData;
    public int sampleRate;
    public int frameCount;
    public int zoomLevels;
    public int zoomIndex;
    public int[] levelSizes;          // # of values at each zoom level
    public double[][] levels;         // array of waveforms at each zoom level
    /**
     * Column heights in pixels for the current zoom level; null means onDraw rebuilds them from
     * levels on its next pass.
     */
    public int[] pixelHeights;
    public int scrollOffset;
    public int selectionStart;
    public int selectionEnd;
    public int highlightIndex;
    public float textScale;
    // 682 highlights the selected range, 685 highlights everything outside it
    public int viewMode = 682;
    public boolean hasWaveform;

    /**
     * Pixels per frame at each level, equal to the number of level values per frame: 2 at level 0,
     * 1 at level 1. setAudioData rewrites entries 2 to 4 by halving, which gives the same 0.5,
     * 0.25 and 0.125.
     */
    public final double[] zoomFactors = {
        2.0, 1.0, 0.5, 0.25, 0.125
    };

    public interface EditorCallback {
    }

    public EditorGraph(Context context, AttributeSet attr) {
        super(context, attr);
        setFocusable(false);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(getResources().getColor(R.color.grid_line));
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(false);
        selectedPaint.setColor(getResources().getColor(R.color.waveform_selected));
        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(false);
        unselectedPaint.setColor(getResources().getColor(R.color.waveform_unselected));
        unselectedBackgroundPaint = new Paint();
        unselectedBackgroundPaint.setAntiAlias(false);
        unselectedBackgroundPaint.setColor(getResources().getColor(R.color.waveform_unselected_bkgnd_overlay));
        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setColor(Color.RED);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        selectionBorderPaint = new Paint();
        selectionBorderPaint.setAntiAlias(true);
        selectionBorderPaint.setStrokeWidth(1.5F);
        selectionBorderPaint.setPathEffect(new DashPathEffect(new float[] {5, 3}, 0));
        selectionBorderPaint.setColor(getResources().getColor(R.color.selection_border));
        playbackPaint = new Paint();
        playbackPaint.setStrokeWidth(3.0F);
        playbackPaint.setAntiAlias(false);
        playbackPaint.setColor(getResources().getColor(R.color.playback_indicator));
        timecodePaint = new Paint();
        timecodePaint.setTextSize(12);
        timecodePaint.setAntiAlias(true);
        // textPaint is the same object as timecodePaint, so these colours also apply to the
        // timecodes, and the white set last replaces the resource colour.
        textPaint = timecodePaint;
        textPaint.setColor(getResources().getColor(R.color.timecode));
        textPaint.setColor(Color.WHITE);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fling releases the scroll lock, pins the scroll target to the current position
                // and gives the editor the negated horizontal velocity as its scroll velocity.
                AudioEditor activity = (AudioEditor) listener;
                activity.scrollLocked = false;
                activity.scrollTarget = activity.scrollPos;
                activity.scrollVelocity = (int) -vx;
                activity.updateLayout();
                return true;
            }
        });

        audioData = null;
        levelSizes = null;
        levels = null;
        pixelHeights = null;
        scrollOffset = 0;
        highlightIndex = -1;
        selectionStart = 0;
        selectionEnd = 0;
        textScale = 1.0F;
        hasWaveform = false;
    }

    /**
     * Formats seconds as m:ss, or from one hour on as h:m:ss with unpadded minutes: 65 gives 1:05,
     * 3725 gives 1:2:05. justify is the share of the text width placed left of centerX (1 ends the
     * text there, 0.5 centres it, 0 starts it there) and also picks the rounded corners of the red
     * background, which spans textSize plus 2 scaled pixels above the baseline and 5 below.
     */
    public final void drawTimeLabel(Canvas canvas, int seconds, int centerX, int centerY, float justify) {
        int minutes = seconds / 60, hours = 0;
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        String strA, strB = "" + (seconds % 60);
        if (seconds % 60 < 10) strB = "0" + strB;
        if (hours <= 0) strA = minutes + ":" + strB;
        else strA = hours + ":" + minutes + ":" + strB;

        float textLength =  textPaint.measureText(strA);
        float textSize = textPaint.getTextSize();

        float x1 = centerX - textLength * justify;
        float y1 = centerY;
        Path path = new Path();
        RectF rectF = new RectF(x1, y1 - textSize - 2 * textScale, x1 + textLength + 2 * textScale, y1 + 5 * textScale);
        path.addRoundRect(rectF, justify == 1.0 ? roundCornersStart : (justify == 0.5 ? roundCornersAll : roundCornersEnd), Path.Direction.CW);
        canvas.drawPath(path, labelBackgroundPaint);
        canvas.drawText(strA, x1, y1, textPaint);
    }

    public int currentLevelSize()
    {
        try {
            return levelSizes[zoomIndex];
        } catch (Exception e) {e.printStackTrace();}
        return 0;
    }

    /**
     * Treats its argument as milliseconds: at 44100 Hz, 1152 samples per frame and factor 1, an
     * input of 1000 gives 44100 * 1000 / 1152000 = 38.28, rounded to 38 pixels.
     */
    public int samplesToPixels(int samples) {
        double f = zoomFactors[zoomIndex];
        int pixels = (int) (1.0 * sampleRate * samples * f / (frameCount * 1000.0) + 0.5);
        return pixels;
    }

    /**
     * Inverse of samplesToPixels, also in milliseconds: 38 pixels at factor 1 gives 1152 * 1000 *
     * 38 / 44100 = 992.6, rounded to 993; onTouchEvent passes this result to seekTo.
     */
    public int pixelsToSamples(int pixels) {
        double f = zoomFactors[zoomIndex];
        int samples = (int) (1.0 * frameCount * 1000.0 * pixels / (sampleRate * f) + 0.5);
        return samples;
    }

    /**
     * Not rounded: one pixel at factor 1, 1152 samples per frame and 44100 Hz is about 0.026 s,
     * the step onDraw uses to advance time across columns.
     */
    public double pixelsToSeconds(int pixels) {
        double f = zoomFactors[zoomIndex];
        double seconds = 1.0 * pixels * frameCount / (sampleRate * f);
        return seconds;
    }

    public void setTextScale(float scaling) {
        pixelHeights = null;
        textScale = scaling;
        timecodePaint.setTextSize((int)(12 * scaling));
        invalidate();
    }

    /**
     * Ignores the zoom factor, unlike secondsToPixels. Example: 2 s at 44100 Hz and 1152
     * gives 77; scaled at 0.5 gives 38.
     */
    public int secondsToFrames(double seconds) {
        int pix = (int) (seconds * 1.0 * sampleRate / frameCount + 0.5);
        return pix;
    }

    public int secondsToPixels(double seconds) {
        double f = zoomFactors[zoomIndex];
        int pix = (int) (f * seconds * sampleRate / frameCount + 0.5);
        return pix;
    }

    public void setAudioData(Decoder audioData) {
        this.audioData = audioData;
        this.sampleRate = audioData.getSampleRate();
        this.frameCount = this.audioData.getSamplesPerFrame();
        int sampleCount = this.audioData.getNumFrames(); // number of samples;
        int[] sampleData = this.audioData.getFrameGains();

        final double kBias = 1;
        double gain, range;
        int a;
        // Smooths the gains with a three-point average, using two points at each end: gains 3, 6,
        // 9 give 4.5, 6, 7.5. Counts of 1 or 2 are copied as they are, and a count of 0 leaves
        // every array empty.
        double[] fValues = new double[sampleCount];
        int[] values = new int[256];
        double maxValue = kBias;
        if (sampleCount == 1) {
            fValues[0] = sampleData[0];
        } else if (sampleCount == 2) {
            fValues[0] = sampleData[0];
            fValues[1] = sampleData[1];
        } else if (sampleCount > 2) {
            fValues[0] = sampleData[0] / 2.0 +
                    sampleData[1] / 2.0;
            for (int i = 1; i < sampleCount - 1; i++) {
                fValues[i] = sampleData[i - 1] / 3.0 +
                        sampleData[i]     / 3.0 +
                        sampleData[i + 1] / 3.0;
            }
            fValues[sampleCount - 1] =
                    sampleData[sampleCount - 2] / 2.0 +
                            sampleData[sampleCount - 1] / 2.0;
        }

        for (int i = 0; i < sampleCount; i++) {
            if (fValues[i] > maxValue) {
                maxValue = fValues[i];
            }
        }
        gain = 1.0;
        // Only peaks above 255 are scaled down, so a smoothed peak of 510 gives gain 0.5; quieter
        // audio keeps gain 1.
        if (maxValue > 255.0) {
            gain = 255.0 / maxValue;
        }

        maxValue = 0;
        for (int i = 0; i < sampleCount; i++) {
            // Builds a 256-bucket histogram of the scaled, clamped values, and maxValue ends as
            // the highest bucket used.
            a = (int) (fValues[i] * gain);
            if (a < 0) a = 0;
            if (a > 255) a = 255;
            if (a > maxValue) maxValue = a;
            values[a]++;
        }

        // Skip the quietest 5% and the loudest 1% of the frames when normalizing
        double minGray = 0;
        int rollingIntensity = 0;
        // With 1000 frames the limit is 50, so minGray stops one past the bucket where the running
        // count first reaches 50; below 20 frames the limit is 0 and minGray stays 0.
        while (minGray < 255 && rollingIntensity < (sampleCount / 20)) {
            rollingIntensity += values[(int) minGray];
            minGray++;
        }

        rollingIntensity = 0;
        // The loud-end limit is sampleCount / 100, and this loop never takes maxValue below 2.
        while (maxValue > 2 && rollingIntensity < (sampleCount / 100)) {
            rollingIntensity += values[(int) (maxValue)];
            maxValue--;
        }

        double[] newValues = new double[sampleCount];
        range = maxValue - minGray;
        // With no spread left after trimming, scale from zero so silence stays flat.
        if (range <= 0) {
            minGray = 0;
            range = Math.max(maxValue, 1);
        }
        for (int i = 0; i < sampleCount; i++) {
            // Maps each scaled value onto 0..1 across the trimmed range and squares it, so quiet
            // frames shrink faster than loud ones: 0.5 becomes 0.25.
            double alpha = (fValues[i] * gain - minGray) / range;
            if (alpha < 0) alpha = 0;
            if (alpha > 1) alpha = 1;
            newValues[i] = alpha * alpha;
        }

        zoomLevels = 5;
        levelSizes = new int[zoomLevels];
        levels = new double[zoomLevels][];

        // Level 0 has two values per frame, level 1 one value per frame,
        // and each further level halves the previous one.
        levelSizes[0] = sampleCount * 2;
        // Odd slots hold each frame's value and even slots the midpoint with the previous frame,
        // the first even slot being half the first value, so level 0 has twice as many columns as
        // frames.
        levels[0] = new double[levelSizes[0]];
        if (sampleCount > 0) {
            levels[0][0] = newValues[0] * 0.5;
            levels[0][1] = newValues[0];
        }
        for (int i = 1; i < sampleCount; i++) {
            levels[0][2 * i] = 0.5 * (newValues[i - 1] + newValues[i]);
            levels[0][2 * i + 1] = newValues[i];
        }
        levelSizes[1] = sampleCount;
        levels[1] = new double[levelSizes[1]];
        System.arraycopy(newValues, 0, levels[1], 0, levelSizes[1]);
        // Each further level averages adjacent pairs of the one before, and integer halving drops
        // an odd last value: 7 values give 3.
        for (int level = 2; level < zoomLevels; level++) {
            levelSizes[level] = levelSizes[level - 1] / 2;
            levels[level] = new double[levelSizes[level]];
            zoomFactors[level] = zoomFactors[level-1] / 2.0;
            for (int i = 0; i < levelSizes[level]; i++) {
                levels[level][i] = 0.5 * (levels[level - 1][2 * i] +
                        levels[level - 1][2 * i + 1]);
            }
        }

        // Starting zoom depends on frame count: 6000 frames picks level 3 with 1500 columns, 800
        // frames picks level 1 with 800.
        if (sampleCount > 5000)
            zoomIndex = 3;
        else if (sampleCount > 1000)
            zoomIndex = 2;
        else if (sampleCount > 300)
            zoomIndex = 1;
        else
            zoomIndex = 0;

        hasWaveform = true;
        pixelHeights = null;
    }

    /**
     * Doubles the selection indices and keeps the view's centre fixed: width 400 and scrollOffset
     * 100 centre on 300, which becomes 600 and gives a new offset of 400. Does nothing at level 0.
     */
    public void zoomIn() {
        if (zoomIndex > 0) {
            zoomIndex--;
            if (zoomIndex < 0)
                zoomIndex = 0;
            selectionStart *= 2;
            selectionEnd *= 2;
            pixelHeights = null;
            scrollOffset = 2 * (scrollOffset + getMeasuredWidth() / 2) - getMeasuredWidth() / 2;
            if (scrollOffset < 0)
                scrollOffset = 0;
            invalidate();
        }
    }

    /**
     * Reverses zoomIn: width 400 and offset 400 give 600 / 2 - 200 = 100, with results below 0
     * clamped. zoomLevels is 0 until setAudioData runs, so this does nothing before then.
     */
    public void zoomOut() {
        if (zoomIndex < zoomLevels - 1) {
            zoomIndex++;
            if (zoomIndex > 4)
                zoomIndex = 4;
            selectionStart /= 2;
            selectionEnd /= 2;
            scrollOffset = (scrollOffset + getMeasuredWidth() / 2) / 2 - getMeasuredWidth() / 2;
            if (scrollOffset < 0)
                scrollOffset = 0;
            pixelHeights = null;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (audioData == null)
            return;

        if (pixelHeights == null) {
            // halfHeight leaves one pixel so a full-scale column from center - h to center + 1 + h
            // fits: height 200 gives 99, spanning 1 to 200.
            int halfHeight = (getMeasuredHeight() / 2) - 1;
            pixelHeights = new int[levelSizes[zoomIndex]];
            for (int i = 0; i < levelSizes[zoomIndex]; i++)
                pixelHeights[i] = (int) (levels[zoomIndex][i] * halfHeight);
        }

        int width = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int start = scrollOffset;
        int count = pixelHeights.length - start;
        int center = measuredHeight / 2;

        if (count > width)
            count = width;

        // At factor 1, 44100 Hz and 1152 samples per frame this is about 38.3, which selects a
        // label every 5 seconds below.
        double pixelsPerSecond = 1.0 / pixelsToSeconds(1);

        // Draw waveform
        for (int i = 0; i < count; ++i) {
            Paint paint;
            int offset = i + start;
            if (offset >= selectionStart && offset < selectionEnd) {
                paint = viewMode == 682 ? selectedPaint : unselectedPaint;
            } else {
                paint = viewMode == 682 ? unselectedPaint : selectedPaint;
            }
            canvas.drawLine(i, center - pixelHeights[offset], i, center + 1 + pixelHeights[offset], paint);
        }
        // The start border runs from 30 pixels below the top to the bottom and the end border from
        // the top to 30 pixels above the bottom; both are drawn again after the playback line,
        // which leaves them over it.
        canvas.drawLine(selectionStart - scrollOffset + 0.5f, 0x1E, selectionStart - scrollOffset + 0.5f, measuredHeight, selectionBorderPaint);
        canvas.drawLine(selectionEnd - scrollOffset + 0.5f, 0, selectionEnd - scrollOffset + 0.5f, measuredHeight - 0x1E, selectionBorderPaint);
        // Space the timecode labels further apart the fewer pixels a second takes
        double interval = pixelsPerSecond > 100 ? 1 : (
                pixelsPerSecond > 50 ? 2 : (
                        pixelsPerSecond > 30 ? 5 : (
                                pixelsPerSecond > 10 ? 10 : (
                                        pixelsPerSecond > 5 ? 20 : 30))));

        // Steps time one column at a time and draws a label wherever the whole part of time /
        // interval changes, centred on the following column with its baseline at 12 scaled pixels.
        double time = scrollOffset * pixelsToSeconds(1);
        int prevInterval = (int)(time / interval);
        for (int i = 0; i < count; i++) {
            time += pixelsToSeconds(1);
            int seconds = (int) time;
            int currentInterval = (int)(time / interval);

            if (currentInterval != prevInterval) {
                int minutes = seconds / 60, hours = 0;
                if (minutes > 59) {
                    hours = minutes / 60;
                    minutes = minutes % 60;
                }
                String strA, strB = "" + (seconds % 60);
                if (seconds % 60 < 10) strB = "0" + strB;
                if (hours <= 0) strA = minutes + ":" + strB;
                else strA = hours + ":" + minutes + ":" + strB;
                float textLength = 0.5f * timecodePaint.measureText(strA);
                canvas.drawText(strA, (float) (i + 1 - textLength), (int)(12 * textScale), timecodePaint);
                prevInterval = currentInterval;
            }
        }

        // Draw playback position indicator
        for (int i = 0; i < count; ++i) {
            // Only the column whose level index equals highlightIndex gets the playback line and a
            // centred time tag at the top.
            if (i + start == highlightIndex) {
                canvas.drawLine(i, 0, i, measuredHeight, playbackPaint);
                drawTimeLabel(canvas, (int)(highlightIndex * pixelsToSeconds(1)), i, (int)(12 * textScale), .5F);
            }
        }

        canvas.drawLine(selectionStart - scrollOffset + 0.5f, 0x1E, selectionStart - scrollOffset + 0.5f, measuredHeight, selectionBorderPaint);
        // The start tag sits at 65% of the height and ends at its border (justify 1); the end tag
        // sits at 35% and begins at its border (justify 0).
        drawTimeLabel(canvas, (int)(selectionStart * pixelsToSeconds(1)), (int)(selectionStart - scrollOffset + 0.5f), measuredHeight * 65 / 100, 1);
        canvas.drawLine(selectionEnd - scrollOffset + 0.5f, 0, selectionEnd - scrollOffset + 0.5f, measuredHeight - 0x1E, selectionBorderPaint);
        drawTimeLabel(canvas, (int)(selectionEnd * pixelsToSeconds(1)), (int)(selectionEnd - scrollOffset + 0.5f), measuredHeight * 35 / 100, 0);

        // Each draw records the waveform width as markerWidth and calls updateLayout while a
        // scroll is still heading to its target outside a drag, during playback, or while fling
        // velocity remains.
        if (listener != null) {
            AudioEditor musicActivity = (AudioEditor) listener;
            musicActivity.markerWidth = musicActivity.waveform.getMeasuredWidth();

            if (musicActivity.scrollTarget != musicActivity.scrollPos && !musicActivity.isDragging) {
                musicActivity.updateLayout();
            } else if (musicActivity.isPlaying) {
                musicActivity.updateLayout();
            } else if (musicActivity.scrollVelocity != 0) {
                musicActivity.updateLayout();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a fling makes the detector return true, since the listener keeps the default false
        // for every other callback.
        if (gestureDetector.onTouchEvent(event))
            return true;

        // Actions 0, 1 and 2 are MotionEvent's down, up and move.
        switch(event.getAction()) {
            case 0: {
                EditorCallback musicActivity = listener;
                float x = event.getX();
                AudioEditor ea = (AudioEditor)(musicActivity);
                // Down locks scrolling, stops any fling and records the touch x in gridScale along
                // with the scroll position and time.
                ea.scrollLocked = true;
                ea.gridScale = x;
                ea.touchStartPos = ea.scrollPos;
                ea.scrollVelocity = 0;
                ea.touchStartTime = System.currentTimeMillis();
                break;
            }
            case 1: {
                AudioEditor e = (AudioEditor)listener;
                Objects.requireNonNull(e);
                try {
                    e.scrollLocked = false;
                    e.scrollTarget = e.scrollPos;
                    // A release within 300 ms counts as a tap. While playing, the tapped column is
                    // turned into milliseconds and the player seeks there if it lies in the region
                    // trimMode plays (inside playStart..playEnd for 682, outside for 685),
                    // otherwise playback pauses; when stopped, playSegment starts at the tapped
                    // pixel.
                    if (System.currentTimeMillis() - e.touchStartTime < 300L) {
                        if (e.isPlaying) {
                            int pp = e.waveform.pixelsToSamples((int)(e.gridScale + e.scrollPos));
                            if (e.trimMode == 682 && pp >= e.playStart && pp < e.playEnd ||
                                    e.trimMode == 685 && (pp < e.playStart || pp > e.playEnd)) {
                                e.mediaPlayer.seekTo(pp);
                            } else e.pausePlayback();
                        } else e.playSegment((int) (e.gridScale + e.scrollPos));
                    }
                } catch (IllegalStateException err) {
                    err.printStackTrace();
                }
                break;
            }
            case 2: {
                EditorCallback musicActivity = listener;
                float x = event.getX();
                AudioEditor ea = (AudioEditor)(musicActivity);
                // Dragging moves the scroll position against the finger: down at x 300 with
                // position 100, then x 250, gives 150 before clamping.
                ea.scrollPos = ea.clampPosition((int) (ea.gridScale - x + ea.touchStartPos));
                ea.updateLayout();
                break;
            }
        }
        return true;
    }
}
