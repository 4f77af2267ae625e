/*
 * Shows the videos of one playlist as RecyclerView rows, each with title, size, duration,
 * resolution, thumbnail, stored playback progress and a popup menu. The videos list is set from
 * outside this class, and getItemCount returns 0 until it is set. onBindViewHolder reads file data
 * from disk and metadata from metadataCache. On a cache miss it starts a MetadataTask, whose
 * result fills the cache and the row's views. A press on a row's handle starts a drag through
 * DetailsTouchListener, and onItemMove swaps the two rows' stored order both in the database and
 * in the list. The menu button's tag and menuPosition tie a click to the entry the menu actions
 * work on.
 */
package app.playlist.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.admob.ads.FFmpegMeta;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;
import com.mp.videoplayer.video.objct.MediaWrapper;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.util2.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.greenrobot.eventbus.EventBus;
import app.player.core.helper.drag.DragStartListener;
import app.player.core.helper.drag.ItemTouchAdapter;
import app.clip.model.ClipInfo;
import app.playlist.ui2.PlaylistDialogs;
import app.data.playlist.VideoPlaylistDetailEntity;
import app.media.thumb.ThumbnailManager;
import app.video.library.VideoFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VideoDetailsAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, ItemTouchAdapter, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Receives the holder whose drag handle was pressed. DetailsTouchListener calls it on
     * ACTION_DOWN.
     */
    public final DragStartListener dragStarter;
    /**
     * Holds only selected positions as true. Deselecting deletes the key instead of storing false,
     * so any lookup of an unselected position returns the default false.
     */
    public final SparseBooleanArray selectedItems;
    public final SharedPreferences prefs;
    public ArrayList<VideoPlaylistDetailEntity> videos;
    public Context context;
    /**
     * Adapter position of the row whose menu button was last clicked, read by onMenuItemClick. It
     * stays 0 until the first click.
     */
    public int menuPosition = 0;
    /**
     * Keyed by the video path's hashCode, so every row with the same path shares one entry.
     * Nothing in this class removes entries.
     */
    public Map<Integer, ClipInfo> metadataCache = Collections.synchronizedMap(new HashMap<Integer, ClipInfo>());


    public VideoDetailsAdapter(final Context ctx, DragStartListener dragStartListener) {
        this.dragStarter = dragStartListener;
        context = ctx;
        // Private preferences file, read in onBindViewHolder for each file's stored playback
        // progress.
        prefs = ctx.getSharedPreferences("localpref", Context.MODE_PRIVATE);
        VideoFileUtils.daysAgoMillis(3);
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public String getSectionName(int pos) {
        try {
            if (videos != null && videos.get(pos) != null) {
                String f = videos.get(pos).videoPath;
                String name = new File(f).getName();
                if (name != null && name.length() > 0)
                    return String.valueOf(name.charAt(0)).toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        long from = videos.get(fromPosition).id;
        long to = videos.get(toPosition).id;

        int fromOrder = videos.get(fromPosition).position;
        int toOrder = videos.get(toPosition).position;

        Context c = context;
        AppDatabase.getDatabase(c).getVideoPlaylistDao().updateVideoOrder(from, toOrder);
        AppDatabase.getDatabase(c).getVideoPlaylistDao().updateVideoOrder(to, fromOrder);

        // The in-memory positions are swapped too, so a later move reads the new values without
        // reloading from the database.
        videos.get(fromPosition).position = toOrder;
        videos.get(toPosition).position = fromOrder;

        Collections.swap(videos, fromPosition, toPosition);
        // Reports a move rather than a data change, so the RecyclerView repositions the row
        // instead of rebinding everything.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSelected(int actionState) {
    }

    @Override
    public void onItemRangeChanged(int fromPosition, int toPosition) {
    }

    /**
     * Flips one position's selection and rebinds only that row, where onBindViewHolder applies the
     * new selected state.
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
        if (videos != null)
            return videos.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final VideoDetailsHolder playistHolder = (VideoDetailsHolder) holder;
        String path = videos.get(position).videoPath;
        File f = new File(path);
        Uri uri = Uri.fromFile(f);

        if (selectedItems != null) {
            holder.itemView.setSelected(selectedItems.get(position));
        }
        playistHolder.title.setText(new File(path).getName());
        // "0:00" stays until a cached or freshly read duration replaces it.
        playistHolder.duration.setText("0:00");
        // The path tag marks which file this duration view currently belongs to. MetadataTask
        // compares against it, because recycled holders are rebound to other paths.
        playistHolder.duration.setTag(path);

        // A file missing on disk gets the placeholder icon, an empty size and resolution and no
        // progress bar.
        if (f.exists()) {

            try {
                // MetadataTask stores under the same key, so a result read for this path is found
                // on the next bind.
                int cacheKey = path.hashCode();
                ClipInfo clipInfo = metadataCache.get(cacheKey);
                if (clipInfo != null) {
                    String label = clipInfo.getLabel() + clipInfo.getDescription();
                    playistHolder.resolution.setText(label);
                    // title is parsed as the duration. A null or non-numeric value throws
                    // NumberFormatException, which is caught below. The resolution text is already
                    // set at that point and "0:00" remains. The thumbnail code still runs because
                    // it sits outside the try.
                    long dura = Long.parseLong(clipInfo.title);
                    String ti = AppUtils.formatDuration(dura);
                    playistHolder.duration.setText(ti);
                } else {
                    playistHolder.duration.setText("0:00");
                    // On a cache miss the metadata is read off the main thread. The task holds the
                    // two views and writes to them only if the row still shows this path.
                    new MetadataTask(playistHolder.duration, playistHolder.resolution).execute(path);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If ImageLoader already has a disk-cached image for this file URI it displays that.
            // Otherwise ThumbnailManager loads the thumbnail from the path.
            File thumb = ImageLoader.getInstance().getDiskCache().get(uri.toString());
            if (thumb != null && thumb.exists()) {
                ImageLoader.getInstance().displayImage(uri.toString(), playistHolder.thumbnail);
            } else {
                ThumbnailManager.getInstance().loadThumbnail(context, path, playistHolder.thumbnail);
            }

            // Size comes from File.length() on every bind, so it follows the file's current size.
            playistHolder.size.setText(AppUtils.formatFileSize(f.length()));

            // stored playback progress for this file
            int progress = prefs.getInt(path + "prog100", 0);

            // Values 0 and 1 both hide the bar, so only a stored progress of 2 or more is shown.
            // INVISIBLE keeps the bar's space in the layout, so the row height does not change.
            if (progress > 1) {
                playistHolder.progressBar.setProgress(progress);
                playistHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                playistHolder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            // Setting the placeholder explicitly replaces any image left on a recycled row from a
            // previous file.
            playistHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.question));
            playistHolder.size.setText("");
            playistHolder.resolution.setText("");
            playistHolder.progressBar.setVisibility(View.INVISIBLE);
        }


        playistHolder.menuButton.setOnClickListener(this);

        playistHolder.menuButton.setOnClickListener(this);
        // The tag carries this row's holder to onClick, which copies its current position to
        // menuPosition for the popup actions.
        playistHolder.menuButton.setTag(playistHolder);

        // Each bind installs a fresh listener for this holder, replacing the one from the holder's
        // earlier binding.
        playistHolder.dragHandle.setOnTouchListener(new DetailsTouchListener(this, playistHolder));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_menu:
                // getAdapterPosition gives the row's position now, not at bind time. It is
                // NO_POSITION (-1) if the holder has no position, in which case videos.get throws
                // inside onMenuItemClick's try and no action runs.
                menuPosition = ((VideoDetailsHolder) v.getTag()).getAdapterPosition();
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.video_playlist_details);
                popupMenu.show();
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vid_playlist_details, parent, false);
        return new VideoDetailsHolder(itemView);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        try {

            // One entry feeds every action. Its path goes in as a single MediaWrapper for
            // converter and share, as a single string for play, delete and add-to-playlist, and
            // directly for compress and details.
            VideoPlaylistDetailEntity en = videos.get(menuPosition);
            ArrayList<String> files = new ArrayList<>();
            ArrayList<MediaWrapper> me = new ArrayList<>();
            me.add(new MediaWrapper(en.videoPath));
            files.add(en.videoPath);

            switch (item.getItemId()) {

                // Both converter actions use openConverter. The flag is true for the to-MP3 action
                // and false for the cut action.
                case R.id.action_vidtomp3:
                    VideoFileUtils.openConverter(context, me, true);
                    break;
                case R.id.action_vidcompress:
                    VideoFileUtils.openCompressor(context, en.videoPath);
                    break;
                case R.id.action_vidcut:
                    VideoFileUtils.openConverter(context, me, false);
                    break;
                case R.id.action_remove:
                    // Only the database row is deleted here, and videos is left unchanged by this
                    // adapter. The EventBus post tells any subscriber that playlists changed.
                    AppDatabase.getDatabase(context).getVideoPlaylistDao().deleteDetails(en);
                    EventBus.getDefault().post("vidplayslschnged");
                    break;
                case R.id.action_send:
                    VideoFileUtils.shareVideos(context, me);
                    break;
                case R.id.action_play:
                    // Plays the one-element list starting at index 0.
                    VideoFileUtils.playVideos(context, files, 0, true);
                    break;
                case R.id.action_delete:
                    AppUtils.showDeleteDialog(context, files);
                    break;
                case R.id.action_details:
                    VideoFileUtils.showFileInfo(context, new File(en.videoPath));
                    break;
                case R.id.action_addtoplaylist:
                    PlaylistDialogs.showAddToPlaylist(context, files);
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returning false reports the menu click as not handled.
        return false;
    }

    /**
     * Looks up a row's views once at creation so every bind reuses them.
     */
    public class VideoDetailsHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView resolution;
        public final TextView duration;
        public final TextView size;
        public final ImageView menuButton;
        public final ImageView thumbnail;
        public final ImageView dragHandle;
        public final ProgressBar progressBar;

        public VideoDetailsHolder(View v) {
            super(v);

            title = v.findViewById(R.id.txt_title);
            duration = v.findViewById(R.id.txt_duration);
            resolution = v.findViewById(R.id.txt_resolution);
            menuButton = v.findViewById(R.id.img_menu);
            dragHandle = v.findViewById(R.id.img_drag);
            thumbnail = v.findViewById(R.id.img_cover);
            size = v.findViewById(R.id.txt_size);
            ImageView newtag = v.findViewById(R.id.img_new);
            ImageView subtag = v.findViewById(R.id.img_subtle);
            progressBar = v.findViewById(R.id.progressBar3);

        }
    }

    /**
     * Reads duration, width and height for one path on a background thread, stores them in
     * metadataCache and, on the main thread, writes them to the row if it still shows that path.
     */
    public class MetadataTask extends AsyncTask<String, Void, ClipInfo> {
        /**
         * Weak references let a discarded row's views be garbage collected while the read runs.
         * onPostExecute then finds null and writes nothing.
         */
        public final WeakReference<TextView> durationRef;
        public final WeakReference<TextView> resolutionRef;
        private String requestedPath;

        public MetadataTask(TextView duration, TextView resolution) {
            durationRef = new WeakReference<>(duration);
            resolutionRef = new WeakReference<>(resolution);
        }


        @Override
        public ClipInfo doInBackground(String... videoPaths) {
            String videoPath = videoPaths[0];
            // Kept for onPostExecute, which compares it with the duration view's tag.
            requestedPath = videoPath;

            int cacheKey;
            // String.hashCode fails only on a null path, which throws NullPointerException and
            // falls back to key -1.
            try {
                cacheKey = videoPath.hashCode();
            } catch (Exception ex) {
                ex.printStackTrace();
                cacheKey = -1;
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            String duration = null;
            String height = null;
            String width = null;

            try {
                // If setDataSource fails, the catch leaves all three values null, which leads into
                // the FFmpeg fallback below.
                retriever.setDataSource(videoPath);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever's native resources are freed whether or
                    // not reading succeeded.
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // fall back to FFmpeg when the platform retriever gives no duration
            if (duration == null || duration.equals("0")) {
                try {
                    FFmpegMeta ffm = new FFmpegMeta();
                    ffm.setDataSource(videoPath);
                    duration =
                            ffm.extractMeta("duration");
                    // Height and width are replaced by FFmpeg's values here, even if the platform
                    // retriever had returned them.
                    height = ffm.extractMeta("video_height");
                    width = ffm.extractMeta("video_width");
                    ffm.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The result is stored even when every field is null. Later binds then hit the cache
            // and show "0:00" without retrying.
            ClipInfo result = new ClipInfo(duration, width, height);

            // metadataCache is a synchronized map written from the background thread while
            // onBindViewHolder reads it on the main thread.
            if (metadataCache != null) {
                metadataCache.put(cacheKey, result); // Cache for reuse
            }

            return result;
        }

        @Override
        public void onPostExecute(ClipInfo result) {
            try {
                // A cancelled task or a null result leaves the row as it was bound.
                if (isCancelled() || result == null) return;
                TextView rowView = durationRef.get();
                // A recycled row now bound to another file has a different tag, so this late
                // result is dropped. It still sits in metadataCache for the next bind of its path.
                if (rowView == null || !requestedPath.equals(rowView.getTag())) return;

                if (resolutionRef != null) {
                    TextView resolutionTextView = resolutionRef.get();
                    if (resolutionTextView != null) {
                        // Resolution is written before the duration parse, so a bad duration still
                        // leaves the resolution text shown.
                        resolutionTextView.setText(result.getLabel() + result.getDescription());
                    }
                }

                if (durationRef != null) {
                    TextView durationTextView = durationRef.get();
                    if (durationTextView != null) {
                        // A null or non-numeric duration throws here and is caught below.
                        String ti = AppUtils.formatDuration(Long.parseLong(result.title));
                        durationTextView.setText(ti);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
