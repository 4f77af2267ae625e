/*
 * Binds song rows from a cursor whose columns are read by position: 1 title, 2 and 5 the subtitle
 * parts, 3 the album art key, and 4 the duration in milliseconds. bindViewHolder builds a
 * shortened subtitle and a formatted duration, and marks selected positions. It gives the menu
 * button a TrackItemClickListener, which reports the tap to the adapter's TrackClickListener.
 */
package app.ui.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import core.common.ViewInflater;
import app.player.music.adapter.CursorRecyclerAdapter;
import app.util.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TrackAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
  public final Context context;
  /**
   * Positions marked selected on bind; when null, bind does not touch the selected state.
   */
  public final ArrayList<Integer> selectedPositions;
  public SharedPreferences preferences;
  /**
   * Read at tap time by TrackItemClickListener, so it can be set after rows are bound.
   */
  public TrackClickListener listener;

  public TrackAdapter(Context paramContext, Cursor paramCursor, ArrayList<Integer> selectedPositions) {
    super(null);
    this.context = paramContext;
    this.selectedPositions = selectedPositions;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(paramContext);
  }


  @Override
  @NonNull
  public String getSectionName(int paramInt) {
    Cursor cursor = this.cursor;
    if (cursor != null) {
      try {
        // Column 1 is also the title column, so sections follow the title of the requested row.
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
    TrackViewHolder trackViewHolder = (TrackViewHolder) paramViewHolder;

    if (paramCursor != null) {
        // A fresh listener per bind carries this row's position into the tap callback.
        trackViewHolder.menuButton.setOnClickListener(new TrackItemClickListener(this,trackViewHolder,paramInt));
        if (this.selectedPositions != null) {
            trackViewHolder.itemView.setSelected(this.selectedPositions.contains(paramInt));
        }
        long long_album = paramCursor.getLong(3);
        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + long_album, trackViewHolder.thumbnail);
        trackViewHolder.title.setText(paramCursor.getString(1));

      TextView textView = trackViewHolder.subtitle;
      String string1 = paramCursor.getString(2);
      String string2 = paramCursor.getString(5);
      String str = "";
      // Subtitle joins both columns (each cut to 15 chars) or shows whichever one is present
      if (string1 == null && string2 == null) {
        string1 = "";
      } else if (string1 != null) {
        if (string2 != null) {
          // Only this branch trims: Greatest Hits Collection and Rock become Greatest Hits C.. and
          // Rock, passed with " | " to ViewInflater.concatTriple. A non-empty first column with an
          // empty second keeps the first, untrimmed.
          if (string1.length() >= 1) {
            if (string2.length() >= 1) {
              if (string1.length() > 15)
                string1 = string1.substring(0, 15) + "..";
              string1 = ViewInflater.concatTriple(string1, " | ",
                      string2.length() > 15 ? string2.substring(0, 15) + ".." : string2);
            }
          } else {
            // An empty first column with a present second column shows the second alone,
            // untrimmed.
            string1 = string2;
          }
        }
      } else {
        // When column 2 is null, column 5 is shown unchanged, even if it is long.
        string1 = string2;
      }
      textView.setText(string1);
      TextView durationView = trackViewHolder.duration;
      Context context = this.context;
      long durationMs = paramCursor.getLong(4);
      String[] columns = MediaUtils.songProjection;
      // Durations under 1 ms leave the text empty. Example: 215000 ms is passed as 215 seconds to
      // MediaUtils.formatDuration; any exception it throws also leaves the text empty.
      if (durationMs >= 1L) {
        try {
          str = MediaUtils.formatDuration(context, durationMs / 1000L);
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
      durationView.setText(str);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
    View view = ViewInflater.inflate(paramViewGroup, R.layout.lin_row_item_track, paramViewGroup,false);
    return new TrackViewHolder(view);
  }

  /**
   * Receives the row view and the position captured when the row was bound.
   */
  public interface TrackClickListener {
      void onItemClick(View v, int position);
  }

  /**
   * Looks up the row's child views once per inflated row for reuse on each bind.
   */
  public static class TrackViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView subtitle;

    public final TextView duration;

    public final ImageView thumbnail;
    public final ImageView menuButton;

    public TrackViewHolder(View param1View) {
      super(param1View);
      ImageView imageView = (ImageView)this.itemView.findViewById(R.id.img_thumb_background);
      this.title = (TextView)this.itemView.findViewById(R.id.txt_title);
      this.subtitle = (TextView)this.itemView.findViewById(R.id.txt_subtitle);
      this.duration = (TextView)this.itemView.findViewById(R.id.txt_dur);

      this.thumbnail = (ImageView)this.itemView.findViewById(R.id.img_thumb);
      this.menuButton = (ImageView)this.itemView.findViewById(R.id.img_menu);
    }
  }
}
