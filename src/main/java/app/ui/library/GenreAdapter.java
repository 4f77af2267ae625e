/*
 * Displays genres from an in-memory list of LongStringPair items rather than a cursor. Each bind
 * shows the label and the pair's timestamp field as text. A genre with tracks also shows a song
 * count and the menu button, while an empty genre hides both. The menu button forwards to the
 * row's long click through GenreMenuClickListener, and getSectionName gives an upper-cased first
 * letter for fast scrolling.
 */
package app.ui.library;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import core.common.ViewInflater;
import app.ui.common.LongStringPair;

public class GenreAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {
  public final Context context;
  /**
   * Shared with the caller, so changes to it show only after the adapter is notified, as
   * RecyclerView requires.
   */
  public final ArrayList<LongStringPair> genres;

  public GenreAdapter(Activity mContext, ArrayList<LongStringPair> genres) {
    this.context = mContext;
    this.genres = genres;
  }

  @Override
  public String getSectionName(int paramInt) {
    // An out-of-range index throws inside the try and yields the empty label. Example: label rock
    // gives R.
    if (this.genres != null)
      try {
        String str = ((LongStringPair)this.genres.get(paramInt)).label;
        if (str != null && str.length() > 0)
          return String.valueOf(str.charAt(0)).toUpperCase();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    return "";
  }

  @Override
  public int getItemCount() {
    return this.genres.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
    GenreViewHolder viewHolder = (GenreViewHolder) holder;
    viewHolder.name.setText(((LongStringPair)this.genres.get(i)).label);
    // The timestamp field becomes text by concatenation with an empty string.
    viewHolder.id.setText(((LongStringPair)this.genres.get(i)).timestamp + "");
    int no_of_tracks = ((LongStringPair)this.genres.get(i)).count;
    // Example: a count of 8 shows 8 followed by the songs string; 0 or below hides the count and
    // the button with GONE, so they take no space.
    if (no_of_tracks > 0) {
        viewHolder.menuButton.setVisibility(View.VISIBLE);

        viewHolder.trackCount.setVisibility(View.VISIBLE);
        viewHolder.trackCount.setText(no_of_tracks + " " + this.context.getString(R.string.songs));
    } else {
        viewHolder.menuButton.setVisibility(View.GONE);
        viewHolder.trackCount.setVisibility(View.GONE);
    }
    // Set even when the button is hidden, so a recycled row that shows the button again has a
    // current listener.
    viewHolder.menuButton.setOnClickListener(new GenreMenuClickListener(this, viewHolder));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int paramInt) {
    View view = ViewInflater.inflate(viewGroup, R.layout.lin_row_genres, viewGroup, false);
    return new GenreViewHolder(view);
  }

  public static class GenreViewHolder extends RecyclerView.ViewHolder {
    public final TextView name;
    public final TextView trackCount;
    public final TextView id;
    public final ImageView menuButton;

    public GenreViewHolder(View paramView) {
      super(paramView);
      this.name = (TextView)this.itemView.findViewById(R.id.txt_genre);
      this.trackCount = (TextView)this.itemView.findViewById(R.id.txt_trackno);
      this.id = (TextView)this.itemView.findViewById(R.id.txt_genre_id);
      this.menuButton = (ImageView)this.itemView.findViewById(R.id.img_menu);
    }
  }
}
