/*
 * Binds a list of playlists to rows showing the name and the track count. It lets rows be
 * reordered by drag and tapped for a popup menu of actions. A drag swaps the sortOrder of the two
 * rows in the database and in memory, and all rows are rebound once the drag finishes.
 * PlaylistMenuClickListener writes selectedPosition before it shows the menu, and onMenuItemClick
 * reads that position to find the playlist, fetch its song ids and run the chosen action.
 */
package app.ui.playlist;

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

import app.playlist.ui2.PlaylistUtils;
import app.data.playlist.PlaylistEntity;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchAdapter;
import app.util.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;

public class PlaylistAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, ItemTouchAdapter {

    public Context context;

    /**
     * Keys are adapter positions, not playlist ids, and onItemMove does not shift them.
     */
    public final SparseBooleanArray selection;

    /**
     * The caller must assign this list before rows are bound. getItemCount treats null as zero
     * rows.
     */
    public ArrayList<PlaylistEntity> playlists;
    /**
     * Index of the row whose popup was opened last, written by PlaylistMenuClickListener.
     */
    public int selectedPosition = 0;

    public int highlightColor = 0xea2700;

    public PlaylistAdapter(Context context, DragStartListener dragStartListener) {

        this.context = context;
        selection = new SparseBooleanArray();

    }


    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMoveFinished(int oldPosition, int newPosition) {
        // Rebinding every row gives each menu listener its row's new position, since listeners
        // capture the position at bind time.
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Swaps sortOrder values rather than renumbering. For example, moving row 2 (sortOrder 5)
        // onto row 3 (sortOrder 7) stores 7 for row 2's playlist and 5 for row 3's, and that
        // playlist then sits at index 3.
        long aId = playlists.get(fromPosition).playlistId;
        long bId = playlists.get(toPosition).playlistId;

        int aIdtime = playlists.get(fromPosition).sortOrder;
        int bIdtime = playlists.get(toPosition).sortOrder;

        AppDatabase.getDatabase(context).getPlaylistDao().updatePlaylistOrder(aId, bIdtime);
        AppDatabase.getDatabase(context).getPlaylistDao().updatePlaylistOrder(bId, aIdtime);

        playlists.get(fromPosition).sortOrder = bIdtime;
        playlists.get(toPosition).sortOrder = aIdtime;
        Collections.swap(playlists, fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
    }

    public void toggleSelection(int pos) {
        // get with a false default counts an absent key as unselected. Deselecting deletes the key
        // rather than storing false.
        if (selection.get(pos, false)) {
            selection.delete(pos);
        }
        else {
            selection.put(pos, true);
        }
        notifyItemChanged(pos);

    }


    @Override
    public int getItemCount() {
        return playlists != null ? playlists.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder plviewholder = (PlaylistViewHolder) holder;

        if (selection != null) {
            holder.itemView.setSelected(selection.get(position));
        }

        plviewholder.titleView.setText(playlists.get(position).name);
        int trackcount = playlists.get(position).itemCount;

        if(trackcount >0)
        {

             plviewholder.trackCountView.setVisibility(View.VISIBLE);
             // Shows the count, a space, then the localized tracks string, e.g. "12 tracks". A
             // zero count hides the view without keeping its space.
             plviewholder.trackCountView.setText( trackcount + " " + context.getResources().getString(R.string.tracks));


        } else
            plviewholder.trackCountView.setVisibility(View.GONE);

        // The first row's menu icon is hidden but keeps its space, and every later row shows it.
        plviewholder.menuView.setVisibility(position < 1  ? View.INVISIBLE : View.VISIBLE);
         plviewholder.menuView.setOnClickListener(new PlaylistMenuClickListener(this, position));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lin_row_playlist, parent, false);

        return new PlaylistViewHolder(v);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        try{

            // The song ids are looked up before the switch, for every action including rename and
            // delete.
            final long[] list = PlaylistUtils.getSongIdsForPlaylists(context, new long[] { playlists.get(selectedPosition).playlistId });




            switch (item.getItemId()){
                case R.id.action_play:
                    MediaUtils.playSongs(context, list, 0, false);
                    return true;
                case R.id.playlist_next:
                    MediaUtils.addSongsToQueue(context, list, 2);
                    return true;
                case R.id.action_addtoqueue:
                    MediaUtils.addSongsToQueue(context, list, 3);
                    return true;
                case R.id.action_send:
                    MediaUtils.shareSongs(context, list, false);
                    return true;
                case R.id.action_rename:
                    PlaylistUtils.renamePlaylist(context, playlists.get(selectedPosition).playlistId, playlists.get(selectedPosition).name);
                    return true;
                case R.id.action_delete:
                    PlaylistUtils.deletePlaylist(context, playlists.get(selectedPosition).playlistId);
                    return true;

            }

        }catch(Exception err){
            // Any failure, including one in the lookup above, is printed and reported as not
            // handled.
            err.printStackTrace();
            return false;
        }

        // Menu ids not matched above are left unhandled.
        return false;
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView trackCountView;
        public final ImageView menuView;


        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_playlist);
            trackCountView = itemView.findViewById(R.id.txt_trackno);
            menuView = itemView.findViewById(R.id.img_menu);

        }

    }

}
