/*
 * Opens the audio editor on a 6-second MP3, waits for its waveform, sets a selection in pixels,
 * and saves once per trim mode through the name dialog. Each output's length is then checked with
 * ffprobe. The second save reuses the selection the first one left.
 */
package tools;

import launcher.Host;
import launcher.HostMedia;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.util.StoragePaths;
import com.mp.videoplayer.R;
import com.mp.videoplayer.cutter.AudioEditor;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The audio cutter: trim by frame copy, extract through ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class CutterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ToolsHost.tearDown();
    }

    /** Saves the editor's selection under the name; gives the file once written. */
    public static File save(AudioEditor editor, String name) throws Exception {
        // Clicking save opens the name dialog; its positive button starts the job, which writes
        // audioDir/name.mp3.
        editor.findViewById(R.id.save_imgbtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tools_name_edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File out = new File(StoragePaths.audioDir, name + ".mp3");
        // The wait needs both the file to exist and the progress text to be GONE, so the file is
        // read only after the job reports it is done.
        Host.waitFor(() -> out.exists() && editor.progressText.getVisibility() == View.GONE);
        return out;
    }

    @Test
    public void trimsAndExtracts() throws Exception {
        ToolsHost.setUp(tmp.newFolder("sdcard"));
        File song = HostMedia.make(tmp.newFolder("Music"), "song.mp3", 6);
        Intent intent = new Intent(ToolsHost.app(), AudioEditor.class)
                .putExtra("url", song.getPath()).putExtra("title", "song").putExtra("artist", "lavfi");
        AudioEditor editor = Robolectric.buildActivity(AudioEditor.class, intent).setup().get();
        // secondsToPixels needs the waveform to be computed, so no selection is set before
        // hasWaveform is true.
        Host.waitFor(() -> editor.waveform != null && editor.waveform.hasWaveform);

        // the selection from 1 s to 3 s, as dragged
        editor.startPos = editor.waveform.secondsToPixels(1.0);
        editor.endPos = editor.waveform.secondsToPixels(3.0);
        File trimmed = save(editor, "trimmed");
        assertEquals("mp3", Media.probe(trimmed, "a").split("\\s+")[0]);
        assertEquals(2.0, Media.duration(trimmed), 0.15);

        ((RadioGroup) editor.findViewById(R.id.rad_grp_trim_mode)).check(R.id.rad_extract);
        File extracted = save(editor, "extracted");
        assertEquals(4.0, Media.duration(extracted), 0.15);
    }
}
