/*
 * Shows a reorderable queue of video file paths, highlighting the row at selectedPosition.
 * Touching a row's thumbnail starts a drag through dragHelper. Each move step calls onItemMove,
 * which reorders the stored paths list in place and shifts selectedPosition so it stays on the
 * same entry.
 */
package app.playlist.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.media.thumb.ThumbnailManager;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VideoQueueAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
  public final DragStartListener dragHelper;
  public final ArrayList<String> paths;
  public final Context context;
  /**
   * Index of the highlighted row; onItemMove moves it along with its entry as rows are dragged.
   */
  public int selectedPosition = 0;

  public VideoQueueAdapter(Context context, ArrayList<String> paths, DragStartListener dragHelper) {
    this.paths = paths;
    this.context = context;
    this.dragHelper = dragHelper;
  }

  /**
   * Swipe dismissal does nothing, so the list is left unchanged.
   */
  @Override
  public void onItemDismiss(int position) {

  }

  @Override
  public void onItemMove(int fromPosition, int toPosition) {
    // Adjacent swaps shift every entry between the two positions by one. Moving from 1 to 4 turns
    // [a,b,c,d,e] into [a,c,d,e,b].
    if (fromPosition < toPosition) {
      for (int i = fromPosition; i < toPosition; i++) {
        Collections.swap(paths, i, i + 1);
      }
    } else {
      for (int i = fromPosition; i > toPosition; i--) {
        Collections.swap(paths, i, i - 1);
      }
    }
    // For that same move from 1 to 4, a selection at 1 becomes 4, one at 3 becomes 2, and one at 0
    // stays put. An upward move mirrors this by adding one.
    if (selectedPosition == fromPosition) {
      selectedPosition = toPosition;
    } else if (fromPosition < selectedPosition && selectedPosition <= toPosition) {
      selectedPosition--;
    } else if (toPosition <= selectedPosition && selectedPosition < fromPosition) {
      selectedPosition++;
    }
    // Only the move is notified, so a row whose highlight should change is recolored only when it
    // is next bound.
    notifyItemMoved(fromPosition, toPosition);
  }

  @Override
  public void onItemMoveFinished(int fromPosition, int toPosition) {

  }

  @Override
  public int getItemCount() {
    if (paths != null) {
      return paths.size();
    } else {
      return 0;
    }
  }


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    QueueViewHolder itemHolder = (QueueViewHolder) holder;

    String title = app.util2.AppUtils.getFileNameWithoutExtension(paths.get(position));
    // Locked files (ending in "@__@") have their name decoded by AppUtils.safeResult before display.
    if (paths.get(position).endsWith("@__@")) {
      title = AppUtils.safeResult(title);
    }
    itemHolder.title.setText(title);
    // Both branches set the color, so a recycled row never keeps the previous row's highlight.
    if (selectedPosition == position) {
      itemHolder.title.setTextColor(AppUtils.primaryColor);
    }else{
      itemHolder.title.setTextColor(Color.WHITE);
    }
    // The file URI is the cache key. A cached image is shown through the image loader; otherwise
    // ThumbnailManager loads one from the path.
    Uri uri = Uri.fromFile(new File(paths.get(position)));

        File cached = ImageLoader.getInstance().getDiskCache().get(uri.toString());
        if (cached != null && cached.exists()) {
          ImageLoader.getInstance().displayImage(uri.toString(), itemHolder.cover);
        } else {
          ThumbnailManager.getInstance().loadThumbnail(context, paths.get(position), itemHolder.cover);
        }

      ((QueueViewHolder) holder).thumbnail.setOnTouchListener(new DragTouchListener(this, itemHolder));

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vid_queue, parent, false);
    return new QueueViewHolder(v);
  }

  /**
   * Finds the title, thumbnail and cover views once per inflated row. The thumbnail is the drag
   * handle that binding wires to DragTouchListener.
   */
  public static class QueueViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final ImageView thumbnail;
    public final ImageView cover;

    public QueueViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.title);
      thumbnail = itemView.findViewById(R.id.img);
      cover = itemView.findViewById(R.id.img_cover);

    }
  }
}
