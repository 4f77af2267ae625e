/*
 * Draws two filled four-sided paths whose shape, horizontal shift and rotation are all computed
 * from progress. Every size comes from onBoundsChange, so draw relies on bounds having been set
 * first. createAnimator drives progress through PROGRESS_PROPERTY, whose setter redraws on each
 * frame, and toggles flipped when the animation ends so the next animator runs the other way.
 */
package app.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

import core.common.ViewInflater;

public class ArrowMenuDrawable extends Drawable {

  public final Path firstPath = new Path();
  public final Path secondPath = new Path();
  public final Paint paint = new Paint();
  public final RectF bounds = new RectF();

  /**
   * The setter calls invalidateSelf, so each animated value triggers a redraw.
   */
  public static final Property<ArrowMenuDrawable, Float> PROGRESS_PROPERTY =
      new Property<ArrowMenuDrawable, Float>(Float.class, "progress") {
        @Override
        public Float get(ArrowMenuDrawable object) {
          return object.progress;
        }

        @Override
        public void set(ArrowMenuDrawable object, Float value) {
          object.progress = value;
          object.invalidateSelf();
        }
      };

  /**
   * Changed by PROGRESS_PROPERTY; createAnimator only animates it between 0 and 1.
   */
  public float progress;
  public float width;
  public float height;
  public float startWidth;
  public float gapSize;
  public float barHeight;
  /**
   * Decides the direction of the next animator and the rotation base used in draw.
   */
  public boolean flipped;

  public ArrowMenuDrawable(Context context) {
    context.getResources();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    // -1 is the color int 0xFFFFFFFF, opaque white.
    paint.setColor(-1);
  }

  /**
   * When flipped is false it animates 0 to 1, and when true 1 to 0; the end listener then toggles
   * flipped for the next call.
   */
  public Animator createAnimator() {
    ObjectAnimator animator = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY,
        flipped ? 1.0F : 0.0F,
        flipped ? 0.0F : 1.0F);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        flipped = !flipped;
      }
    });

    return animator;
  }

  @Override
  public void draw(Canvas canvas) {
    // rewind clears the paths but keeps their storage, so draw can rebuild them each frame without
    // new allocations.
    firstPath.rewind();
    secondPath.rewind();
    float halfBarHeight = barHeight / 2.0F;
    float firstPathFirstPoint = interpolate(startWidth, 0.0F, progress);
    float firstPathSecondPoint = interpolate(gapSize, halfBarHeight, progress);
    float firstPathThirdPoint = interpolate(0.0F, firstPathSecondPoint, progress);
    float firstPathTotalWidth = firstPathFirstPoint + 2.0F * firstPathSecondPoint;

    float secondPathFirstPoint = firstPathFirstPoint + firstPathSecondPoint;
    float secondPathThirdPoint = interpolate(firstPathTotalWidth, secondPathFirstPoint,
        progress);

    // Both paths span from y = -barHeight up to 0, which is why translateY below adds
    // halfBarHeight.
    firstPath.moveTo(0.0F, 0.0F);
    firstPath.lineTo(firstPathThirdPoint, -barHeight);
    firstPath.lineTo(firstPathSecondPoint, -barHeight);
    firstPath.lineTo(firstPathSecondPoint, 0.0F);
    firstPath.close();

    secondPath.moveTo(secondPathFirstPoint, 0.0F);
    secondPath.lineTo(secondPathFirstPoint, -barHeight);
    secondPath.lineTo(secondPathThirdPoint, -barHeight);
    secondPath.lineTo(firstPathTotalWidth, 0.0F);
    secondPath.close();

    canvas.save();
    float translation = interpolate(0.0F, barHeight / 8.0F, progress);
    canvas.translate(translation, 0.0F);

    // When flipped, rotation uses 1 - progress as its fraction and 90 as its base, rather than
    // progress and 0.
    float rotateInterpolation = flipped ? 1.0F - progress : progress;
    float rotationStart = flipped ? 90.0F : 0.0F;
    float rotation = interpolate(rotationStart, 90.0F + rotationStart, rotateInterpolation);
    // Rotation is about the centre of the bounds, so the shapes turn in place.
    canvas.rotate(rotation, width / 2.0F, height / 2.0F);

    // This centres the combined width horizontally. Vertically, with height 80 and barHeight 36,
    // the paths end up covering y 22 to 58, centred on 40.
    float translateX = width / 2.0F - firstPathTotalWidth / 2.0F;
    float translateY = height / 2.0F + halfBarHeight;
    canvas.translate(translateX, translateY);

    canvas.drawPath(firstPath, paint);
    canvas.drawPath(secondPath, paint);
    canvas.restore();
  }

  @Override
  public void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    this.bounds.set(bounds);
    width = this.bounds.width();
    height = this.bounds.height();
    // For 80 by 80 bounds: gapSize 8, barHeight 36, startWidth 10.
    gapSize = width / 10.0F;
    barHeight = height * 0.45F;
    startWidth = width / 8.0F;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // -3 is PixelFormat.TRANSLUCENT, since the drawable paints only part of its bounds.
    return -3;
  }

  /**
   * Callers give from, to and fraction; ViewInflater.remapFloat receives them in the order to,
   * from, fraction, from.
   */
  public static float interpolate(float from, float to, float fraction) {
    return ViewInflater.remapFloat(to, from, fraction, from);
  }
}
