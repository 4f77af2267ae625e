/*
 * Backs a RecyclerView list of videos in which each row shows a title, size, duration, resolution,
 * thumbnail, a "new" badge and a saved-progress bar, and opens a popup menu of actions for that
 * one file. setItems stores the list, fills metadataCache from a single MediaStore query keyed by
 * path hash, and then refreshes the list. onBindViewHolder reads that cache, and on a miss it
 * starts a MetadataTask. The task reads the file off the main thread, adds the result to the same
 * cache, and writes it into the row only if the row is still bound to that path. onClick records
 * the row position in selectedPosition, and onMenuItemClick later acts on the item at that
 * position.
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

public class VideoListAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, FastScrollRecyclerView.SectionedAdapter {

    public final Context context;

    /**
     * Cut-off from VideoFileUtils.daysAgoMillis(3), computed once in the constructor. A row shows
     * its badge when the file's last-modified value is greater than this cut-off, so the cut-off
     * stays fixed for the life of the adapter.
     */
    public final long newThreshold;

    /**
     * Keyed by adapter position. onBindViewHolder marks a row's view selected when its position
     * maps to true, and nothing in this class adds entries.
     */
    public final SparseBooleanArray selectedItems;
    /**
     * Position of the row whose menu was opened last. onClick sets it from the menu icon's tag,
     * and onMenuItemClick acts on the item at this index.
     */
    public int selectedPosition = 0;

    public ArrayList<MediaWrapper> items = null;
    public final SharedPreferences prefs;

    /**
     * Maps the String.hashCode() of a path to that path's metadata. It is synchronized because
     * MetadataTask writes to it from a background thread while binding reads it on the main
     * thread. This class only adds entries, so they survive a call to setItems.
     */
    public Map<Integer, ClipInfo> metadataCache = Collections.synchronizedMap(new HashMap<Integer, ClipInfo>());

    public VideoListAdapter(Context context, ArrayList<MediaWrapper> items) {
        this.context = context;
        this.items = items;
        this.newThreshold = VideoFileUtils.daysAgoMillis(3);
        this.selectedItems = new SparseBooleanArray();
        // Mode 0 is Context.MODE_PRIVATE. The file holds the per-path progress values read during
        // binding.
        this.prefs =context.getSharedPreferences("localpref", 0);
    }

    @Override
    public String getSectionName(int position) {
        try {
            // Gives the uppercased first character of the item's name for the fast-scroll bubble,
            // so "clip.mp4" gives "C". A null list, a null item, an empty name or an out-of-range
            // position (caught below) gives "".
            if (items == null || items.get(position) == null) return "";
            String name = items.get(position).name;
            if (name != null && name.length() > 0) return String.valueOf(name.charAt(0)).toUpperCase();
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Replaces the list, then fills metadataCache with one MediaStore query so that rows bound
     * afterwards can skip the background task. notifyDataSetChanged runs even if the query throws.
     */
    public void setItems(ArrayList<MediaWrapper> items) {
        this.items = items;

        try {
            if (items != null) {
                final int length = items.size();
                String[] paths = new String[length];
                for (int i = 0; i < length; i++) {
                    paths[i] = items.get(i).path;
                }
                if (length >= 1) {
                    StringBuilder selection = new StringBuilder();
                    // Builds "_data IN (?,?,?)" with one placeholder per path, so three items bind
                    // the three paths to the three marks. The paths go in as arguments and are
                    // never pasted into the SQL.
                    selection.append(MediaStore.Video.Media.DATA + " IN (" + TextUtils.join(",", Collections.nCopies(length, "?")) + ")");
                    Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT},
                            selection.toString()
                            , paths, null);
                    if (cursor != null) {
                        // moveToFirst handles an empty result, and the loop then advances exactly
                        // getCount rows.
                        if (cursor.moveToFirst()) {
                            int rc = cursor.getCount();
                            for (int i = 0; i < rc; i++) {
                                // The key is the hash of the stored path, the same key
                                // onBindViewHolder computes from mw.path. A cache hit therefore
                                // needs the two path strings to match exactly.
                                int id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).hashCode();
                                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                                String h = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                                String w = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                                // Rows missing the duration, width or height are not cached, so
                                // those items fall to MetadataTask when bound.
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates VideoHolder.
        VideoHolder vh = (VideoHolder) holder;
        final MediaWrapper mw = items.get(position);
        vh.titleView.setText(mw.name);

        if (selectedItems != null) {
            vh.itemView.setSelected(selectedItems.get(position));
        }
        // The path must be set as the tag before any MetadataTask is created. The task captures
        // this tag and drops its result if the recycled view has since been tagged with another
        // path.
        vh.durationView.setTag(mw.path);
        try {
            int pathHash = mw.path.hashCode();
            ClipInfo info = metadataCache.get(pathHash);
            if (info != null) {
                // The placeholder is set before parsing. If Long.parseLong on info.title throws,
                // the catch leaves "0:00" instead of the duration of the row this view showed
                // before.
                vh.durationView.setText("0:00");
                String resolution = info.getLabel() + info.getDescription();
                vh.resolutionView.setText(resolution);
                long duration = Long.parseLong(info.title);
                vh.durationView.setText(AppUtils.formatDuration(duration));
            } else {
                vh.durationView.setText("0:00");
                // Cache miss: "0:00" shows now, and the task fills both text views and the cache
                // later.
                new MetadataTask(vh.durationView, vh.resolutionView).execute(new String[]{mw.path});
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Uses a thumbnail already in the ImageLoader disk cache for this URI if one exists.
        // Otherwise ThumbnailManager builds one from the file path.
        File cf = ImageLoader.getInstance().getDiskCache().get(mw.uri.toString());
        if (cf != null && cf.exists()) {
            ImageLoader.getInstance().displayImage(mw.uri.toString(), vh.coverView);
        } else {
            ThumbnailManager.getInstance().loadThumbnail(context, mw.path, vh.coverView);
        }

        vh.sizeView.setText(AppUtils.formatFileSize(mw.getLength()));
        vh.newView.setVisibility(mw.getLastModified() > newThreshold ? View.VISIBLE : View.GONE);
        // The tag is this row's adapter position at bind time, and onClick copies it into
        // selectedPosition.
        vh.menuView.setOnClickListener(this);
        vh.menuView.setTag(position);

        // Progress is stored under the key path + "prog100" with a default of 0. Only values above
        // 1 show the bar; 0 and 1 hide it with INVISIBLE, which keeps its layout space.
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
        // Only the menu icon, which gets this listener during binding, is handled here.
        switch (v.getId()) {
            case R.id.img_menu:
                selectedPosition = (int) v.getTag();
                PopupMenu popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.video_context_vidcut);
                popup.show();
                break;

        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every action reads items.get(selectedPosition). An out-of-range position or a helper
        // that throws is caught and printed, and the method returns false in every case.
        try {
            // A one-path list shared by the delete and floating-play actions.
            ArrayList<String> list = new ArrayList<>();
            list.add(items.get(selectedPosition).path);

            switch (item.getItemId()) {
                case R.id.action_delete:
                    AppUtils.showDeleteDialog(context, list);
                    break;
                case R.id.action_send:
                    ArrayList<MediaWrapper> selectedVideo = new ArrayList<>();
                    selectedVideo.add(items.get(selectedPosition));
                    VideoFileUtils.shareVideos(context, selectedVideo);
                    break;
                case R.id.action_popup:
                    VideoFileUtils.playFloating(context, list, 0);
                    break;
                case R.id.action_vidcompress:
                    VideoFileUtils.openCompressor(context, items.get(selectedPosition).path);
                    break;
                case R.id.action_vidcut:
                    ArrayList<MediaWrapper> scList = new ArrayList<>();
                    scList.add(items.get(selectedPosition));
                    VideoFileUtils.openConverter(context, scList, false);
                    break;
                case R.id.action_vidtomp3:
                    ArrayList<MediaWrapper> mpList = new ArrayList<>();
                    mpList.add(items.get(selectedPosition));
                    VideoFileUtils.openConverter(context, mpList, true);
                    break;
                case R.id.action_details:
                    File file = new File(items.get(selectedPosition).path);
                    VideoFileUtils.showFileInfo(context, file);
                    break;
                case R.id.action_addtoplaylist:
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(items.get(selectedPosition).path);
                    PlaylistDialogs.showAddToPlaylist(context, paths);
                    break;
                case R.id.action_rename:
                    AppUtils.showRenameDialog(context, items.get(selectedPosition).path);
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
         * Each child view is looked up once here, so binding reuses these fields instead of
         * searching the row again.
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
     * Reads the duration, width and height of one file off the main thread, stores them in
     * metadataCache, and writes them into the row it was started for.
     */
    public class MetadataTask extends AsyncTask {
        /**
         * Weak references let the views of a destroyed row be collected while the task runs. If a
         * reference has been cleared, that view's update is simply skipped.
         */
        public final WeakReference<TextView> durationRef;
        public final WeakReference<TextView> resolutionRef;
        /**
         * The duration view's tag (the row's path) as it was when the task was created, compared
         * again in onPostExecute.
         */
        private final Object boundTag;
        public MetadataTask(TextView durationView, TextView resolutionView) {
            boundTag = durationView != null ? durationView.getTag() : null;
            durationRef = new WeakReference<>(durationView);
            resolutionRef = new WeakReference<>(resolutionView);
        }

        @Override
        public Object doInBackground(Object[] params) {
            String path =  ((String[])params)[0];
            // Taken from the path itself so it equals the key used at bind time. It is -1 when no
            // hash can be taken.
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
                    // Released in finally, so the retriever is freed whether or not setDataSource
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
            // Stored even when some fields are null, so later binds of this path take the cached
            // branch and do not start another task.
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
                    // Goes on only if the view is gone or still carries the same tag, using a
                    // null-safe comparison. For example, a view re-tagged from a.mp4 to b.mp4
                    // keeps the text for b.mp4.
                    if (boundView != null && (boundTag == null ? boundView.getTag() != null : !boundTag.equals(boundView.getTag()))) {
                        return;
                    }
                    // The resolution is written before the duration, so a duration that fails to
                    // parse still leaves the resolution shown.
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
     * Returns the hash of the path, or -1 if taking it throws, as it does for a null path.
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
