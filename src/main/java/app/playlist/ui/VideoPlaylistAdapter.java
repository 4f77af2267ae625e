/*
 * Lists video playlists in a RecyclerView, showing each playlist's name, video count and a popup
 * menu. The items list is set from outside this class, and getItemCount returns 0 until then. Rows
 * are reordered by dragging: PlaylistTouchListener starts the drag from the handle, and onItemMove
 * commits it by swapping the two playlists' sortOrder in the database and in the list. A menu
 * click records the row's current position in menuPosition. onMenuItemClick then acts on that
 * playlist's id: it shares its videos, plays them, deletes it or renames it.
 */
package app.playlist.ui;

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
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchAdapter;
import app.playlist.ui2.PlaylistDialogs;
import app.data.playlist.VideoPlaylistDetailEntity;
import app.data.playlist.VideoPlaylistEntity;
import app.video.library.VideoFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoPlaylistAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, ItemTouchAdapter {
    public final DragStartListener dragStarter;
    /**
     * Holds only selected positions as true, so lookups of unselected positions return the default
     * false.
     */
    public final SparseBooleanArray selectedItems;
    public Context context;
    public ArrayList<VideoPlaylistEntity> items;
    /**
     * Position of the row whose menu was last opened. It stays 0 until the first click.
     */
    public int menuPosition = 0;

    public VideoPlaylistAdapter(final Context ctx, DragStartListener dragStartListener) {
        dragStarter = dragStartListener;
        context = ctx;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        long from = items.get(fromPosition).id;
        long to = items.get(toPosition).id;

        int fromOrder = items.get(fromPosition).sortOrder;
        int toOrder = items.get(toPosition).sortOrder;

        Context c = context;
        AppDatabase.getDatabase(c).getVideoPlaylistDao().updatePlaylistOrder(from, toOrder);
        AppDatabase.getDatabase(c).getVideoPlaylistDao().updatePlaylistOrder(to, fromOrder);

        items.get(fromPosition).sortOrder = toOrder;
        items.get(toPosition).sortOrder = fromOrder;

        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSelected(int actionState) {
    }

    @Override
    public void onItemRangeChanged(int fromPosition, int toPosition) {
    }

    /**
     * Flips one position's selection and rebinds only that row. Deselecting deletes the key
     * instead of storing false.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final PlaylistHolder playistHolder = (PlaylistHolder) holder;

        if (selectedItems != null) {
            holder.itemView.setSelected(selectedItems.get(position));
        }

        playistHolder.title.setText(items.get(position).name);

        // E.g. a videoCount of 5 gives "5 " followed by the R.string.video text.
        String f = items.get(position).videoCount + " " + context.getResources().getString(R.string.video);

        playistHolder.trackNumber.setText(f);
        playistHolder.menuButton.setOnClickListener(this);

        playistHolder.menuButton.setOnClickListener(this);
        // The tag carries this row's holder to onClick, which reads its current position, so a
        // row moved by dragging acts on the playlist it shows.
        playistHolder.menuButton.setTag(playistHolder);

        playistHolder.dragHandle.setOnTouchListener(new PlaylistTouchListener(this, playistHolder));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_menu:
                // getAdapterPosition yields NO_POSITION (-1) when the holder has no current
                // position. items.get then throws in onMenuItemClick, and the catch drops the
                // action.
                menuPosition = ((PlaylistHolder) v.getTag()).getAdapterPosition();
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.video_playlist);
                popupMenu.show();
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vid_playlist, parent, false);
        return new PlaylistHolder(itemView);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        try {

            switch (item.getItemId()) {

                case R.id.action_send:
                    Context c = context;
                    // The id goes into a one-element array because getMediaForPlaylists takes an
                    // array of playlist ids.
                    long[] f = {items.get(menuPosition).id};
                    ArrayList<MediaWrapper> ee = PlaylistDialogs.getMediaForPlaylists(context, f);
                    VideoFileUtils.shareVideos(c, ee);
                    break;
                case R.id.action_play:
                    Context c2 = context;
                    long[] f2 = {items.get(menuPosition).id};
                    // The playlist's videos are read from the database at click time and played
                    // from index 0, in the order the query returns them.
                    List<VideoPlaylistDetailEntity> videos = AppDatabase.getDatabase(c2).getVideoPlaylistDao().getDetailsByPlaylistIds(f2);
                    ArrayList<String> vidPaths = new ArrayList<>();
                    for (VideoPlaylistDetailEntity video : videos) {
                        vidPaths.add(video.videoPath);
                    }
                    VideoFileUtils.playVideos(c2, vidPaths, 0, true);
                    break;
                case R.id.action_delete:
                    // Deleting and renaming are handed to PlaylistDialogs with the playlist id.
                    // This adapter does not change items itself.
                    PlaylistDialogs.confirmDelete(context, items.get(menuPosition).id);
                    break;
                case R.id.action_rename:
                    PlaylistDialogs.showRename(context, items.get(menuPosition).id, items.get(menuPosition).name);
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returning false reports the menu click as not handled.
        return false;
    }

    /**
     * Holds a playlist row's views, found once when the row is created so every bind reuses them.
     */
    public class PlaylistHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView trackNumber;
        public final ImageView menuButton;
        public final ImageView dragHandle;

        public PlaylistHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.txt_playlist);
            trackNumber = itemView.findViewById(R.id.txt_trackno);
            menuButton = itemView.findViewById(R.id.img_menu);
            ImageView thumbnail = itemView.findViewById(R.id.img_cover);
            dragHandle = itemView.findViewById(R.id.img_drag);

        }
    }
}
