/*
 * Binds the tracks of a playlist to rows showing the title, artist, duration and album art. Rows
 * can be reordered by pressing a drag handle and can open a popup of song actions. A drag swaps
 * the stored position of the two entries in the database and in memory, and all rows are rebound
 * when the drag ends. The fast-scroll bubble shows the first letter of a row's title.
 * TrackMenuClickListener sets selectedPosition before showing the menu, and onMenuItemClick acts
 * on the song at that index.
 */
package app.ui.playlist;

import com.nostra13.universalimageloader.core.ImageLoader;
import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.playlist.ui2.PlaylistUtils;
import app.data.playlist.PlaylistSongEntity;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchAdapter;
import app.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class TrackListAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, ItemTouchAdapter, FastScrollRecyclerView.SectionedAdapter {

    public Context context;

    public final SparseBooleanArray selection;

    /**
     * Must be assigned before rows are bound. Null gives zero rows and an empty section name.
     */
    public ArrayList<PlaylistSongEntity> songs;

    /**
     * Set by TrackMenuClickListener before its popup appears, then read by onMenuItemClick.
     */
    public int selectedPosition = 0;
    /**
     * Called through TrackTouchListener when a row's drag handle is pressed.
     */
    public final DragStartListener dragStartListener;

    public TrackListAdapter(Context context, DragStartListener dragStartListener) {

        this.dragStartListener = dragStartListener;

            this.context = context;

        context.getSharedPreferences("localpref", Context.MODE_PRIVATE);
        selection = new SparseBooleanArray();

        if (MediaUtils.service != null) {
            try {
                MediaUtils.service.getAudioId();
            } catch (Exception e) {}
        }
    }

    @Override
    public String getSectionName(int position) {
        try
        {
            // The title is treated as a path, and only its last segment is used. For example,
            // "rock/blue" gives "B". A null entry, an empty name or any exception yields "".
            if(songs != null && songs.get(position) != null)
            {
                String title = songs.get(position).title;
                String fname = new File(title).getName();
                if(fname != null && fname.length() > 0)
                    return String.valueOf(fname.charAt(0)).toUpperCase();

            }
        }catch (Exception err)
        {
            err.printStackTrace();
        }
        return "";
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMoveFinished(int oldPosition, int newPosition) {
        // Rebinds every row so that the menu and touch listeners capture the rows' new positions.
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Works the same way as the playlist reorder, but on each entry's position field keyed by
        // entry id. Each row gets the other's value in the database and in memory before the two
        // list entries swap.
        long aId = songs.get(fromPosition).id;
        long bId = songs.get(toPosition).id;

        int aIdtime = songs.get(fromPosition).position;
        int bIdtime = songs.get(toPosition).position;

        AppDatabase.getDatabase(context).getPlaylistDao().updateTrackOrder(aId, bIdtime);
        AppDatabase.getDatabase(context).getPlaylistDao().updateTrackOrder(bId, aIdtime);

        songs.get(fromPosition).position = bIdtime;
        songs.get(toPosition).position = aIdtime;
        Collections.swap(songs, fromPosition, toPosition);

        notifyItemMoved (fromPosition, toPosition);
    }


    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder plviewholder = (TrackViewHolder) holder;

        if (selection != null) {
            holder.itemView.setSelected(selection.get(position));
        }

        plviewholder.titleView.setText(songs.get(position).title);
        plviewholder.subtitleView.setText(songs.get(position).artist);
        // The duration is divided by 1000 with integer division before formatting, so 125900
        // becomes 125.
        plviewholder.durationView.setText(MediaUtils.formatDuration(context,
                songs.get(position).duration / 1000));


        // Album art is requested by album id from the media store album art path, and ImageLoader
        // fills the thumbnail.
        String albumart = "content://media/external/audio/albumart/" + songs.get(position).albumId;
        ImageLoader.getInstance().displayImage(albumart, plviewholder.thumbnail);


        // Both listeners capture this bind's position or holder, so a full rebind after a move
        // refreshes them.
        plviewholder.menuView.setOnClickListener(new TrackMenuClickListener(this, position));

        // The play indicator is always hidden here.
        plviewholder.playIndicator.setVisibility(View.INVISIBLE);
        plviewholder.dragHandle.setOnTouchListener(new TrackTouchListener(this, plviewholder));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lin_row_dragdrop_itm, parent, false);
        return new TrackViewHolder(v);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The song id is read for every action, while remove works on the whole entry.
        final long id = songs.get(selectedPosition).songId;
        switch (item.getItemId()) {

            case R.id.action_play:
                MediaUtils.playSongs(context, new long[] {id}, 0, false);
                return true;
            case R.id.action_delete:
                // Deleting requires the context to be an Activity, otherwise the cast throws.
                MediaUtils.deleteSongs((Activity) context, new long[]{id});
                return true;

            case R.id.action_details:

                MediaUtils.showSongDetails(context, id);
                return true;

            case R.id.action_addtoqueue:
                MediaUtils.addSongsToQueue(context, new long[]{id}, 3);
                return true;

            case R.id.action_addtoplaylist:
                PlaylistUtils.addToPlaylist(context, new long[]{id});
                return true;

            case R.id.action_playnext:
                MediaUtils.addSongsToQueue(context, new long[]{id}, 2);
                return true;

            case R.id.action_search:

                MediaUtils.showSearchOrLyrics(context, id, 103);
                return true;

            case R.id.action_ringtone:

                MediaUtils.showSetRingtoneDialog(context, id);
                return true;
            case R.id.action_remove:
                final PlaylistSongEntity song = songs.get(selectedPosition);
                // Only the database entry is deleted. The songs list here is unchanged, and the
                // string event is posted on the default EventBus.
                AppDatabase.getDatabase(context).getPlaylistDao().deleteTrackEntry(song);
                org.greenrobot.eventbus.EventBus.getDefault().post("playslschnged");
                return true;

            case R.id.action_send:

                MediaUtils.shareSongs(context, new long[]{id}, false);
                return true;

            case R.id.action_cut:{

                String[] projection = MediaUtils.songProjection;
                // Passes the file path of the song found by its id to startCut.
                app.util2.AppUtils.startCut(MediaUtils.getSongPath(context, id));
                return true;
            }

            }

        // Menu ids not matched above are reported as not handled.
        return false;
    }



    public class TrackViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView durationView;
        public final ImageView menuView;
        public final ImageView dragHandle;
        public final ImageView thumbnail;
        public ImageView playIndicator;

        public TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.line1);
            subtitleView = itemView.findViewById(R.id.line2);
            durationView = itemView.findViewById(R.id.duration);
            menuView = itemView.findViewById(R.id.img_menu);
            dragHandle = itemView.findViewById(R.id.icon);
            thumbnail =  itemView.findViewById(R.id.img_thumb);
            ImageView thumbnailbg = itemView.findViewById(R.id.img_thumb_bg);

            playIndicator = itemView.findViewById(R.id.play_indicator);
        }

    }

}
