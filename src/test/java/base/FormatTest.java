/*
 * Checks the text helpers on fixed inputs: file sizes given in kilobytes, millisecond timecodes,
 * and the numbered list of names shown before a delete.
 */
package base;

import static org.junit.Assert.assertEquals;

import com.mp.videoplayer.R;

import app.util.AppUtils;
import app.video.library.VideoFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** File names and sizes as the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void sizesInKilobytesPickTheirUnit() {
        // Input is in kilobytes: 512 stays KB, 2048 / 1024 gives 2.00 MB, and 1024 * 1536 is 1536
        // MB, giving 1.50 GB, with two decimals above KB.
        assertEquals("512 KB", AppUtils.formatFileSize(512));
        assertEquals("2.00 MB", AppUtils.formatFileSize(2048));
        assertEquals("1.50 GB", AppUtils.formatFileSize(1024 * 1536));
    }

    @Test
    public void timecodeDropsAnEmptyHour() {
        // 65050 ms is 1 min 5 s 50 ms, so the hour is left out; 3600000 ms is exactly one hour and
        // shows it.
        assertEquals("01:05.050", AppUtils.formatTimecode(65050));
        assertEquals("01:00:00.000", AppUtils.formatTimecode(3600000));
    }

    @Test
    public void deleteSummaryNumbersTheNames() {
        String n = System.getProperty("line.separator");
        String videos = RuntimeEnvironment.getApplication().getString(R.string.videos);
        // A single path gets no count prefix, only two line breaks and the numbered file name
        // without its folder.
        assertEquals(n + n + "1.a.mp4", VideoFileUtils.buildSummary(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList("/m/a.mp4"))));
        assertEquals("(2 " + videos + ")" + n + n + "1.a.mp4" + n + "2.b.mkv", VideoFileUtils.buildSummary(
                RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("/m/a.mp4", "/n/b.mkv"))));
    }
}
