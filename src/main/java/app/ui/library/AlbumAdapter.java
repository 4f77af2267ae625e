/*
 * Binds album rows from a media cursor into a RecyclerView list and gives the fast-scroll bar a
 * one-letter label per row. bindViewHolder fills the holder made by onCreateViewHolder from the
 * album, artist and _id columns, and attaches an AlbumOptionsClickListener to the row's menu
 * button. selectedPositions is held by reference, so the caller's changes show at the next bind.
 * listener is public and is read only when a menu button is tapped.
 */
package app.ui.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import core.common.ViewInflater;
import app.player.music.adapter.CursorRecyclerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
  /**
   * Adapter positions whose check box is shown; when null, bind leaves check box visibility
   * untouched.
   */
  public final ArrayList<Integer> selectedPositions;
  public SharedPreferences preferences;
  /**
   * Must be an AlbumGridFragment when set, because AlbumOptionsClickListener casts it to that type
   * on each tap.
   */
  public AlbumClickListener listener;

  public AlbumAdapter(Context paramContext, Cursor paramCursor, ArrayList<Integer> selectedPositions) {
    super(null);
    this.selectedPositions = selectedPositions;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(paramContext);
  }


  /**
   * Reads the album of the row at paramInt, moving the cursor to that row first.
   */
  @Override
  @NonNull
  public String getSectionName(int paramInt) {
    Cursor cursor = this.cursor;
    if (cursor != null) {
      try {
        // A position past the end gives an empty label instead of reading whatever row the cursor
        // was on; any exception while moving or reading is printed and also falls through to the
        // empty label.
        if (!cursor.moveToPosition(paramInt))
          return "";
        String str = cursor.getString(cursor.getColumnIndex("album"));
        // Example: album abbey road gives the label a, kept in its original case; a null or empty
        // album gives the empty label.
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
    AlbumViewHolder albumViewHolder = (AlbumViewHolder)paramViewHolder;
    if (paramCursor != null) {
      String album = paramCursor.getString(paramCursor.getColumnIndex("album"));
      String artist = paramCursor.getString(paramCursor.getColumnIndex("artist"));

        // Each bind makes a new listener, so the tap carries this row's position and a recycled
        // holder drops the listener of its previous row.
        albumViewHolder.menuButton.setOnClickListener(new AlbumOptionsClickListener(this,albumViewHolder,paramInt));

        if (this.selectedPositions != null) {
          // INVISIBLE rather than GONE keeps the space for the box, so rows keep the same layout
          // whether or not they are selected.
          albumViewHolder.checkBox
                  .setVisibility(this.selectedPositions.contains(paramInt) ? View.VISIBLE : View.INVISIBLE);
        }
        long long_album = paramCursor.getLong(paramCursor.getColumnIndex("_id"));

        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + long_album, albumViewHolder.thumbnail);
        albumViewHolder.title.setText(album);
        albumViewHolder.subtitle.setText(artist);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
    View view = ViewInflater.inflate(paramViewGroup, R.layout.lin_row_album_cardview, paramViewGroup,false);
    return new AlbumViewHolder(view);
  }

  /**
   * Declares no methods; it only types the object stored in listener, which the options listener
   * later casts to the fragment.
   */
  public interface AlbumClickListener {

  }

  /**
   * Looks up each child view once per inflated row, so later binds only set values.
   */
  public static class AlbumViewHolder extends RecyclerView.ViewHolder {
    public final CheckBox checkBox;
    public final TextView title;
    public final TextView subtitle;

    public final ImageView thumbnail;
    public final ImageView menuButton;

    public AlbumViewHolder(View param1View) {
      super(param1View);
      ImageView imageView = (ImageView)this.itemView.findViewById(R.id.img_thumb_background);
      this.title = (TextView)this.itemView.findViewById(R.id.txt_title);
      this.subtitle = (TextView)this.itemView.findViewById(R.id.txt_subtitle);

      this.thumbnail = (ImageView)this.itemView.findViewById(R.id.img_thumb);
      this.menuButton = (ImageView)this.itemView.findViewById(R.id.img_menu);
      this.checkBox = (CheckBox)this.itemView.findViewById(R.id.check_box);
    }
  }
}
