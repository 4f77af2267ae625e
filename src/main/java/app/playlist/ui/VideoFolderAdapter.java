/*
 * Builds a folder list from Track entries whose type field picks the row kind: a last-played card
 * (4), a folder row (2), or one of two text headers (5 and 6). getItemViewType and
 * onCreateViewHolder map each type to its layout and holder, and onBindViewHolder fills each kind
 * from the Track's caption or media. A folder's menu button stores its row in selectedPosition and
 * opens a popup, whose item handler then acts on that row's media path. The close button on the
 * last-played card clears a stored preference and posts an event on the default EventBus.
 */
package app.playlist.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.clip.model.Caption;
import app.clip.model.MediaFile;
import app.clip.model.Track;
import app.util2.AppUtils;
import org.greenrobot.eventbus.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.media.thumb.ThumbnailManager;
import app.video.library.VideoFileUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, FastScrollRecyclerView.SectionedAdapter {

    public Context context;
    /**
     * Selected positions are keys mapped to true; an absent key means unselected.
     */
    public final SparseBooleanArray selectedItems;
    public ArrayList<Track> folders;
    /**
     * Index of the folder row whose menu was opened last; onMenuItemClick reads it, so onClick
     * must have set it first.
     */
    public int selectedPosition = 0;
    public final SharedPreferences prefs;
    /**
     * Starts false. While it is false, the last-played cover always loads through
     * ThumbnailManager, even when a cached image exists.
     */
    public boolean cacheEnabled;

    public VideoFolderAdapter(Context context, ArrayList<Track> folders) {
        this.context = context;
        // The folders argument is stored as given; getItemCount treats null as zero rows.
        this.folders = folders;
        // This preferences file holds the per-path progress values read during binding and the
        // "lastplyed" entry that the close button clears.
        prefs = context.getSharedPreferences("localpref", Context.MODE_PRIVATE);

        selectedItems = new SparseBooleanArray();

    }

    @Override
    public String getSectionName(int position) {
        try {
            if (folders != null && folders.get(position).media != null) {
                String name = folders.get(position).media.getFileName();
                if (name != null && name.length() > 0) {
                    return String.valueOf(name.charAt(0)).toUpperCase();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Flips one position's selection and redraws only that row, so binding applies the new
     * selected state.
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
    public int getItemViewType(int position) {

        return folders.get(position).type;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's view type, fixed when the holder was created, picks the branch, so each
        // cast below matches the holder class built for that type.
        int type = holder.getItemViewType();

        switch (type) {
            // last played video
            case 4:
                try {
                    LastPlayedViewHolder itemHolder = (LastPlayedViewHolder) holder;
                    Caption last = folders.get(position).caption;
                    // Without a caption, the card's views keep whatever they already showed.
                    if (last != null) {

                        // The caption's text is used as a file path: its name becomes the title,
                        // and its file URI is the key for both the cache lookup and the displayed
                        // image.
                        File cf = new File(last.text);
                        ((LastPlayedViewHolder) holder).title.setText(cf.getName());


                        // The disk-cache lookup only tests whether an image exists for this URI;
                        // displayImage then loads that image by the same key.
                        File cached = ImageLoader.getInstance().getDiskCache().get(Uri.fromFile(cf).toString());
                        if (cacheEnabled && cached != null && cached.exists()) {
                            ImageLoader.getInstance().displayImage(Uri.fromFile(cf).toString(), ((LastPlayedViewHolder) holder).cover);
                        } else {
                            ThumbnailManager.getInstance().loadThumbnail(context, last.text, itemHolder.cover);
                        }
                        ((LastPlayedViewHolder) holder).duration.setText(AppUtils.formatDuration(last.duration));
                        // Progress is read per file under the path followed by "prog100". Only
                        // values above 1 show the bar: a stored 40 sets the bar to 40, while 0 or
                        // 1 hides it.
                        int position2 = prefs.getInt(last.text + "prog100", 0);
                        if (position2 > 1) {
                            itemHolder.progress.setProgress(position2);
                            itemHolder.progress.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.progress.setVisibility(View.INVISIBLE);
                        }

                        // Only the close button gets this adapter as its listener; onClick handles
                        // it in the img_close branch.
                        itemHolder.closeButton.setOnClickListener(this);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // folder row
            case 2:
                try {
                    FolderViewHolder itemHolder = (FolderViewHolder) holder;
                    MediaFile m1 = folders.get(position).media;

                    if (selectedItems != null) {
                        // Sets the row's selected state on every bind, so a recycled row drops the
                        // previous row's highlight.
                        itemHolder.itemView.setSelected(selectedItems.get(position));
                    }
                    itemHolder.title.setText(m1.getFileName());
                    // Size is set only when positive, so a recycled row can keep the previous
                    // row's size when this media has zero.
                    if (m1.frameCount > 0) {
                        itemHolder.count.setText(m1.frameCount + " " + context.getString(R.string.video));
                    } else {
                        itemHolder.count.setText("");
                    }
                    if (m1.fileSize > 0) {
                        itemHolder.size.setText(AppUtils.formatFileSize(m1.fileSize));
                    }
                    itemHolder.newBadge.setVisibility(m1.isNew ? View.VISIBLE : View.INVISIBLE);


                    // The tag carries this bind-time position to onClick, which stores it in
                    // selectedPosition.
                    itemHolder.menuButton.setOnClickListener(this);
                    itemHolder.menuButton.setTag(position);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // "recently added" header
            case 5:
                // Both header types share one holder and differ only in the fixed string set here.
                try {
                    ((HeaderViewHolder) holder).title.setText(R.string.recently_added);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // "playlist" header
            case 6:
                try {
                    ((HeaderViewHolder) holder).title.setText(R.string.playlist);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_menu:
                selectedPosition = (int) v.getTag();
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(this);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.video_context_folder, popupMenu.getMenu());
                popupMenu.show();
                break;
            case R.id.img_close:
                // Clears the stored "lastplyed" value with a synchronous commit, then posts the
                // plain string event "filedel_showld" for any subscriber. The list itself is not
                // changed here.
                SharedPreferences.Editor prefsEdit = prefs.edit();
                try {
                    prefsEdit.putString("lastplyed", "").commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post("filedel_showld");
                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v;
        // Types 5 and 6 share the header layout; any type not listed falls through to a folder
        // row.
        switch (viewType) {
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_video_last_played, parent, false);
                return new LastPlayedViewHolder(v);
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_allfolder, parent, false);
                return new FolderViewHolder(v);
            case 5:
            case 6:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_allfolder_recentlyadded, parent, false);
                return new HeaderViewHolder(v);
        }
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_allfolder, parent, false);
        return new FolderViewHolder(v);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Only rename returns true to mark the click handled; every other path ends at the
            // final return false.
            if (item.getItemId() == R.id.action_rename) {
                AppUtils.showRenameDialog(context, folders.get(selectedPosition).media.path);
                return true;
            } else if (item.getItemId() == R.id.action_hide) {
                VideoFileUtils.showHideDialog(context, new String[]{folders.get(selectedPosition).media.path});
            } else if (item.getItemId() == R.id.action_details) {
                VideoFileUtils.showFileInfo(context, new File(folders.get(selectedPosition).media.path));
            } else {
                // Every item other than rename, hide and details is passed to handleMenuAction
                // with the media scanned from the row's path; its completion callback does
                // nothing.
                ArrayList<MediaWrapper> mediaWrappers = VideoFileUtils.scanPaths(null, context, new String[]{folders.get(selectedPosition).media.path}, 5, false);
                VideoFileUtils.handleMenuAction(context, mediaWrappers, item.getItemId(), new VideoFileUtils.ActionCallback() {
                    @Override
                    public void onDone() {

                    }
                });

            }
        } catch (Exception exception) {
            // Any failure, such as a selectedPosition past the current list end, is printed, and
            // the click reports unhandled.
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the folder row's views once per inflated row; the thumbnail view is looked up but not
     * kept.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView count;
        public final ImageView menuButton;
        public final ImageView newBadge;
        public final TextView size;

        public FolderViewHolder(View v) {
            super(v);
            title = itemView.findViewById(R.id.txt_title);
            count = v.findViewById(R.id.txt_count);
            size = v.findViewById(R.id.txt_size);
            newBadge = itemView.findViewById(R.id.img_new);
            menuButton = itemView.findViewById(R.id.img_menu);
            ImageView thumbnailView = v.findViewById(R.id.ml_item_thumbnail);

        }
    }

    /**
     * Holds the card's title, cover, close button, duration and progress views. It is static
     * because it uses nothing from the adapter.
     */
    public static class LastPlayedViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageView cover;
        public final ImageView closeButton;
        public final TextView duration;
        public final ProgressBar progress;

        public LastPlayedViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
            cover = itemView.findViewById(R.id.img_cover);
            closeButton = itemView.findViewById(R.id.img_close);
            progress = itemView.findViewById(R.id.progressBar3);
            duration = itemView.findViewById(R.id.txt_duration);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
        }
    }
}
