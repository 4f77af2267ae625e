/*
 * Handles a tap on an album row's menu button by collecting the album's track IDs and showing the
 * album context menu for them. onClick reads the adapter's listener at tap time, uses that
 * fragment's adapter to turn the stored position into an album key, and queries the external audio
 * store for matching track IDs. It hands the array to an AlbumMenuItemListener, which handles the
 * chosen menu item. Nothing happens while the adapter has no listener or the key is null.
 */
package app.ui.library;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.mp.videoplayer.R;

import app.filebrowser.AlbumGridFragment;
import app.filebrowser.AlbumMenuItemListener;
import app.util.MediaUtils;

public class AlbumOptionsClickListener implements View.OnClickListener {
    public final AlbumAdapter adapter;
    public final AlbumAdapter.AlbumViewHolder holder;
    /**
     * Row position captured when the row was bound; it is used unchanged at tap time.
     */
    public final int position;

    public AlbumOptionsClickListener(AlbumAdapter  adapter, AlbumAdapter.AlbumViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AlbumAdapter.AlbumClickListener listener = adapter.listener;
        if (listener != null) {
            final View itemView = holder.itemView;
            int position = this.position;
            // The listener is cast to AlbumGridFragment, so it must be that fragment or this throws
            // ClassCastException.
            AlbumGridFragment fragment = (AlbumGridFragment) listener;
            String albumId = fragment.adapter.getItemKey(position);
            if (albumId != null) {
                FragmentActivity activity = fragment.getLifecycleActivity();
                String[] projection = {"_id"};
                int minDuration = MediaUtils.getExcludeSeconds(activity);
                StringBuilder selection = new StringBuilder();
                // Example: if getExcludeSeconds returns 30 the text becomes album_id=? AND
                // duration > 30; with 0 or less only the album filter is used.
                if (minDuration > 0) {
                    selection.append("album_id=? AND duration > " + minDuration);
                } else {
                    selection.append("album_id=? ");
                }
                // The builder goes through appendExcludeFilter before it is turned into text, so
                // anything it appends becomes part of the query.
                MediaUtils.appendExcludeFilter(activity, selection, true);
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String selectionText = selection.toString();
                String[] selectionArgs = new String[1];
                int i = 0;
                // The album key is bound as the single ? argument rather than pasted into the
                // query text.
                selectionArgs[0] = albumId;
                // Sorted by the track column with SQLite's case-insensitive NOCASE collation, so
                // the IDs come out in track order.
                Cursor cursor = MediaUtils.safeQuery(activity, uri, projection, selectionText, selectionArgs, "track COLLATE NOCASE ");
                long[] trackIds;
                if (cursor != null) {
                    int count = cursor.getCount();
                    trackIds = new long[count];
                    // With no rows trackIds stays a zero-length array; otherwise the loop copies
                    // exactly count IDs, one row per step.
                    if (cursor.moveToFirst()) {
                        int idColumn;
                        try {
                            idColumn = cursor.getColumnIndexOrThrow("_id");
                        } catch (IllegalArgumentException e) {
                            idColumn = cursor.getColumnIndexOrThrow("_id");
                        }
                        for (; i < count; i++) {
                            trackIds[i] = cursor.getLong(idColumn);
                            cursor.moveToNext();
                        }
                    }
                    // Closed here because only the copied IDs are used from now on.
                    cursor.close();
                } else {
                    // A null cursor from safeQuery falls back to the shared MediaUtils.emptyIds
                    // array.
                    trackIds = MediaUtils.emptyIds;
                }
                if (trackIds != null) {
                    // The popup is anchored to this row's own menu icon, found through the
                    // holder's item view.
                    PopupMenu menu = new PopupMenu(fragment.getContext(), itemView.findViewById(R.id.img_menu));
                    menu.inflate(R.menu.context_music_album);
                    menu.setOnMenuItemClickListener(new AlbumMenuItemListener(fragment, trackIds));
                    menu.show();
                }
            }
        }
    }

}
