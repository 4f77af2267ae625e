/*
 * Shows artist rows from a cursor in a RecyclerView, with fast-scroll labels taken from the first
 * character of the artist name. bindViewHolder writes the name and a line of track and album
 * counts, and marks the row selected when its position is in selectedPositions. It also wires the
 * menu button to an ArtistOptionsClickListener, which reads listener when tapped. The stored
 * context supplies the localized words in the count line.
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

import java.util.ArrayList;

import core.common.ViewInflater;
import app.player.music.adapter.CursorRecyclerAdapter;

public class ArtistAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {

  /**
   * Held by reference; when null, bind does not touch the row's selected state.
   */
  public final ArrayList<Integer> selectedPositions;
    /**
     * Must be an ArtistFragment when set, because ArtistOptionsClickListener casts it on each tap.
     */
    public ArtistClickListener listener;
    public final Context context;

  public ArtistAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
    super(null);
    this.context = context;
    this.selectedPositions = selectedPositions;
  }


  @Override
  @NonNull
  public String getSectionName(int paramInt) {
    Cursor cursor = this.cursor;
    // The move happens before the try, so a failed move returns the empty label directly;
    // exceptions while reading are printed and also give the empty label. Example: artist Queen
    // gives Q.
    if (cursor != null && cursor.moveToPosition(paramInt)) {
      try {
        String str = cursor.getString(cursor.getColumnIndex("artist"));
        if (str != null && str.length() > 0)
          return String.valueOf(str.charAt(0));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder paramViewHolder, Cursor paramCursor, int paramInt) {
    ArtistViewHolder artistViewHolder = (ArtistViewHolder)paramViewHolder;
    if (paramCursor != null) {
      String artist = paramCursor.getString(paramCursor.getColumnIndex("artist"));
      if (this.selectedPositions != null) {
        // Selection is shown through the row view's selected state rather than a check box.
        artistViewHolder.itemView.setSelected(this.selectedPositions.contains(paramInt));
      }

        // A new listener per bind carries this row's position to the tap handler.
        artistViewHolder.menuButton.setOnClickListener(new ArtistOptionsClickListener(this,artistViewHolder,paramInt));
      artistViewHolder.artistName.setText(paramCursor.getString(paramCursor.getColumnIndex("artist")));
      // The counts are read as strings straight from the cursor. Example: 12 tracks and 3 albums
      // gives 12, the tracks string, three spaces, 3, then the album string.
      artistViewHolder.trackCount.setText(paramCursor.getString(paramCursor.getColumnIndex("number_of_tracks")) +
              " " + this.context.getString(R.string.tracks) + "   " + paramCursor.getString(paramCursor.getColumnIndex("number_of_albums")) + " " + this.context.getString(R.string.album));

    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
    View view = ViewInflater.inflate(paramViewGroup, R.layout.lin_row_artist, paramViewGroup,false);
    return new ArtistViewHolder(view);
  }

  public interface ArtistClickListener {

  }

  /**
   * Looks up the row's child views once per inflated row for reuse on each bind.
   */
  public static class ArtistViewHolder extends RecyclerView.ViewHolder {
    public final TextView artistName;
    public final TextView trackCount;

      public final ImageView menuButton;

    public ArtistViewHolder(View param1View) {
      super(param1View);
      this.artistName = (TextView)this.itemView.findViewById(R.id.txt_artist);
      this.trackCount = (TextView)this.itemView.findViewById(R.id.txt_no_track);
      ImageView imageView = (ImageView)this.itemView.findViewById(R.id.img_cover);
        this.menuButton = (ImageView)this.itemView.findViewById(R.id.img_menu);
    }
  }
}
