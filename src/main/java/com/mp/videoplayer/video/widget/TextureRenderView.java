/*
 * Shows video on a TextureView whose size comes from VideoSizeMeasurer, and passes the life of its
 * SurfaceTexture on to registered TimelineListener objects. SurfaceCallback receives the texture
 * events and stores the current texture and size. It tells each listener through a new
 * RenderSurface wrapper, and setListener replays that stored state so a late listener still learns
 * of an existing texture. RenderSurface.attachTo connects the texture to a VideoPlayer; when the
 * player can hold textures, it clears keepSurface so the TextureView does not release the texture
 * on destroy. setZoom, setVisibleRange, setVideoSize and selectIndex only feed the measurer, then
 * ask for a new layout or rotation.
 */
package com.mp.videoplayer.video.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.engine.api.base.player.SurfaceTextureHolder;
import app.media.engine.api.base.player.SurfaceTextureHost;
import app.media.engine.api.base.player.VideoPlayer;
import app.video.library.VideoSizeMeasurer;
import app.timeline.ui.TimelineView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * content: 用于处理视频播放布局的类
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TextureRenderView extends TextureView implements TimelineView {
    public VideoSizeMeasurer measureHelper;
    public SurfaceCallback surfaceCallback;

    public TextureRenderView(Context context) {
        super(context);
        initView();
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TextureRenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Called by every constructor, so the texture listener is in place before the view is attached
     * and its texture created, and measureHelper exists before the first onMeasure.
     */
    public final void initView() {
        measureHelper = new VideoSizeMeasurer(this);
        surfaceCallback = new SurfaceCallback(this);
        setSurfaceTextureListener(surfaceCallback);
    }

    @Override
    public void onDetachedFromWindow() {
        // detached is raised before super, during which TextureView may release its texture and
        // call onSurfaceTextureDestroyed; destroyed is raised only after super returns.
        surfaceCallback.detached = true;
        super.onDetachedFromWindow();
        surfaceCallback.destroyed = true;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TextureRenderView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TextureRenderView.class.getName());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // onMeasure must call setMeasuredDimension, so the size worked out by measureHelper is
        // applied here in place of the TextureView default.
        measureHelper.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.measuredWidth, measureHelper.measuredHeight);
    }


    @Override
    public boolean isDragging() {
        return false;
    }


    @Override
    public void setZoom(int zoom) {
        // Stores the mode in the measurer and re-runs measurement through requestLayout; the value
        // is not range checked here.
        measureHelper.currentAspectRatio = zoom;
        requestLayout();
    }

    @Override
    public void setVisibleRange(int sarNum, int sarDen) {
        // Zero or negative ratio parts are ignored, so the measurer keeps its last valid sample
        // aspect ratio.
        if (sarNum > 0 && sarDen > 0) {
            measureHelper.videoSarNum = sarNum;
            measureHelper.videoSarDen = sarDen;
            requestLayout();
        }
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored, keeping the last valid video size in the measurer.
        if (videoWidth > 0 && videoHeight > 0) {
            measureHelper.videoWidth = videoWidth;
            measureHelper.videoHeight = videoHeight;
            requestLayout();
        }
    }
    // rotation pic
    @Override
    public void selectIndex(int videoRotation) {
        // Kept in the measurer for sizing and also applied as the view's own rotation, so a value
        // of 90 turns the view a quarter turn clockwise.
        measureHelper.videoRotationDegree = videoRotation;
        setRotation(videoRotation);
    }

    public TimelineItem createRenderHolder() {
        return new RenderSurface(this, surfaceCallback.surfaceTexture, surfaceCallback);
    }

    @Override
    public void setListener(TimelineListener listener) {
        // The map is keyed by the listener, so adding the same one twice keeps a single entry;
        // being concurrent, it can change while a callback is iterating its keys.
        surfaceCallback.listeners.put(listener, listener);

        RenderSurface surface = null;
        // Replays current state: with a live texture the listener gets onItemMoved with the stored
        // size, which is 0 by 0 unless a size change has been seen.
        if (surfaceCallback.surfaceTexture != null) {
            surface = new RenderSurface(surfaceCallback.viewRef.get(), surfaceCallback.surfaceTexture, surfaceCallback);
            listener.onItemMoved(surface, surfaceCallback.width, surfaceCallback.height);
        }

        // After a size change it also gets onItemResized with the stored width and height, reusing
        // the wrapper made above when there is one.
        if (surfaceCallback.sizeChanged) {
            if (surface == null) {
                surface = new RenderSurface(surfaceCallback.viewRef.get(), surfaceCallback.surfaceTexture, surfaceCallback);
            }
            listener.onItemResized(surface, 0, surfaceCallback.width, surfaceCallback.height);
        }
    }

    @Override
    public void removeListener(TimelineListener listener) {
        surfaceCallback.listeners.remove(listener);
    }

    @Override
    public View getView() {
        return this;
    }

    public static final class SurfaceCallback implements TextureView.SurfaceTextureListener, SurfaceTextureHost {
        public SurfaceTexture surfaceTexture;
        // onSurfaceTextureDestroyed的返回值；播放器持有SurfaceTexture时置为false
        public boolean keepSurface = true;
        /**
         * True only between a size change and the next available or destroyed event; setListener
         * reads it to decide whether to replay a resize.
         */
        public boolean sizeChanged;
        public int width;
        public int height;
        public boolean detached = false;
        public boolean destroyed = false;
        /**
         * Held weakly so the callback does not keep the view alive; get() returns null once the
         * view has been collected.
         */
        public final WeakReference<TextureRenderView> viewRef;
        public final Map<TimelineListener, Object> listeners = new ConcurrentHashMap<>();

        public SurfaceCallback(@NonNull TextureRenderView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The size passed in is not stored: width and height are reset to 0 and listeners are
            // told 0 by 0 until onSurfaceTextureSizeChanged reports a real size.
            this.surfaceTexture = surfaceTexture;
            this.sizeChanged = false;
            this.width = 0;
            this.height = 0;

            RenderSurface holder = new RenderSurface(viewRef.get(), surfaceTexture, this);
            for (TimelineListener listener : listeners.keySet()) listener.onItemMoved(holder, 0, 0);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            this.surfaceTexture = surfaceTexture;
            this.sizeChanged = true;
            this.width = width;
            this.height = height;

            RenderSurface holder = new RenderSurface(viewRef.get(), this.surfaceTexture, this);
            for (TimelineListener listener : listeners.keySet())
                listener.onItemResized(holder, 0, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The texture reference is kept, not cleared, and listeners hear of the loss through
            // onItemSelected.
            this.surfaceTexture = surfaceTexture;
            this.sizeChanged = false;
            this.width = 0;
            this.height = 0;

            RenderSurface holder = new RenderSurface(viewRef.get(), surfaceTexture, this);
            for (TimelineListener listener : listeners.keySet()) listener.onItemSelected(holder);
            // Under the TextureView contract, true lets the view release the texture and false
            // leaves its release to whoever holds it, here the player after attachTo.
            return keepSurface;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }

    public static final class RenderSurface implements TimelineItem {
        public final TextureRenderView view;
        public final SurfaceTexture surfaceTexture;

        public RenderSurface(@NonNull TextureRenderView view,
                             @Nullable SurfaceTexture surfaceTexture, @NonNull SurfaceTextureHost callback) {
            this.view = view;
            this.surfaceTexture = surfaceTexture;
        }

        // 播放器能持有SurfaceTexture时复用它已有的，否则把当前的交给它；其余情况直接设置Surface
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void attachTo(VideoPlayer target) {
            if (target == null) return;

            // A player implementing SurfaceTextureHolder shares the texture itself; any other
            // player gets a new Surface over the texture, or null when there is none.
            if (target instanceof SurfaceTextureHolder) {
                SurfaceTextureHolder sharedHolder = (SurfaceTextureHolder) target;
                // The player now holds the texture, so the view must not release it when its
                // texture is destroyed.
                this.view.surfaceCallback.keepSurface = false;
                SurfaceTexture previousSurfaceTexture = sharedHolder.getSurfaceTexture();
                // A texture the player already has is put back into the view so frames continue on
                // it; otherwise this texture and its host callback are handed to the player.
                if (previousSurfaceTexture != null) this.view.setSurfaceTexture(previousSurfaceTexture);
                else {
                    sharedHolder.setSurfaceTexture(this.surfaceTexture);
                    sharedHolder.setSurfaceTextureHost(this.view.surfaceCallback);
                }
            } else target.setSurface(this.surfaceTexture == null ? null : new Surface(this.surfaceTexture));
        }

        @NonNull
        @Override
        public TimelineView getTimeline() {
            return view;
        }
    }
}
