/*
 * Shows Track rows whose media describe folders, with per-position selection and a popup menu on
 * each row. onBindViewHolder fills each row and tags its menu button with the row position.
 * onClick reads that tag into menuPosition and opens the menu. onMenuItemClick then loads videos
 * from that row's media path and passes them, with the chosen item id, to
 * VideoFileUtils.handleMenuAction. The adapter is the click and menu listener for every row, so
 * menuPosition is the state that links opening a popup to the item picked in it.
 */
package app.playlist.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;

import app.clip.fragment.Constants;
import app.clip.model.MediaFile;
import app.clip.model.Track;
import app.util.AppUtils;
import app.video.library.VideoFileUtils;

import java.util.ArrayList;

public class LockedFolderAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    public Context context;
    /**
     * Selected positions are keys mapped to true; an absent key means unselected, because
     * toggleSelection deletes keys instead of storing false.
     */
    public final SparseBooleanArray selectedItems;
    public ArrayList<Track> folders;
    /**
     * Row index captured when a menu button is clicked; onMenuItemClick reads it, so onClick must
     * have set it before any menu item fires.
     */
    public int menuPosition = 0;

    public LockedFolderAdapter(Context context, ArrayList<Track> folders) {
        this.context = context;
        // The folders argument is stored and its rows are shown.
        this.folders = folders;

        selectedItems = new SparseBooleanArray();

    }

    /**
     * Flips one position and redraws only that row. Calling it twice on position 3 first stores 3
     * as true and then removes the key, so onBindViewHolder marks the row selected and then
     * unselected.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);

        } else {
            selectedItems.put(position, true);
        }

        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        if (folders != null) {
            return folders.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        LockedFolderViewHolder itemHolder = (LockedFolderViewHolder) holder;
        try {
            MediaFile m1 = folders.get(position).media;

            // A Track with null media leaves the row's views as they were.
            if (m1 != null) {
                if (selectedItems != null) {
                    itemHolder.itemView.setSelected(selectedItems.get(position));
                }
                // Names of media under Constants.hiddenDirPath pass through AppUtils.safeResult
                // before display; other names are shown as returned.
                if (m1.path.startsWith(Constants.hiddenDirPath)) {
                    itemHolder.title.setText(AppUtils.safeResult(m1.getFileName()));
                } else {
                    itemHolder.title.setText(m1.getFileName());
                }
                // A count of zero or less clears the text instead of showing a number, so a
                // recycled row does not keep the previous row's count.
                if (m1.frameCount > 0) {
                    itemHolder.count.setText(m1.frameCount + " " + context.getString(R.string.video));
                } else {
                    itemHolder.count.setText("");
                }
                itemHolder.newBadge.setVisibility(m1.isNew ? View.VISIBLE : View.INVISIBLE);


                // The tag carries the bind-time position to onClick, so it matches the list as it
                // was when this row was last bound.
                itemHolder.menuButton.setOnClickListener(this);
                itemHolder.menuButton.setTag(position);
            }
        } catch (Exception e) {
            // Any exception while binding, such as a position past the list end, is printed, and
            // the row may be left partly filled.
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_menu:
                menuPosition = (int) v.getTag();
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(this);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.video_context_locked_folder, popupMenu.getMenu());
                popupMenu.show();
                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_allfolder, parent, false);
            return new LockedFolderViewHolder(v);

    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the menu row's own media path is loaded, so the chosen action applies to that
        // single path.
        ArrayList<MediaWrapper> mediaWrappers = VideoFileUtils.loadVideosFromPaths(context, new String[]{folders.get(menuPosition).media.path});
        VideoFileUtils.handleMenuAction(context, mediaWrappers, item.getItemId(), new VideoFileUtils.ActionCallback() {
            @Override
            public void onDone() {

            }
        });
        // Returning false reports the click as not consumed, and the callback above does nothing
        // on completion, so the list is not refreshed here.
        return false;
    }

    /**
     * Finds the row's title, count, badge and menu views once per inflated row, so binding does
     * not search the view tree again.
     */
    public class LockedFolderViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView count;
        public final ImageView menuButton;
        public final ImageView newBadge;

        public LockedFolderViewHolder(View v) {
            super(v);
            title = itemView.findViewById(R.id.txt_title);
            count = v.findViewById(R.id.txt_count);

            newBadge = itemView.findViewById(R.id.img_new);

            menuButton = itemView.findViewById(R.id.img_menu);
            ImageView thumbnailView = v.findViewById(R.id.ml_item_thumbnail);

        }
    }
}
