/*
 * Drives ThumbnailLoader on its own thread. The shadow retriever holds one frame, and the loader's
 * fields are set by hand before its worker starts. The test waits for the image to appear, then
 * runs the release task and expects the thread to end.
 */
package app.media.thumb;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The seek-bar preview: the loader thread shows the frame at the dragged position until released. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoaderTest {
  @Test
  public void showsTheFrameAtThePositionUntilReleased() throws Exception {
    Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
    // The frame is added at the same time value the loader is given below, so the loader's request
    // matches it.
    ShadowMediaMetadataRetriever.addFrame("/v.mp4", 5_000_000L, frame);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ImageView target = new ImageView(activity);
    ThumbnailLoader loader = new ThumbnailLoader(activity);
    loader.target = target;
    loader.sourcePath = "/v.mp4";
    loader.position = 5_000_000L;
    loader.stopped = false;
    loader.worker = new Thread(loader);
    loader.worker.start();
    // waitFor keeps checking until the loader has put a drawable on the target.
    waitFor(() -> target.getDrawable() != null);
    assertTrue(frame.sameAs(((BitmapDrawable) target.getDrawable()).getBitmap()));
    new PreviewReleaseTask(loader).run();
    // Waits at most 5000 ms; a worker still alive after that means the release did not end its
    // loop.
    loader.worker.join(5000);
    assertFalse(loader.worker.isAlive());
  }
}
