/*
 * Binds a cursor of media-store audio rows to a track list whose rows show the title, artist,
 * duration and album art, plus a marker on the track now playing. Column indices are cached
 * whenever a new cursor arrives, and binding, selection export and menu handling all read them.
 * Selection is kept by cursor position and exported as song ids. Each row's menu button carries
 * its position as a tag. A click stores that position in menuPosition and opens a popup, and the
 * chosen item acts on the song there; removal goes through the cursor as a play queue.
 */
package app.ui.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.media.queue.QueueCursor;
import app.playlist.ui2.PlaylistUtils;
import app.util.MediaUtils;

import com.mp.videoplayer.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import playback.aidl.IPlaybackService;

public class TrackCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Maps a cursor position to true for each checked row. Unchecking deletes the key, so every
     * stored value is true.
     */
    public final SparseBooleanArray checkedPositions;
    public Cursor cursor;
    public SharedPreferences prefs;
    /**
     * Column indices into the current cursor, set by cacheColumnIndices. They stay 0 until a
     * non-null cursor is supplied.
     */
    public int titleColumn, artistColumn, durationColumn, idColumn, albumIdColumn;

    /**
     * Position of the row whose popup was opened most recently; onClick writes it and
     * onMenuItemClick reads it.
     */
    public int menuPosition = 0;

    public TrackCursorAdapter(Context context, Cursor c, String[] from, int[] to) {

        // The flag value 2 is CursorAdapter's FLAG_REGISTER_CONTENT_OBSERVER.
        super(context, R.layout.lin_row_dragdrop_itm, null, from, to, 2);

        cacheColumnIndices(null);
        checkedPositions = new SparseBooleanArray();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * getColumnIndexOrThrow makes a cursor that lacks any of the five media-store columns fail
     * here rather than during binding. A null cursor leaves the old indices in place.
     */
    public final void cacheColumnIndices(Cursor c) {

        if (c != null) {
            titleColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            artistColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            durationColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            idColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            albumIdColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        }
    }

    public long[] getSelectedIds() {

        Cursor cursor = getCursor();

        if (cursor != null && checkedPositions != null) {

            // Has one slot per checked position, in ascending position order because
            // SparseBooleanArray keeps its keys sorted. A position the cursor can no longer reach
            // yields 0. The loop moves the shared cursor and leaves it on the last checked row.
            // With no cursor the method returns null.
            long[] ids = new long[checkedPositions.size()];

            for (int i = 0; i < checkedPositions.size(); i++) {

                if (cursor.moveToPosition(checkedPositions.keyAt(i))) {
                    ids[i] = cursor.getLong(idColumn);
                } else {
                    ids[i] = 0;
                }
            }

            return ids;
        }

        return null;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        TrackViewHolder holder = (TrackViewHolder) view.getTag();

        int currentPosition = cursor.getPosition();

        if (checkedPositions != null) {

            view.setSelected(checkedPositions.get(currentPosition));
        }

        String current = cursor.getString(titleColumn);

        holder.titleView.setText(current);
        // Duration is stored in milliseconds, so 185000 gives 185 seconds. Anything under 1000
        // gives 0, which is shown as an empty field.
        int secs = cursor.getInt(durationColumn) / 1000;

        if (secs == 0) {

            holder.durationView.setText("");

        } else {

            holder.durationView.setText(MediaUtils.formatDuration(context, secs));
        }

        holder.subtitleView.setText(cursor.getString(artistColumn));

        // Stays -1 when there is no playback service or the remote call fails.
        long playingId = -1;

        IPlaybackService service = MediaUtils.service;
        if (service != null) {
            try {
                // The playing track's id is compared with the row's id to show the play indicator.
                playingId = service.getAudioId();
            } catch (RemoteException ignored) {
            }
        }

        holder.menuButton.setOnClickListener(this);
        // The button carries the row's cursor position so onClick knows which row the menu belongs
        // to; this adapter is the listener for every row.
        holder.menuButton.setTag(currentPosition);

        long albumId = cursor.getLong(albumIdColumn);

        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, holder.thumbView);

        long id = cursor.getLong(idColumn);

        if (id == playingId) {

            holder.playIndicator.setVisibility(View.VISIBLE);

        } else {

            holder.playIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void toggleSelection(int position) {

        if (checkedPositions.get(position, false)) {
            checkedPositions.delete(position);
        } else {
            checkedPositions.put(position, true);
        }

        // Redraws all rows so bindView reapplies the selected state.
        notifyDataSetChanged();
    }

    @Override
    public void changeCursor(Cursor c) {

        // Passing the same cursor again is ignored. For a new cursor, the indices are cached
        // before super.changeCursor so they are in place before the list rebinds.
        if (c != cursor) {

            cacheColumnIndices(c);
            cursor = c;
            super.changeCursor(c);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = super.newView(context, cursor, parent);

        TrackViewHolder holder = new TrackViewHolder();

        holder.titleView = (TextView) view.findViewById(R.id.line1);
        holder.subtitleView = (TextView) view.findViewById(R.id.line2);
        holder.durationView = (TextView) view.findViewById(R.id.duration);
        holder.playIndicator = (ImageView) view.findViewById(R.id.play_indicator);
        holder.menuButton = (ImageView) view.findViewById(R.id.img_menu);
        holder.thumbView = (ImageView) view.findViewById(R.id.img_thumb);
        ImageView background = (ImageView) view.findViewById(R.id.img_thumb_bg);

        // The holder is stored in the view's tag and read back in bindView, so only views created
        // here can be bound.
        view.setTag(holder);

        return view;
    }

    @Override
    public void onClick(View view) {

        // Only the menu button is handled, since it is the only view this adapter registers itself
        // on.
        if (view.getId() == R.id.img_menu) {

            menuPosition = (Integer) view.getTag();

            PopupMenu popupMenu = new PopupMenu(mContext, view);

            popupMenu.setOnMenuItemClickListener(this);

            popupMenu.inflate(R.menu.m_queue);

            popupMenu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        Cursor cursor = getCursor();

        if (cursor == null) {
            return false;
        }

        // Returns false, leaving the pick unhandled, if the cursor is gone or the stored position
        // is out of range, as after rows have been removed.
        if (!cursor.moveToPosition(menuPosition)) {
            return false;
        }

        long itemID = cursor.getLong(idColumn);

        switch (menuItem.getItemId()) {

            case R.id.action_ringtone:

                MediaUtils.showSetRingtoneDialog(mContext, itemID);

                return true;

            case R.id.action_send:

                MediaUtils.shareSongs(mContext, new long[]{itemID}, false);

                return true;

            case R.id.action_cut:

                // Starts the cut action with the song's file path, looked up by id.
                app.util2.AppUtils.startCut(MediaUtils.getSongPath(mContext, itemID));
                return true;

            case R.id.action_delete:

                MediaUtils.deleteSongs((Activity) mContext, new long[]{itemID});

                return true;

            case R.id.action_playnext:

                MediaUtils.addSongsToQueue(mContext, new long[]{itemID}, 2);

                return true;

            case R.id.action_addtoqueue:

                MediaUtils.addSongsToQueue(mContext, new long[]{itemID}, 3);

                return true;

            case R.id.action_addtoplaylist:

                PlaylistUtils.addToPlaylist(mContext, new long[]{itemID});

                return true;
            case R.id.action_search:

                MediaUtils.showSearchOrLyrics(mContext, itemID, 103);

                return true;

            case R.id.action_details:

                MediaUtils.showSongDetails(mContext, itemID);

                return true;

            case R.id.action_play:

                MediaUtils.playSongs(mContext, new long[]{itemID}, 0, false);

                return true;

            case R.id.action_remove:

                int[] list = {menuPosition};

                if (this.cursor != null) {

                    // Removal needs the adapter's cursor to be a QueueCursor, or the cast throws.
                    // A RemoteException from removeItem is dropped, and the list is redrawn
                    // anyway.
                    QueueCursor queueCursor = (QueueCursor) this.cursor;

                    int length = list.length;

                    for (int i = 0; i < length; i++) {

                        int id = list[i];

                        try {

                            queueCursor.removeItem(id);

                        } catch (RemoteException e) {
                        }
                    }

                    notifyDataSetChanged();
                }

                return true;

            default:

                return false;
        }
    }

    public static class TrackViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public TextView durationView;
        public ImageView playIndicator;
        public ImageView thumbView;
        public ImageView menuButton;
    }
}
