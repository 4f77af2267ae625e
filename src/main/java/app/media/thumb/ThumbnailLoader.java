/*
 * Runs a worker loop that, until stopped is set, pulls a frame at position from sourcePath and
 * shows it in target on the UI thread. It decodes with MediaMetadataRetriever unless useFfmpeg is
 * set. When the platform retriever cannot open the file or returns no frame, the loop sets
 * useFfmpeg, releases the retriever and ends the run. PreviewReleaseTask stops the loop by setting
 * stopped and joining worker, then releases both decoders.
 */
package app.media.thumb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.admob.ads.FFmpegMeta;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

/**
 * Loads preview frames of a video into an ImageView until stopped.
 */
public class ThumbnailLoader implements Runnable {
    public final Context context;
    /**
     * Volatile because another thread writes it, as PreviewReleaseTask does, while the loop reads
     * it before each pass.
     */
    public volatile boolean stopped = true;
    public long position = 0;
    public String sourcePath;
    public String lastPath = "";
    /**
     * When set, the next pass creates a new decoder object; it is cleared right after that check.
     */
    public Boolean needsReset = false;
    public MediaMetadataRetriever retriever;
    public FFmpegMeta ffmpegMeta;
    public Bitmap frame = null;
    public ImageView target;
    /**
     * Position of the last frame shown. A new frame is fetched only when position differs from it
     * by more than 300.
     */
    public long lastFramePos = 0;
    public Thread worker;
    public boolean useFfmpeg = false;

    public ThumbnailLoader(Context context) {
        this.context = context;
    }

    public final void releaseRetriever() {
        try {
            if (retriever != null)
                retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while(!stopped) {
            // Read again on every pass; only the ffmpeg path scales to these sizes.
            int swidth = MyApplication.instance.getResources()
                    .getDimensionPixelSize(R.dimen.video_preview_width);
            int sheight = MyApplication.instance.getResources()
                    .getDimensionPixelSize(R.dimen.video_preview_height);

            try {
                // create retriever
                if (useFfmpeg) {
                    if (ffmpegMeta == null || needsReset)
                        ffmpegMeta = new FFmpegMeta();
                }
                else {
                    if (retriever == null || needsReset)
                        retriever = new MediaMetadataRetriever();
                }

                needsReset = false;

                // only set the data source when the source path changes
                if (!lastPath.equals(sourcePath)) {
                    // set data source
                    try {
                        if (useFfmpeg)
                            ffmpegMeta.setDataSource(sourcePath);
                        else
                            retriever.setDataSource(sourcePath);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        if (!useFfmpeg) {
                            // if MediaMetadataRetriever fails, switch to ffmpeg and stop this run
                            useFfmpeg = true;
                            // Clearing lastPath makes a non-empty source path differ from it
                            // again, so the next run reopens the same file through ffmpeg.
                            lastPath = "";
                            releaseRetriever();
                            return;
                        }
                    }

                    // Also reached after an ffmpeg setDataSource failure, which is only logged, so
                    // that path is not opened again until sourcePath changes.
                    lastPath = sourcePath;

                }

                // get frame only if time interval criterion is met
                if (Math.abs(position - lastFramePos) > 300) {
                    if (useFfmpeg)
                        frame = ffmpegMeta.getScaledPicAtTime(position, swidth, sheight);
                    else
                        frame = retriever.getFrameAtTime(position);

                    if (frame == null && !useFfmpeg) {
                        // if MediaMetadataRetriever fails, switch to ffmpeg and stop this run
                        useFfmpeg = true;
                        lastPath = "";
                        releaseRetriever();
                        return;
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (target != null)
                                target.setImageBitmap(frame);
                        }
                    });

                    lastFramePos = position;
                }

            } catch (Exception e) {
                // Any other failure is logged, and the loop tries again on the next pass while
                // stopped is false.
                e.printStackTrace();
            }
        }
    }
}
