/*
 * Binds rows of a cursor that mixes artists, albums and tracks, using the mime_type column to
 * choose title and subtitle, in a track-row layout with its menu icon hidden.
 */
package app.ui.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.mp.videoplayer.R;

/**
 * Rows of the media-search cursor: an artist, an album (with its artist) or a track (with its
 * artist and album), told apart by the mime_type column.
 */
public class SearchCursorAdapter extends CursorAdapter {
    public int accentColor;

    /**
     * The from and to arrays are ignored, and flags 0 register no content observer.
     */
    public SearchCursorAdapter(Context context, Cursor cursor, String[] from, int[] to) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.lin_row_item_track, parent, false);
        view.findViewById(R.id.img_menu).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Each column is looked up by name, so a cursor missing one makes getColumnIndexOrThrow
        // throw.
        String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
        TextView title = view.findViewById(R.id.txt_title);
        TextView subtitle = view.findViewById(R.id.txt_subtitle);
        if ("artist".equals(mime)) {
            title.setText(artist);
            subtitle.setText(R.string.artist);
        } else if ("album".equals(mime)) {
            title.setText(album);
            subtitle.setText(artist);
        } else {
            title.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
            subtitle.setText(artist + " | " + album);
        }
        // A colour of 0 leaves the subtitle colour as it already is.
        if (accentColor != 0) subtitle.setTextColor(accentColor);
    }
}
