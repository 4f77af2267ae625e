/*
 * Shows one swatch per int in colors, painting each row's color_view with that value; a null array
 * gives an empty list.
 */
package app.playlist.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

public class SubtitleColorAdapter extends RecyclerView.Adapter {
  public int[] colors;

  /**
   * The context argument is not kept; only the array reference is stored, so later changes to its
   * entries appear on the next bind.
   */
  public SubtitleColorAdapter(Context context, int[] colors) {
    this.colors = colors;
  }

  @Override
  public int getItemCount() {
    if (colors != null) {
      return colors.length;
    } else {
      return 0;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    ColorViewHolder holder = (ColorViewHolder) viewHolder;
    // Each entry goes straight to setBackgroundColor, so it must be a packed ARGB color int.
    holder.colorView.setBackgroundColor(colors[i]);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lin_row_subtitle_color, null);
    return new ColorViewHolder(view);
  }

  public class ColorViewHolder extends RecyclerView.ViewHolder {
    public final View colorView;

    public ColorViewHolder(View itemView) {
      super(itemView);
      colorView = itemView.findViewById(R.id.color_view);
    }
  }
}
