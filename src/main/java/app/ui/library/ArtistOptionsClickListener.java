/*
 * Handles a tap on an artist row's menu button by gathering the artist's track IDs from the
 * external audio store and showing a context menu whose actions an ArtistMenuItemListener carries
 * out. The flow follows the album listener, but the selection is a plain string with no extra
 * exclude filter, and rows are sorted by the track column. Nothing happens while the adapter's
 * listener is null or the fragment's adapter has no key for the position.
 */
package app.ui.library;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.mp.videoplayer.R;

import app.filebrowser.ArtistFragment;
import app.filebrowser.ArtistMenuItemListener;
import app.util.MediaUtils;

public class ArtistOptionsClickListener implements View.OnClickListener {
    public final ArtistAdapter adapter;
    public final ArtistAdapter.ArtistViewHolder holder;
    public final int position;

    public ArtistOptionsClickListener(ArtistAdapter  adapter, ArtistAdapter.ArtistViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ArtistAdapter.ArtistClickListener listener = adapter.listener;
        if (listener != null) {
            final View itemView = holder.itemView;
            int position = this.position;
            // The listener must be an ArtistFragment; that fragment's own adapter maps the
            // position to the artist key.
            ArtistFragment fragment = (ArtistFragment) listener;
            String artistId = fragment.adapter.getItemKey(position);
            if (artistId != null) {
                FragmentActivity activity = fragment.getLifecycleActivity();
                String[] projection = {"_id"};
                int minDuration = MediaUtils.getExcludeSeconds(activity);
                // Example: a value of 45 gives artist_id=? AND duration > 45; 0 or less gives only
                // the artist filter.
                String selection = minDuration > 0 ? "artist_id=? AND duration > " + minDuration : "artist_id=? ";
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] selectionArgs = new String[1];
                int i = 0;
                selectionArgs[0] = artistId;
                // The artist key fills the single ? argument, and rows come back ordered by the
                // track column.
                Cursor cursor = MediaUtils.safeQuery(activity, uri, projection, selection, selectionArgs, "track");
                long[] trackIds;
                if (cursor != null) {
                    int count = cursor.getCount();
                    trackIds = new long[count];
                    // The move result is not checked; with zero rows count is 0, so the loop below
                    // reads nothing.
                    cursor.moveToFirst();
                    int idColumn;
                    try {
                        idColumn = cursor.getColumnIndexOrThrow("_id");
                    } catch (IllegalArgumentException e) {
                        idColumn = cursor.getColumnIndexOrThrow("_id");
                    }
                    // Copies count IDs in cursor order, advancing one row per step.
                    for (; i < count; i++) {
                        trackIds[i] = cursor.getLong(idColumn);
                        cursor.moveToNext();
                    }
                    cursor.close();
                } else {
                    trackIds = MediaUtils.emptyIds;
                }
                if (trackIds != null) {
                    PopupMenu menu = new PopupMenu(fragment.getContext(), itemView.findViewById(R.id.img_menu));
                    // The album context menu layout is reused for artists; only the item listener
                    // differs.
                    menu.inflate(R.menu.context_music_album);
                    menu.setOnMenuItemClickListener(new ArtistMenuItemListener(fragment, trackIds));
                    menu.show();
                }
            }
        }
    }

}
