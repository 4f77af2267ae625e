/*
 * Loads video thumbnails into ImageViews on background AsyncTasks and ties each view to the task
 * that is loading it. loadThumbnail puts a ThumbnailDrawable placeholder into the view, holding a
 * weak reference to its ThumbnailTask. getLoadingTask reads that reference back, so a repeat
 * request for the same path is skipped and a request for another path cancels the old task. Each
 * task tries a MediaStore thumbnail, then a MediaMetadataRetriever frame, then an FFmpegMeta
 * frame, and crops and scales the result. It caches the bitmap in the image loader's memory cache
 * and sets it only if the view still points to that task.
 */
package app.media.thumb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.admob.ads.FFmpegMeta;
import com.mp.videoplayer.R;

import app.util2.AppUtils;
import app.video.library.VideoFileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailManager {
    public static final String TAG = "c";
    /**
     * Created lazily by getInstance and then returned to every caller, so pendingTasks is one list
     * shared by all users.
     */
    public static ThumbnailManager instance;

    /**
     * A task is added when started and removed only when loadThumbnail replaces it or cancelAll
     * clears the list; finished tasks stay until then.
     */
    public List<AsyncTask> pendingTasks = new ArrayList<>();

    /**
     * Placeholder drawable that keeps a reference to the task loading its thumbnail.
     */
    public class ThumbnailDrawable extends BitmapDrawable {
        /**
         * A weak reference: once nothing else holds the task, get() can return null, and the view
         * then counts as having no loading task.
         */
        public final WeakReference<ThumbnailTask> taskRef;

        public ThumbnailDrawable(Resources res,
                                 ThumbnailTask task) {
            super(res);
            taskRef = new WeakReference<>(task);
        }
    }

    public static ThumbnailManager getInstance() {
        if (instance == null) {
            instance = new ThumbnailManager();
        }

        return instance;
    }

    /**
     * Gets an AsyncTask thumbnail task associated with an ImageView.
     *
     * @param imageView ImageView
     * @return AsyncTask, if any, associated with the ImageView
     */
    public final ThumbnailTask getLoadingTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            // Any other drawable, including the bitmap a finished task set, means no task is
            // loading for this view.
            if (drawable instanceof ThumbnailDrawable) {
                final ThumbnailDrawable idrawable = (ThumbnailDrawable) drawable;
                return idrawable.taskRef.get();
            }
        }

        return null;
    }

    public void loadThumbnail(Context context,
                              String path,
                              ImageView imageView) {
        boolean loadT = true;
        ThumbnailTask loadTask = getLoadingTask(imageView);

        // path is only assigned when doInBackground starts. A task still waiting to run therefore
        // has a null path and is replaced even for the same path.
        if (loadTask != null) {
            // Compares contents, so an equal path in a different String object keeps the
            // running load.
            if (loadTask.path != null && loadTask.path.equals(path)) {
                // task with same path
                loadT = false;
            } else {
                // get rid of it
                pendingTasks.remove(loadTask);
                loadTask.cancel(true);
            }
        }

        // The placeholder is set before execute, so getLoadingTask finds the new task at once and
        // any replaced task fails the check in onPostExecute.
        if (loadT) {
            // start loading thumbnail
            ThumbnailTask mTask = new ThumbnailTask(imageView, context);
            pendingTasks.add(mTask);

            imageView.setImageDrawable(new ThumbnailDrawable(context.getResources(), mTask));

            // The array itself becomes the varargs parameter array, which is why doInBackground
            // can cast it back to String[].
            mTask.execute(new String[]{path});
        }
    }

    public void cancelAll() {
        for (AsyncTask task : pendingTasks) {
            if (task != null) {
                // Only RUNNING tasks are cancelled. Tasks still PENDING or already finished are
                // dropped from the list without a cancel call.
                if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    task.cancel(true);
                }
            }
        }

        pendingTasks.clear();
    }

    public class ThumbnailTask extends AsyncTask {
        // file path
        public String path;
        public WeakReference<ImageView> targetRef;
        public Context context;

        public ThumbnailTask(ImageView imgV, Context context) {
            targetRef = new WeakReference<>(imgV);
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Each isCancelled check stops work before the next costly step. A cancelled task
            // returns null, and AsyncTask then skips onPostExecute for it.
            if (isCancelled()) {
                return null;
            }

            String[] params = (String[]) objects;
            path = params[0];

            final Bitmap thumb;

            // The width is the size handed to cropAndScaleThumbnail for all three sources.
            int width = context.getResources()
                    .getDimensionPixelSize(R.dimen.grid_card_thumb_width);
            int height = context.getResources()
                    .getDimensionPixelSize(R.dimen.grid_card_thumb_height);

            Bitmap fixCenterThumb = null;
            try {
                // try MediaStore
                long videoId = VideoFileUtils.findVideoId(path, context.getContentResolver());

                // A non-positive id means no MediaStore entry was found for the path, so the
                // retriever fallback runs.
                if (videoId > 0) {
                    fixCenterThumb = MediaStore.
                            Video.
                            Thumbnails.
                            getThumbnail(
                                    context.getContentResolver(),
                                    videoId,
                                    MediaStore.Video.Thumbnails.MINI_KIND,
                                    null);

                    if (isCancelled()) {
                        return null;
                    }
                    fixCenterThumb = AppUtils.cropAndScaleThumbnail(fixCenterThumb, width);
                }
            }
            catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error rather than an Exception, so it needs its own
                // catch. In either case fixCenterThumb keeps its last value, and the next source
                // runs only if it is still null.
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (isCancelled()) {
                return null;
            }

            // if none found, try MediaMetadataRetriver and fix center
            if (fixCenterThumb == null) {
                try {
                    MediaMetadataRetriever retriver = new MediaMetadataRetriever();
                    try {
                        retriver.setDataSource(path);
                        // The frame time is parseSizeLimit applied to the duration metadata string
                        // of the file.
                        long thumbNailAt = VideoFileUtils.parseSizeLimit(
                                retriver.
                                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                        if (isCancelled())
                            return null;
                        fixCenterThumb = AppUtils.cropAndScaleThumbnail(retriver.getFrameAtTime(thumbNailAt), width);
                    } finally {
                        // Also reached when getting the frame throws or the task is cancelled.
                        retriver.release();
                    }
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isCancelled()) {
                return null;
            }

            // Not able to find any thumbnail, without blocking.
            // Let us use ffmpegMeta to find it.
            if (fixCenterThumb == null) {
                try {
                    FFmpegMeta ffmpegMeta = new FFmpegMeta();
                    try {
                        ffmpegMeta.setDataSource(path);
                        // Same as the retriever step, but the duration comes from the "duration"
                        // key and the frame from getPicAtTime.
                        long thumbNailAt = VideoFileUtils.parseSizeLimit(ffmpegMeta.extractMeta("duration"));

                        if (isCancelled())
                            return null;
                        fixCenterThumb = AppUtils.cropAndScaleThumbnail(ffmpegMeta.getPicAtTime(thumbNailAt), width);
                    } finally {
                        ffmpegMeta.release();
                    }
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isCancelled()) {
                return null;
            }

            thumb = fixCenterThumb;

            // store the thumbnail in the image loader's cache and return the cached copy
            if (thumb != null) {
                try {
                    // The cache key is the file URI string of the path. The value read back from
                    // the cache is returned; if caching throws, the uncached bitmap is returned
                    // further below.
                    Uri fileURI = Uri.fromFile(new File(path));
                    ImageLoader.getInstance().getMemoryCache().put(fileURI.toString(), thumb);

                    // read back from the cache
                    return ImageLoader.getInstance().getMemoryCache().get(fileURI.toString());
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isCancelled()) {
                return null;
            }

            return thumb;
        }

        @Override
        public void onPostExecute(Object value) {
            Bitmap bitmap = (Bitmap) value;

            // Catches a cancel that arrives after doInBackground has already finished.
            if (isCancelled()) {
                return;
            }

            if (bitmap == null) {
                return;
            }

            if (targetRef != null) {
                ImageView mImageView = targetRef.get();

                if (mImageView != null) {
                    ThumbnailTask loadingTask = getLoadingTask(mImageView);
                    // only the task still attached to the view may set its image
                    if (this == loadingTask) {
                        // The bitmap replaces the placeholder, which detaches the task from the
                        // view. A later loadThumbnail for the same path therefore starts a new
                        // task.
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

}
