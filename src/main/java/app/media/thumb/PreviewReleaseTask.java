/*
 * Shuts down a ThumbnailLoader in a fixed order. It flags the loader to rebuild its decoders,
 * forget the last source and stop, then blocks until the worker thread exits. Only after that does
 * it release the platform retriever and the FFmpegMeta, so neither decoder is freed while the loop
 * may still use it.
 */
package app.media.thumb;

import com.admob.ads.FFmpegMeta;

/**
 * Stops the preview loader and releases its retrievers.
 */
public class PreviewReleaseTask implements Runnable {
    public final ThumbnailLoader thumbLoader;

    public PreviewReleaseTask(ThumbnailLoader loader) {
        this.thumbLoader = loader;
    }

    @Override
    public void run() {
        thumbLoader.needsReset = true;
        thumbLoader.lastPath = "";
        thumbLoader.stopped = true;
        try {
            // The loader's current pass ends before its retrievers are released.
            if (thumbLoader.worker != null)
                thumbLoader.worker.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thumbLoader.releaseRetriever();
        try {
            FFmpegMeta ffmpegMeta = thumbLoader.ffmpegMeta;
            if (ffmpegMeta != null)
                ffmpegMeta.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
