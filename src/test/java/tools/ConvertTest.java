/*
 * Drives the converter screen end to end over a temporary storage root. Each case opens the screen
 * from a list menu, the player menu or a direct intent, clicks save, and finds the output by
 * diffing the target folder's file names before and after. Outputs are checked through ffprobe in
 * Media, then through the result list or sheet the screen shows, ending at the ringtone setting or
 * the player launch. setUp points external storage at the temporary folder and grants permissions
 * before any screen is built.
 */
package tools;

import launcher.Host;
import launcher.HostMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.clip.fragment.ClipResultFragment;
import app.util.StoragePaths;
import app.video.core.dialog.AudioResultDialog;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.ActivityConvert;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Video to MP3 (op 680) from a list's menu and video cut (op 681) from the player's, to the files ffprobe reads and the result lists. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A 6-second video made fresh for each case; the 5.9 s and 5.8 s checks below count from its
     * length.
     */
    File video;

    @Before
    public void setUp() throws Exception {
        File storage = tmp.newFolder("sdcard");
        ToolsHost.setUp(storage);
        // The folder and file names hold spaces, so every path handed to the tools carries them.
        video = HostMedia.make(new File(storage, "Movies/my clips"), "clip one.mp4", 6);
    }

    @After
    public void tearDown() {
        // ToolsHost.tearDown clears the bindRealServices property that setUp set, so it does not
        // carry into other classes' runs.
        ToolsHost.tearDown();
    }

    static ActivityConvert open(Intent intent) {
        return Robolectric.buildActivity(ActivityConvert.class, intent).setup().get();
    }

    /**
     * File.list gives null for a folder not yet made; an empty set keeps the before/after size
     * comparison in save working in that case.
     */
    static Set<String> names(String dir) {
        String[] names = new File(dir).list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** Saves, and gives the file that the job added to the folder. */
    File save(ActivityConvert convert, String dir) throws Exception {
        // The snapshot is taken before the click, so the set difference holds only what the job
        // wrote. Waiting for the progress bar to leave as well as for a new name means the job has
        // finished, not just created the file.
        Set<String> before = names(dir);
        convert.findViewById(R.id.btn_xtrct).performClick();
        Host.waitFor(() -> names(dir).size() > before.size() && convert.progressBar.getVisibility() != View.VISIBLE);
        Set<String> added = names(dir);
        added.removeAll(before);
        return new File(dir, added.iterator().next());
    }

    @Test
    public void videoToMp3FromTheListThenSetAsRingtone() throws Exception {
        // pickFromVideoMenu hosts the recently added list, opens the first row's menu, picks the
        // MP3 item and returns the intent that started.
        ActivityConvert toMp3 = open(ToolsHost.pickFromVideoMenu(R.id.action_vidtomp3));
        toMp3.findViewById(R.id.btn_rpt_left_max).performClick(); // start at 0.1 s
        File mp3 = save(toMp3, StoragePaths.audioDir);
        assertTrue(mp3.getName(), mp3.getName().endsWith("_320kbps.mp3"));
        // Splitting on any whitespace gives the codec name at index 0 and the duration at index 1.
        String[] probe = Media.probe(mp3, "a").split("\\s+");
        assertEquals("mp3", probe[0]);
        // The 6 s source with its start moved to 0.1 s leaves 5.9 s, with 0.15 s of slack.
        assertEquals(5.9, Double.parseDouble(probe[1]), 0.15);

        // the result list shows the MP3; its menu makes it the ringtone
        AudioResultDialog result = (AudioResultDialog) toMp3.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        // The newly written MP3 is the first path in the result list's adapter.
        assertEquals(mp3.getPath(), result.adapter.paths.get(0));
        result.recyclerView.getChildAt(0).findViewById(R.id.img_menu).performClick();
        // pickAppCompat clicks the matching item in the last popup and idles the main looper, so
        // its handler has run before the dialog is fetched.
        ToolsHost.pickAppCompat(R.id.action_setring);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The setting is written asynchronously, so the wait comes before it is read as a content
        // URI.
        Host.waitFor(() -> Settings.System.getString(ToolsHost.app().getContentResolver(), Settings.System.RINGTONE) != null);
        Uri ringtone = Uri.parse(Settings.System.getString(ToolsHost.app().getContentResolver(), Settings.System.RINGTONE));
        // The MediaStore row behind that URI must point at the MP3 and carry IS_RINGTONE = 1.
        try (android.database.Cursor row = ToolsHost.app().getContentResolver().query(ringtone,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(mp3.getPath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void aNameWithoutAnExtensionIsKeptWholeInTheMp3Name() throws Exception {
        // A copy named "clip" with no dot; registering it adds the path to the media store.
        File bare = new File(video.getParentFile(), "clip");
        java.nio.file.Files.copy(video.toPath(), bare.toPath());
        HostMedia.registerFile(bare.getPath());
        // Opens the converter straight from an intent with the path and the MP3 operation code,
        // skipping the list menu.
        ActivityConvert toMp3 = open(new Intent(ToolsHost.app(), ActivityConvert.class).putExtra("path", bare.getPath()).putExtra("oprtn", 680));
        // The output name starts with the whole "clip" followed by a dash, so no part of the name
        // was dropped as if it were an extension.
        assertTrue(save(toMp3, StoragePaths.audioDir).getName().startsWith("clip-"));
    }

    @Test
    public void cutFromThePlayerShowsTheClipReadyToPlay() throws Exception {
        // The player is started the way a file opened from elsewhere would start it, by
        // ACTION_VIEW on a file URI.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).setClass(ToolsHost.app(), VideoPlayActivity.class);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, view).setup().get();
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_vidcut));
        // The cut item starts the converter; its intent is taken from the application's queue of
        // started activities.
        ActivityConvert cut = open(shadowOf(ToolsHost.app()).getNextStartedActivity());
        cut.findViewById(R.id.btn_rpt_rght_min).performClick(); // end at 5.9 s
        cut.findViewById(R.id.btn_rpt_rght_min).performClick(); // end at 5.8 s
        File clip = save(cut, StoragePaths.videoDir);
        assertEquals("h264", Media.probe(clip, "v").split("\\s+")[0]);
        // The probed length must lie within 0.5 s of 5.8 s.
        assertEquals(5.8, Media.duration(clip), 0.5);

        // the result sheet lists the clip; a tap plays it
        ClipResultFragment sheet = (ClipResultFragment) cut.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        // The sheet fills its rows after the click returns, so the check waits for loaded and
        // exactly one row.
        Host.waitFor(() -> sheet.loaded && sheet.recyclerView.getChildCount() == 1);
        assertEquals(clip.getPath(), sheet.adapter.items.get(0).path);
        sheet.recyclerView.getChildAt(0).performClick();
        // Tapping the row starts the player and leaves the clip path first in the pending
        // playlist.
        assertEquals(VideoPlayActivity.class.getName(), shadowOf(ToolsHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(clip.getPath(), MyApplication.AppState.pendingPlaylist.get(0));
    }
}
