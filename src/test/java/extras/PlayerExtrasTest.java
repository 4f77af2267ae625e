/*
 * Opens the real VideoPlayActivity on generated media files and drives its menus, dialogs and
 * click actions. It checks the effects on the subtitle view, the preferences, the playback engine
 * and system services. start grants storage permissions and puts the paths into
 * AppState.pendingPlaylist before launch, then runs a second of main-looper time for setup. Dialog
 * fragments are found by tag after an idle, and engine casts the view's media player so tests can
 * read its fields. Changes that appear only later, such as subtitle text or saved screenshots, are
 * awaited with waitFor.
 */
package extras;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.clip.fragment.QueueDialog;
import app.subtitles.download.EqualizerDialog;
import app.subtitles.download.PlaybackSpeedDialog;
import app.subtitles.download.SleepTimerDialog;
import app.subtitles.download.SubtitleDelayDialog;
import app.subtitles.download.SubtitleStyleDialog;
import app.video.core.player.listener.browser.FileBrowserDialog;
import com.android.media.video.player.abMediaPlayer;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.Activity_permission;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import launcher.HostMedia;

/** The player's dialogs and quick actions, each started from the player as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * pendingPlaylist must be set before the activity is built, because the intent carries only the
   * start index 0.
   */
  VideoPlayActivity start(String... paths) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Activity_permission.storagePermissions);
    MyApplication.AppState.pendingPlaylist = new ArrayList<>(Arrays.asList(paths));
    Intent intent = new Intent(app, VideoPlayActivity.class).putExtra("currentpos", 0);
    VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    idle(1000);
    return player;
  }

  /**
   * Moves the main looper's clock forward by ms and runs everything due in that span; 0 runs only
   * what is already due.
   */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * The unchecked cast takes its type from the assignment. A wrong tag gives null, and a wrong
   * type fails at the caller's assignment.
   */
  static <T extends Fragment> T dialog(VideoPlayActivity player, String tag) {
    idle(0);
    return (T) player.getSupportFragmentManager().findFragmentByTag(tag);
  }

  static abMediaPlayer engine(VideoPlayActivity player) {
    return (abMediaPlayer) player.videoView.mediaPlayer;
  }

  /**
   * Writes a one-cue .srt shown from 0 to 9 seconds, so the cue is current wherever playback
   * stands early on.
   */
  static void srt(File file, String text) throws Exception {
    Files.write(file.toPath(), ("1\n00:00:00,000 --> 00:00:09,000\n" + text + "\n").getBytes());
  }

  @Test
  public void subtitleBesideTheVideoLoadsAndItsDelayStyleAndSwitchApply() throws Exception {
    String video = HostMedia.make(tmp.getRoot(), "a.mp4", 4).getPath();
    srt(new File(tmp.getRoot(), "a.srt"), "Hello");
    VideoPlayActivity player = start(video);
    // The .srt beside the video with the same base name is loaded without any menu action.
    waitFor(() -> player.subtitleText.getText().toString().equals("Hello"));

    // 455 opens the subtitle delay dialog, found under the tag sub_delay.
    player.showDialogFragment(455);
    SubtitleDelayDialog delay = dialog(player, "sub_delay");
    // a zero delay and the normal speed show in the label's own colour, not transparent
    assertTrue(delay.speedValue.getCurrentTextColor() != 0);
    // One press of plus moves the delay by 500 ms.
    delay.getView().findViewById(R.id.playback_speed_plus).performClick();
    assertEquals(500, player.subtitleTask.delay);
    assertEquals("500 ms", delay.speedValue.getText().toString());

    player.showDialogFragment(3340);
    // The style dialog uses the tag playback_speed, the same tag the speed dialog uses in another
    // test.
    SubtitleStyleDialog style = dialog(player, "playback_speed");
    style.sizeSeekBar.setProgress(40);
    // The listener is called by hand with fromUser true, as a user drag would report it.
    style.seekBarListener.onProgressChanged(style.sizeSeekBar, 40, true);
    style.getView().findViewById(R.id.btn_ok).performClick();
    idle(0);
    assertTrue(player.localPrefs.getString("substyle", "").contains("40"));
    // Size 40 is in sp, so the text size is expected as 40 times scaledDensity in pixels.
    assertEquals(40 * player.getResources().getDisplayMetrics().scaledDensity, player.subtitleText.getTextSize(), 0.1);

    // The same menu item toggles: the first call hides the subtitle view and the second shows it
    // again.
    player.onOptionsItemSelected(new RoboMenuItem(R.id.video_menu_disablesub));
    assertEquals(View.INVISIBLE, player.subtitleText.getVisibility());
    player.onOptionsItemSelected(new RoboMenuItem(R.id.video_menu_disablesub));
    assertEquals(View.VISIBLE, player.subtitleText.getVisibility());
    // leaving the player clears the subtitle, though its release runs in a background task
    player.onDestroy();
    waitFor(() -> player.subtitleText.getText().length() == 0);
  }

  @Test
  public void pickedAndDownloadedSubtitlesLoadAndAreKeptForTheFile() throws Exception {
    String video = HostMedia.make(tmp.getRoot(), "b.mp4", 4).getPath();
    File picked = new File(tmp.newFolder("subs"), "mine.ass");
    Files.write(picked.toPath(), ("[Events]\nFormat: Start, End, Text\nDialogue: 0:00:00.00,0:00:09.00,Picked\n").getBytes());
    VideoPlayActivity player = start(video);

    player.onOptionsItemSelected(new RoboMenuItem(R.id.sel_sub_file));
    FileBrowserDialog browser = dialog(player, "subtitle");
    ListView list = browser.getView().findViewById(R.id.file_list);
    // Clicks go by each file's index in the browser's files list, first the subs folder and then
    // mine.ass inside it, so the test does not depend on listing order.
    list.performItemClick(null, browser.files.indexOf(picked.getParentFile()), 0);
    list.performItemClick(null, browser.files.indexOf(picked), 0);
    waitFor(() -> player.subtitleText.getText().toString().equals("Picked"));
    // The chosen path is stored under the video path plus subpathfile, which ties it to that one
    // video.
    assertEquals(picked.getPath(), player.localPrefs.getString(video + "subpathfile", ""));

    // A download lands in the subtitle folder; its event makes the player look again.
    File downloaded = new File(Environment.getExternalStorageDirectory(), "subtitle/b_dwn.srt");
    downloaded.getParentFile().mkdirs();
    srt(downloaded, "Downloaded");
    EventBus.getDefault().post("subtitle_dwmld");
    waitFor(() -> player.subtitleText.getText().toString().equals("Downloaded"));
  }

  @Test
  public void speedSleepTimerAndEqualizerReachTheEngine() throws Exception {
    VideoPlayActivity player = start(HostMedia.make(tmp.getRoot(), "c.mp4", 4).getPath());

    // 6 opens the playback speed dialog.
    player.showDialogFragment(6);
    PlaybackSpeedDialog speed = dialog(player, "playback_speed");
    assertTrue(speed.speedValue.getCurrentTextColor() != 0);
    speed.getView().findViewById(R.id.playback_speed_plus).performClick();
    // One press of plus is expected to raise the engine speed from normal to 1.05.
    assertEquals(1.05f, engine(player).getSpeed(), 0.001);
    assertEquals("1.05x", speed.speedValue.getText().toString());
    speed.dismiss();

    player.showDialogFragment(443);
    EqualizerDialog eq = dialog(player, "equalizer");
    eq.enableSwitch.setChecked(true);
    eq.presetSpinner.setSelection(5);
    idle(0);
    // Preset 5 should produce a filter string that starts with bands at 31 and 63 with gains 5 and
    // 4; the string itself is the failure message.
    assertTrue(engine(player).filter, engine(player).filter.startsWith("equalizer=f=31:t=o:w=1:g=5,equalizer=f=63:t=o:w=1:g=4"));
    // onKnobChanged is called directly, skipping the touch handling. Bass 60 and clarity 100 are
    // expected to add bass and crystalizer entries at the end of the same string.
    eq.onKnobChanged(eq.bassKnob, 60);
    eq.onKnobChanged(eq.clarityKnob, 100);
    assertTrue(engine(player).filter, engine(player).filter.endsWith(",bass=g=9:f=110:w=0.6,crystalizer=i=10"));
    eq.dismiss();

    player.showDialogFragment(1);
    SleepTimerDialog timer = dialog(player, "time");
    // Entering 5 minutes and confirming starts the sleep timer and schedules an alarm.
    timer.minutesText.setText("5");
    timer.getView().findViewById(R.id.btn_ok).performClick();
    assertNotNull(MyApplication.sleepTimer);
    AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
    // Sends the scheduled alarm's PendingIntent at once instead of waiting five minutes; after an
    // idle the timer is cleared and the player is finishing.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    idle(0);
    assertNull(MyApplication.sleepTimer);
    assertTrue(player.isFinishing());
  }

  @Test
  public void tracksAndDecoderAreSavedPerFile() throws Exception {
    String video = HostMedia.make(tmp.getRoot(), "d.mp4", 4).getPath();
    VideoPlayActivity player = start(video);

    player.onOptionsItemSelected(new RoboMenuItem(R.id.video_menu_audio_track));
    ListView tracks = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
    // Choosing row 0 in the track list is expected to save 1 under the video path plus
    // audio_track.
    tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, 0);
    assertEquals(1, player.localPrefs.getInt(video + "audio_track", -1));

    player.onOptionsItemSelected(new RoboMenuItem(R.id.action_decoder));
    AlertDialog decoder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // Checks row 1 and confirms; the half second of idling lets the choice reach the video view.
    decoder.getListView().setItemChecked(1, true);
    decoder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(500);
    assertTrue(player.videoView.softwareDecoder);
    // The decoder choice is saved per file under the path plus decodr.
    assertTrue(player.videoView.preferences.getBoolean(video + "decodr", false));
  }

  @Test
  public void quickActionsRepeatShootDimRotateAndMute() throws Exception {
    String video = HostMedia.make(tmp.getRoot(), "e.mp4", 4).getPath();
    VideoPlayActivity player = start(video);
    // A bare View whose id is set before each onClick picks the quick action: 10 for the repeat
    // panel, 5 for a screenshot, 9 for night dimming, 1 for rotation and 2 for mute.
    View action = new View(player);

    action.setId(10);
    player.onClick(action);
    assertEquals(View.VISIBLE, player.repeatPanel.getVisibility());
    player.repeatAButton.performClick();
    // A is set, then B 1.5 s later. After another 1.7 s, playback must have looped back to within
    // a second of A.
    idle(1500);
    player.repeatBButton.performClick();
    long a = player.repeatAPosition;
    assertTrue(player.abRepeatEnabled);
    idle(1700);
    assertTrue(engine(player).getCurrentPosition() < a + 1000);

    player.videoView.pause();
    // The retriever shadow keys frames by microseconds, so the position in ms is multiplied by
    // 1000.
    long at = engine(player).getCurrentPosition() * 1000L;
    ShadowMediaMetadataRetriever.addFrame(video, at, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScreenShot");
    action.setId(5);
    player.onClick(action);
    // One file in Pictures/ScreenShot marks the capture, and the running flag is also awaited so
    // the next action does not overlap the screenshot work.
    waitFor(() -> shots.list() != null && shots.list().length == 1);
    waitFor(() -> !app.video.library.VideoFileUtils.screenshotRunning);

    action.setId(9);
    player.onClick(action);
    assertNotNull(player.nightView.getBackground());
    // A second click removes the dim background.
    player.onClick(action);
    assertNull(player.nightView.getBackground());

    action.setId(1);
    player.onClick(action);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

    AudioManager audio = player.audioManager;
    // Volume starts at 7 so that muting to 0 and restoring to 7 can both be seen.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    action.setId(2);
    player.onClick(action);
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    player.onClick(action);
    assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void queuePicksTheNextVideoAndTheSeekBarShowsPreviewFrames() throws Exception {
    String first = HostMedia.make(tmp.getRoot(), "f.mp4", 4).getPath();
    String second = HostMedia.make(tmp.getRoot(), "g.mp4", 4).getPath();
    VideoPlayActivity player = start(first, second);

    // Starting a drag shows the controls, whose ticker sizes the bar to the duration.
    player.seekChangeListener.b(player.seekBar);
    idle(100);
    Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    // The frame time turns seek value 2000 into milliseconds as 2000 / max * duration, then into
    // microseconds. For example, max 4000 with a 4000 ms duration gives 2000 ms, or 2000000 µs.
    // The bar's max must already be set, hence the 100 ms idle above.
    ShadowMediaMetadataRetriever.addFrame(first, (long) (2000f / player.seekBar.getMax() * player.getDuration()) * 1000L, frame);
    player.seekChangeListener.a(player.seekBar, 2000, true);
    // The preview must show exactly the bitmap registered for that time, not just any drawable.
    waitFor(() -> player.previewImage.getDrawable() instanceof BitmapDrawable
        && frame.sameAs(((BitmapDrawable) player.previewImage.getDrawable()).getBitmap()));
    player.seekChangeListener.c(player.seekBar);

    player.onOptionsItemSelected(new RoboMenuItem(R.id.action_queue));
    QueueDialog queue = dialog(player, "playlistfrag");
    RecyclerView rows = queue.getView().findViewById(R.id.recycler_view_ordr);
    // The RecyclerView gets a fixed 400x800 measure and layout, so rows are bound and a view
    // holder exists for position 1.
    rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    rows.layout(0, 0, 400, 800);
    rows.findViewHolderForAdapterPosition(1).itemView.performClick();
    idle(500);
    // Clicking the second row switches both the player's current path and the engine's data
    // source, and the queue dialog closes.
    assertEquals(second, player.currentPath);
    assertEquals(second, engine(player).getDataSource());
    assertFalse(queue.isAdded());
  }
}
