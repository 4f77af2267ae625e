package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.util.StoragePaths;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.ActivityConvert;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Video to MP3 (op 680) and video cut (op 681), each from its opener to the file ffprobe reads. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ToolsHost.tearDown();
    }

    ActivityConvert open(File video, int operation) {
        Intent intent = new Intent(ToolsHost.app(), ActivityConvert.class).putExtra("path", video.getPath()).putExtra("oprtn", operation);
        return Robolectric.buildActivity(ActivityConvert.class, intent).setup().get();
    }

    File save(ActivityConvert convert, String dir) throws Exception {
        String[] before = new File(dir).list();
        convert.findViewById(R.id.btn_xtrct).performClick();
        ToolsHost.waitFor(() -> new File(dir).list() != null && new File(dir).list().length > (before == null ? 0 : before.length)
                && convert.progressBar.getVisibility() != View.VISIBLE);
        File[] files = new File(dir).listFiles();
        return files[files.length - 1];
    }

    @Test
    public void videoToMp3AndCut() throws Exception {
        ToolsHost.setUp(tmp.newFolder("sdcard"));
        File video = Media.make(tmp.newFolder("Movies", "my clips"), "clip one.mp4", 6);
        launcher.HostMedia.registerFile(video.getPath());

        ActivityConvert toMp3 = open(video, 680);
        toMp3.moveStartForward(); // 0.1 s
        File mp3 = save(toMp3, StoragePaths.audioDir);
        assertTrue(mp3.getName(), mp3.getName().endsWith("_320kbps.mp3"));
        String[] probe = Media.probe(mp3, "a").split("\\s+");
        assertEquals("mp3", probe[0]);
        assertEquals(5.9, Double.parseDouble(probe[1]), 0.15);

        ActivityConvert cut = open(video, 681);
        cut.moveEndBackward(); // to 5.9 s
        cut.moveEndBackward(); // to 5.8 s
        File clip = save(cut, StoragePaths.videoDir);
        assertEquals("h264", Media.probe(clip, "v").split("\\s+")[0]);
        assertEquals(5.8, Media.duration(clip), 0.5);
    }
}
