/*
 * Contract for a timeline widget. It exposes its Android View and whether it is being dragged, and
 * it takes zoom, visible range, video size and selection commands. It tells registered listeners
 * when an item is selected, resized or moved. Each item links back to its timeline and can be
 * attached to a video player.
 */
package app.timeline.ui;

import android.view.View;

import androidx.annotation.NonNull;

public interface TimelineView {

        interface TimelineItem {
                void attachTo(app.media.engine.api.base.player.VideoPlayer controller);
                @NonNull TimelineView getTimeline();
        }

        interface TimelineListener {
                void onItemSelected(@NonNull TimelineItem item);
                void onItemResized(@NonNull TimelineItem item, int startOffset, int endOffset, int type);
                void onItemMoved(@NonNull TimelineItem item, int oldIndex, int newIndex);
        }

        View getView();

        boolean isDragging();

        void setListener(@NonNull TimelineListener l);

        void removeListener(@NonNull TimelineListener l);

        void setZoom(int zoom);

        void setVisibleRange(int left, int right);
        
        void setVideoSize(int start, int end);

        void selectIndex(int index);
}
