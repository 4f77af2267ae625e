/*
 * Backs a RecyclerView of videos on which the user can select several rows, with the same row
 * contents and per-file popup menu as a plain video list. toggleSelection adds or removes a
 * position in selectedItems, binding highlights the selected positions, getSelectedItems turns
 * them back into MediaWrapper objects, and clearSelection empties them. setItems prefetches
 * duration and size from MediaStore into metadataCache for up to 999 paths. Any row still missing
 * metadata when bound starts a MetadataTask, which fills the same cache and updates the row only
 * if the row still shows that path. A menu tap stores the row position in selectedPosition for the
 * chosen action.
 */
package app.playlist.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.admob.ads.FFmpegMeta;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.objct.MediaWrapper;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.clip.model.ClipInfo;
import app.media.thumb.ThumbnailManager;
import app.playlist.ui2.PlaylistDialogs;
import app.video.library.VideoFileUtils;
import core.common.ViewInflater;
import app.util2.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VideoSelectionAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, FastScrollRecyclerView.SectionedAdapter {

    public Context context;

    /**
     * Computed once from VideoFileUtils.daysAgoMillis(3). Files whose last-modified value is
     * greater than this show the "new" badge.
     */
    public final long newThreshold;

    /**
     * Holds only selected positions, each mapped to true, because toggleSelection deletes a key
     * instead of storing false.
     */
    public final SparseBooleanArray selectedItems;
    /**
     * Set by onClick from the menu icon's tag and read by onMenuItemClick to pick the item to act
     * on.
     */
    public int selectedPosition = 0;

    public ArrayList<MediaWrapper> items = null;
    public final SharedPreferences prefs;

    /**
     * Key is String.hashCode() of a path. The map is synchronized because MetadataTask writes to
     * it from a background thread while binding reads it on the main thread. Entries are only ever
     * added, so they outlive calls to setItems.
     */
    public Map<Integer, ClipInfo> metadataCache = Collections.synchronizedMap(new HashMap<Integer, ClipInfo>());

    public VideoSelectionAdapter(Context context, ArrayList<MediaWrapper> items) {
        this.context = context;
        this.items = items;
        this.newThreshold = VideoFileUtils.daysAgoMillis(3);
        this.selectedItems = new SparseBooleanArray();
        this.prefs =context.getSharedPreferences("localpref", 0);
    }

    @Override
    public String getSectionName(int position) {
        try {
            // A null list, a null item or an empty name gives "", and an out-of-range index throws
            // and is caught below with the same result. Otherwise the uppercased first letter is
            // returned, so "video.mp4" gives "V".
            if (items == null || items.get(position) == null) return "";
            String name = items.get(position).name;
            if (name != null && name.length() > 0) return String.valueOf(name.charAt(0)).toUpperCase();
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Each selected position is notified before the map is cleared, because keyAt must still read
     * the old keys. The rebinds run later, see the emptied map and drop every highlight.
     */
    public void clearSelection() {
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                notifyItemChanged(selectedItems.keyAt(i));
            }
        }
        selectedItems.clear();
    }

    /**
     * Returns the items at the selected positions in ascending order, because SparseBooleanArray
     * keeps its keys sorted. A position past the end of the list throws and is caught, and the
     * items gathered so far are returned.
     */
    public ArrayList<MediaWrapper> getSelectedItems() {
        ArrayList<MediaWrapper> list = new ArrayList<>();
        try {
            if (items != null && selectedItems != null) {
                for (int i = 0; i < selectedItems.size(); i++) {
                    int index = selectedItems.keyAt(i);
                    MediaWrapper item = items.get(index);
                    list.add(item);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Stores the new list, prefetches its metadata in one MediaStore query, and refreshes the view
     * even if that query fails.
     */
    public void setItems(ArrayList<MediaWrapper> items) {
        this.items = items;

        try {
            if (items != null) {
                // Caps the query at 999 paths, one bind argument each, which is SQLite's
                // long-standing default limit on host parameters. Items from index 999 on get no
                // prefetch and fall back to MetadataTask when bound.
                final int length = Math.min(items.size(), 999);
                String[] paths = new String[length];
                for (int i = 0; i < length; i++) {
                    paths[i] = items.get(i).path;
                }
                if (length >= 1) {
                    StringBuilder selection = new StringBuilder();
                    // Produces "_data IN (?,?,?)" for three paths, with paths[] supplying the
                    // values for the placeholders.
                    selection.append(MediaStore.Video.Media.DATA + " IN (" + TextUtils.join(",", Collections.nCopies(length, "?")) + ")");

                    Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT},
                            selection.toString()
                            , paths, null);
                    if (cursor != null) {
                        // An empty cursor fails moveToFirst and caches nothing. Otherwise the loop
                        // steps through getCount rows.
                        if (cursor.moveToFirst()) {
                            int rc = cursor.getCount();
                            for (int i = 0; i < rc; i++) {
                                // The same hash of the path that onBindViewHolder looks up, so a
                                // bound row finds this entry only when its path string is
                                // identical.
                                int id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).hashCode();
                                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                                String h = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                                String w = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                                // Skips rows lacking the duration, height or width, and leaves
                                // those items to the background task.
                                if (metadataCache != null && duration != null && h != null && w != null) {
                                    metadataCache.put(id, new ClipInfo(duration, w, h));
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Cancels only pending ThumbnailManager work. The metadata cache and the selection stay as
     * they are.
     */
    public void clearCache() {
        ThumbnailManager.getInstance().cancelAll();
    }

    /**
     * Removing the key instead of storing false keeps size and keyAt counting only selected rows.
     * For example, toggling position 4 twice leaves the map empty. The row is then rebound to show
     * its new state.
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe because onCreateViewHolder always returns a VideoHolder.
        VideoHolder vh = (VideoHolder) holder;
        final MediaWrapper mw = items.get(position);
        vh.titleView.setText(mw.name);

        if (selectedItems != null) {
            // Highlights the row if its position is in the selection map.
            vh.itemView.setSelected(selectedItems.get(position));
        }
        // Tagging must come before the MetadataTask is created. The task remembers this path and
        // ignores its own result if the recycled view now carries a different one.
        vh.durationView.setTag(mw.path);
        try {
            int pathHash = mw.path.hashCode();
            ClipInfo info = metadataCache.get(pathHash);
            if (info != null) {
                // The duration is stored as a millisecond string. A value that does not parse
                // throws and is caught, leaving the placeholder and the resolution in place.
                vh.durationView.setText("0:00");
                String resolution = info.getLabel() + info.getDescription();
                vh.resolutionView.setText(resolution);
                long duration = Long.parseLong(info.title);
                vh.durationView.setText(AppUtils.formatDuration(duration));
            } else {
                // No cached entry: "0:00" is shown until the task reports back.
                vh.durationView.setText("0:00");
                new MetadataTask(vh.durationView, vh.resolutionView).execute(new String[]{mw.path});
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // A thumbnail cached on disk by ImageLoader for this URI is shown directly. Otherwise
        // ThumbnailManager builds one from the path.
        File cf = ImageLoader.getInstance().getDiskCache().get(mw.uri.toString());
        if (cf != null && cf.exists()) {
            ImageLoader.getInstance().displayImage(mw.uri.toString(), vh.coverView);
        } else {
            ThumbnailManager.getInstance().loadThumbnail(context, mw.path, vh.coverView);
        }

        vh.sizeView.setText(AppUtils.formatFileSize(mw.getLength()));
        // The badge shows only for files modified after the cut-off fixed in the constructor, and
        // it is GONE otherwise.
        vh.newView.setVisibility(mw.getLastModified() > newThreshold ? View.VISIBLE : View.GONE);
        vh.menuView.setOnClickListener(this);
        // Stores the position at bind time so onClick knows which row's menu was tapped.
        vh.menuView.setTag(position);

        // Reads the value saved under path + "prog100". A value of 0 or 1 hides the bar but keeps
        // its space, and 2 or more shows it at that progress.
        int prg = prefs.getInt(mw.path + "prog100", 0);
        if(prg > 1) {
            vh.progressView.setProgress(prg);
            vh.progressView.setVisibility(View.VISIBLE);
        } else {
            vh.progressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only taps on the menu icon are handled.
        switch (v.getId()) {
            case R.id.img_menu:
                selectedPosition = (int) v.getTag();
                PopupMenu popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                // Inflates the list menu, then explicitly makes the cut, compress and to-MP3
                // entries visible.
                popup.inflate(R.menu.video_context_list);
                popup.getMenu().findItem(R.id.action_vidcut).setVisible(true);
                popup.getMenu().findItem(R.id.action_vidcompress).setVisible(true);
                popup.getMenu().findItem(R.id.action_vidtomp3).setVisible(true);

                popup.show();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every branch acts on items.get(selectedPosition). Any exception, such as an out-of-range
        // position, is caught and printed, and false is returned for every item.
        try {
            // A one-path list used by the delete and floating-play branches.
            ArrayList<String> list = new ArrayList<>();
            list.add(items.get(selectedPosition).path);

            switch (item.getItemId()) {
                case R.id.action_rename:
                    AppUtils.showRenameDialog(context, items.get(selectedPosition).path);
                    break;
                case R.id.action_delete:
                    AppUtils.showDeleteDialog(context, list);
                    break;
                case R.id.action_send:
                    ArrayList<MediaWrapper> selectedVideo = new ArrayList<>();
                    selectedVideo.add(items.get(selectedPosition));
                    VideoFileUtils.shareVideos(context, selectedVideo);
                    break;
                case R.id.action_details:
                    File file = new File(items.get(selectedPosition).path);
                    VideoFileUtils.showFileInfo(context, file);
                    break;
                case R.id.action_popup:
                    VideoFileUtils.playFloating(context, list, 0);
                    break;
                case R.id.action_vidcut:
                    ArrayList<MediaWrapper> scList = new ArrayList<>();
                    scList.add(items.get(selectedPosition));
                    // The flag is false here and true in the to-MP3 branch, and that flag is the
                    // only difference between the two converter calls.
                    VideoFileUtils.openConverter(context, scList, false);
                    break;
                case R.id.action_vidcompress:
                    VideoFileUtils.openCompressor(context, items.get(selectedPosition).path);
                    break;
                case R.id.action_vidtomp3:
                    ArrayList<MediaWrapper> mpList = new ArrayList<>();
                    mpList.add(items.get(selectedPosition));
                    VideoFileUtils.openConverter(context, mpList, true);
                    break;
                case R.id.action_addtoplaylist:
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(items.get(selectedPosition).path);
                    PlaylistDialogs.showAddToPlaylist(context, paths);
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = ViewInflater.inflate(viewGroup, R.layout.row_video_list, viewGroup, false);
        return new VideoHolder(v);
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView sizeView;
        public final TextView durationView;
        public final TextView resolutionView;
        public final ImageView coverView;
        public final ImageView menuView;
        public final ImageView newView;
        public final ProgressBar   progressView;
        /**
         * Each child view is looked up once per holder, so binding only assigns values to these
         * fields.
         */
        public VideoHolder(View view) {
            super(view);
            titleView = itemView.findViewById(R.id.txt_title);
            sizeView = itemView.findViewById(R.id.txt_size);
            durationView = itemView.findViewById(R.id.txt_duration);
            resolutionView = itemView.findViewById(R.id.txt_resolution);
            coverView = itemView.findViewById(R.id.img_cover);
            menuView = itemView.findViewById(R.id.img_menu);
            newView = itemView.findViewById(R.id.img_new);
            ImageView subtleView = itemView.findViewById(R.id.img_subtle);
            progressView =itemView.findViewById(R.id.progressBar3);
        }
    }


    /**
     * Background metadata reader for one row. It fills metadataCache for the path and updates the
     * row's text only if the row is still bound to that path.
     */
    public class MetadataTask extends AsyncTask {
        /**
         * Weak references keep the task from holding a row's views. A cleared reference just skips
         * that view.
         */
        public final WeakReference<TextView> durationRef;
        public final WeakReference<TextView> resolutionRef;
        /**
         * The path tag captured at creation and checked against the view's current tag before any
         * text is written.
         */
        private final Object boundTag;
        public MetadataTask(TextView durationView, TextView resolutionView) {
            boundTag = durationView != null ? durationView.getTag() : null;
            durationRef = new WeakReference<>(durationView);
            resolutionRef = new WeakReference<>(resolutionView);
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The first element of the String[] passed to execute is the file path.
            String path =  ((String[])params)[0];
            // -1 stands in for a path whose hash cannot be taken, such as a null path.
            int pathHash = getCodeSafely(path);
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String duration = null;
            String h = null;
            String w = null;
            try {
                retriever.setDataSource(path);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs in finally, so the retriever is released whether or not setDataSource
                    // or the extraction threw.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // fall back to FFmpeg when the platform retriever yields no duration
            if (duration == null || duration.equals("0")) {
                try {
                    FFmpegMeta ff = new FFmpegMeta();
                    ff.setDataSource(path);
                    duration = ff.extractMeta("duration");
                    h = ff.extractMeta("video_height");
                    w = ff.extractMeta("video_width");
                    ff.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cached even when fields are null, so rebinding this path reads the cache instead of
            // starting another task.
            ClipInfo info = new ClipInfo(duration, w, h);
            if (metadataCache != null) {
                metadataCache.put(pathHash, info);
            }
            return info;
        }

        @Override
        public void onPostExecute(Object object) {
            ClipInfo info = (ClipInfo) object;
            try {
                if (!isCancelled() && info != null) {
                    TextView boundView = durationRef != null ? durationRef.get() : null;
                    // Stops if the view still exists but carries a tag different from the captured
                    // one, with null tags handled on both sides. The result still stays in the
                    // cache for the next bind.
                    if (boundView != null && (boundTag == null ? boundView.getTag() != null : !boundTag.equals(boundView.getTag()))) {
                        return;
                    }
                    // Resolution comes first, so if parsing the duration throws, the resolution
                    // text is already set.
                    if (resolutionRef != null) {
                        TextView resolutionView = resolutionRef.get();
                        if (resolutionView != null) {
                            resolutionView.setText(info.getLabel() + info.getDescription());
                        }
                    }
                    if (durationRef != null) {
                        TextView durationView = durationRef.get();
                        if (durationView != null) {
                            durationView.setText(AppUtils.formatDuration(Long.parseLong(info.title)));
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the hash of the path, or -1 if computing it throws.
     */
    private int getCodeSafely(String path) {
        try {
            return path.hashCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


}
