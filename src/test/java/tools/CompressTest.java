/*
 * Tests the video compressor activity, opened through ToolsHost, which sets up and tears down the
 * storage and app state. The compress helper selects a mode and clicks save. It waits for a new
 * file in StoragePaths.compressorDir and a hidden progress bar, then returns the newest file,
 * which the checks read with Media. The second test starts a 40-second job, reads its foreground
 * notification, and stops it through the dialog offered by a second save.
 */
package tools;

import launcher.Host;
import launcher.HostMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import android.widget.RadioGroup;

import app.util.StoragePaths;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.ActivityVideoCompressJVC;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The compressor, from a video's menu, in its modes, and Stop ending a running job. */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resets the host state that setUp prepared, after every test.
     */
    @After
    public void tearDown() {
        ToolsHost.tearDown();
    }

    File compress(ActivityVideoCompressJVC compress, int mode) throws Exception {
        ((RadioGroup) compress.findViewById(R.id.compression_radio)).check(mode);
        int before = count();
        compress.findViewById(R.id.btn_xtrct).performClick();
        // Both conditions are required: a new file and a hidden progress bar, so the job has ended
        // before the file is read.
        Host.waitFor(() -> count() > before && compress.progressBar.getVisibility() != View.VISIBLE);
        File[] files = new File(StoragePaths.compressorDir).listFiles();
        // Sorts by modification time, oldest first, so the last element is the file just written.
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files[files.length - 1];
    }

    static int count() {
        String[] names = new File(StoragePaths.compressorDir).list();
        // File.list gives null when the folder does not exist yet, which counts as zero.
        return names == null ? 0 : names.length;
    }

    static String codec(File video) throws Exception {
        // Takes the first whitespace-separated token of Media.probe's output.
        return Media.probe(video, "v").split("\\s+")[0];
    }

    @Test
    public void compressesInEachMode() throws Exception {
        ToolsHost.setUp(tmp.newFolder("sdcard"));
        // The clip goes under sdcard/Movies, inside the folder handed to setUp.
        File video = HostMedia.make(new File(tmp.getRoot(), "sdcard/Movies"), "clip.mp4", 3);
        Intent opened = ToolsHost.pickFromVideoMenu(R.id.action_vidcompress);
        // Picking the menu item must start no other activity.
        assertNull(shadowOf(ToolsHost.app()).getNextStartedActivity()); // the compressor alone
        ActivityVideoCompressJVC compress = Robolectric.buildActivity(ActivityVideoCompressJVC.class, opened).setup().get();

        File small = compress(compress, R.id.compress_small);
        assertEquals("h264", codec(small));
        // Duration must be within 0.2 s of the source's 3 seconds.
        assertEquals(3.0, Media.duration(small), 0.2);
        assertEquals("640,360", Media.dimensions(small));

        ((EditText) compress.findViewById(R.id.custom_res_width)).setText("161");
        ((EditText) compress.findViewById(R.id.custom_res_height)).setText("120");
        // A requested width of 161 comes out as 162, while the height of 120 is kept.
        assertEquals("162,120", Media.dimensions(compress(compress, R.id.compress_resolution_custom)));

        assertEquals(3.0, Media.duration(compress(compress, R.id.compress_size_percent)), 0.2);
        // an empty percent is refused with its warning, and nothing is written
        ((android.widget.TextView) compress.findViewById(R.id.target_percent_edittxt)).setText("");
        int before = count();
        compress.findViewById(R.id.btn_xtrct).performClick();
        // The warning toast is the percent_warning string followed by " 1".
        assertEquals(compress.getString(R.string.percent_warning) + " 1", ShadowToast.getTextOfLatestToast());
        // The file count is unchanged, so the refused save wrote nothing.
        assertEquals(before, count());
        assertEquals(3.0, Media.duration(compress(compress, R.id.compress_quality)), 0.2);
        // The fps mode yields a frame rate of 20/1.
        assertEquals("20/1", Media.frameRate(compress(compress, R.id.compress_fps)));

        // a shape from the crop button crops the frame to it
        compress.findViewById(R.id.crop_button).performClick();
        // Chooses the square shape from the crop menu.
        ToolsHost.pickAppCompat(R.id.m_crop_squre);
        String[] size = Media.dimensions(compress(compress, R.id.compress_small)).split(",");
        // the crop view fits in its frame, whose pixels keep the square to within a source pixel
        assertTrue(compress.videoCropView.getHeight() <= ((View) compress.videoCropView.getParent()).getHeight());
        // Width and height may differ by up to 2 pixels.
        assertEquals(Integer.parseInt(size[0]), Integer.parseInt(size[1]), 2);
    }

    @Test
    public void stopEndsTheRunningFfmpeg() throws Exception {
        // a long job shows its progress in the notification; a second save offers Stop, which ends ffmpeg there
        ToolsHost.setUp(tmp.newFolder("sdcard"));
        // A 40-second source keeps the job running long enough to read its notification and stop
        // it.
        File longVideo = HostMedia.make(tmp.getRoot(), "long.mp4", 40);
        Intent intent = new Intent(ToolsHost.app(), ActivityVideoCompressJVC.class).putExtra("path", longVideo.getPath());
        ActivityVideoCompressJVC running = Robolectric.buildActivity(ActivityVideoCompressJVC.class, intent).setup().get();
        ((RadioGroup) running.findViewById(R.id.compression_radio)).check(R.id.compress_normal);
        int before = count();
        running.findViewById(R.id.btn_xtrct).performClick();
        // Waits until the screen is bound to the command service and some time has been processed.
        Host.waitFor(() -> running.cmdService != null && running.cmdService.getProcessedTime() > 0);
        android.app.Notification progress = shadowOf(running.cmdService).getLastForegroundNotification();
        // Inflates the notification's RemoteViews so the text it shows can be read.
        View shown = progress.contentView.apply(ToolsHost.app(), null);
        assertTrue(((android.widget.TextView) shown.findViewById(R.id.artistalbum)).getText().toString().contains("%"));
        // A second save while the job runs opens the dialog, and its positive button stops the
        // job.
        running.findViewById(R.id.btn_xtrct).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> count() > before && running.progressBar.getVisibility() != View.VISIBLE);
        // Picks the output whose name starts with "long".
        File stopped = new File(StoragePaths.compressorDir).listFiles((dir, name) -> name.startsWith("long"))[0];
        // Stopped early, the output holds less than 30 of the source's 40 seconds.
        assertTrue(Media.duration(stopped) < 30);
        // the progress notification goes with the job, though the screen is still bound
        assertTrue(shadowOf(running.cmdService).isForegroundStopped());
    }
}
