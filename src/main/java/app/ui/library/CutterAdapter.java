/*
 * Lists audio items from a cursor for the cutting screen, reading fixed column positions: 1 for
 * the title and fast-scroll label, 2 for the subtitle, 3 for the album art key. Each bind tints
 * the thumbnail background with tintColor. It also sets the menu button to trigger the row's long
 * click, so the long-click handler attached to the row decides what the button does.
 */
package app.ui.library;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import core.common.ViewInflater;
import app.player.music.adapter.CursorRecyclerAdapter;
import app.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CutterAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
  /**
   * Starts as AppUtils.whiteColor; a new value reaches each row only when that row is bound again.
   */
  public int tintColor = AppUtils.whiteColor;

  public CutterAdapter(Context context, Cursor cursor) {
    super(null);
  }

  @Override
  @NonNull
  public String getSectionName(int paramInt) {
    Cursor cursor = this.cursor;
    if (cursor != null) {
      try {
        // The move result is ignored; if the position is out of range, reading column 1 throws on
        // the platform's standard cursors, the exception is printed and the label is empty.
        cursor.moveToPosition(paramInt);
        String str = cursor.getString(1);
        if (str != null && str.length() > 0)
          return String.valueOf(str.charAt(0));
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    return "";
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder paramViewHolder, Cursor paramCursor, int paramInt) {
    CutterViewHolder cutterViewHolder = (CutterViewHolder)paramViewHolder;
    if (paramCursor != null) {
        // No position is passed, because the long click acts on the row view itself.
        cutterViewHolder.menuButton.setOnClickListener(new CutterMenuClickListener(this,cutterViewHolder));
      cutterViewHolder.title.setText(paramCursor.getString(1));
      cutterViewHolder.subtitle.setText(paramCursor.getString(2));
      cutterViewHolder.thumbBackground.setColorFilter(this.tintColor);
      ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + paramCursor.getString(3), cutterViewHolder.thumbnail);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
    View view = ViewInflater.inflate(paramViewGroup, R.layout.lin_row_item_cutter, paramViewGroup, false);
    return new CutterViewHolder(view);
  }

    /**
     * Looks up the row's child views once per inflated row for reuse on each bind.
     */
    public static class CutterViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbBackground;
    public final TextView title;
    public final TextView subtitle;

    public final ImageView thumbnail;
        public final ImageView menuButton;

    public CutterViewHolder(View paramView) {
      super(paramView);
      this.thumbBackground = (ImageView)this.itemView.findViewById(R.id.img_thumb_background);
      this.title = (TextView)this.itemView.findViewById(R.id.txt_title);
      this.subtitle = (TextView)this.itemView.findViewById(R.id.txt_subtitle);
      this.thumbnail = (ImageView)this.itemView.findViewById(R.id.img_thumb);
        this.menuButton = (ImageView)this.itemView.findViewById(R.id.img_menu);
    }
  }
}
