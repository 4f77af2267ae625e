/*
 * Exercises the now-playing screen, its speed and sleep-timer sheets, and the now-playing bar
 * against one MediaPlaybackService created per test and bound to the activity through Robolectric.
 * Each test starts songs with MediaUtils.playSongs and then reads the service's fields directly,
 * so a control passes only if its click reaches the service. setUp installs the song data and
 * resets the database singleton before building the service and the screen; tearDown destroys the
 * screen.
 */
package music;

import static launcher.Host.waitFor;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.Activity_Playback;
import com.mp.videoplayer.audio.service.MediaPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.filebrowser.SleepTimerDialog;
import app.ui.playback.PlaybackSpeedDialog;
import app.util.MediaUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The now-playing screen and the sheets it opens, over a bound music service. */
@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {
    /**
     * Created fresh in setUp for each test; the activity's bind is routed to this instance, so its
     * fields show what the screen's controls did.
     */
    MediaPlaybackService service;
    ActivityController<Activity_Playback> controller;
    Activity_Playback screen;

    @Before
    public void setUp() throws Exception {
        SongStore.install(3, 2);
        com.mp.videoplayer.video.db.AppDatabase.instance = null; // the favourites start empty, not as an earlier test left them
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        // setup() takes the activity through create, start and resume; the idle after it lets the
        // bind and posted work finish.
        controller = Robolectric.buildActivity(Activity_Playback.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Reads the text of a TextView on the screen by id; a missing id or a view of another type
     * fails with an exception.
     */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void songFromAListPlaysAndTheScreenFollows() throws Exception {
        // Queues ids 1, 2 and 3 and starts at index 1, so track id 2 plays.
        MediaUtils.playSongs(screen, new long[]{1, 2, 3}, 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals("Tone 2", text(R.id.txt_title));
        assertEquals("Sine", text(R.id.txt_artist));
        screen.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone 3", text(R.id.txt_title));
        screen.findViewById(R.id.play_btn).performClick();
        assertFalse(service.playing);
        screen.findViewById(R.id.btn_shuffle).performClick();
        assertEquals(MediaPlaybackService.SHUFFLE_NORMAL, service.shuffleMode);
        screen.findViewById(R.id.btn_repeat).performClick();
        assertEquals(MediaPlaybackService.REPEAT_ALL, service.repeatMode);
        // the favourite toggle puts the track in the favourites playlist and the heart follows
        screen.findViewById(R.id.btn_favorite).performClick();
        // The favourite flag is awaited rather than read at once, because it is set after the
        // click has returned.
        waitFor(() -> service.favorite);
        assertEquals(1f, screen.findViewById(R.id.btn_favorite).getAlpha(), 0f);
    }

    @Test
    public void speedSheetAndSleepTimerReachTheService() throws Exception {
        MediaUtils.playSongs(screen, new long[]{1, 2}, 0, false);
        shadowOf(screen).clickMenuItem(R.id.action_speed);
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackSpeedDialog sheet = (PlaybackSpeedDialog) screen.getSupportFragmentManager().findFragmentByTag("speed");
        // Calling the listeners directly stands in for drags: speed progress 200 is expected to
        // give 3.0x, and pitch progress 0 to give one third.
        sheet.speedSeekListener.onProgressChanged(sheet.speedSeek, 200, true);
        sheet.pitchSeekListener.onProgressChanged(sheet.pitchSeek, 0, true);
        assertEquals(3.0f, service.speed, 0.01f);
        assertEquals(1 / 3f, service.pitch, 0.01f);
        // The label shows the speed with two decimals and an x suffix.
        assertEquals("3.00x", sheet.speedValueView.getText().toString());
        // Clicking the label resets the speed to 1.0.
        sheet.speedValueView.performClick();
        assertEquals(1.0f, service.speed, 0f);
        // 1.0 shows in the label's own, visible colour
        assertNotEquals(0, sheet.defaultTextColor);
        assertEquals(sheet.defaultTextColor, sheet.speedValueView.getCurrentTextColor());

        shadowOf(screen).clickMenuItem(R.id.action_timer);
        shadowOf(Looper.getMainLooper()).idle();
        SleepTimerDialog timer = (SleepTimerDialog) screen.getSupportFragmentManager().findFragmentByTag("timer");
        // Track-based mode with the switch on; in this mode progress 20 is expected to mean one
        // track before sleep.
        timer.getView().findViewById(R.id.radioButton_track).performClick();
        ((androidx.appcompat.widget.SwitchCompat) timer.getView().findViewById(R.id.switch_compat)).setChecked(true);
        timer.onProgressChanged(timer.seekBar, 20, true);
        timer.okButton.performClick();
        assertEquals(1, service.tracksToSleep);
        // Track 1 was playing; its completion moves on to track 2 and then stops, since the
        // one-track count is used up.
        shadowOf(service.player).invokeCompletionListener();
        assertFalse(service.playing);
        assertEquals(2, service.audioId);
    }

    @Test
    public void nowPlayingBarShowsAndControlsTheTrack() throws Exception {
        // The bar is taken from an inflated main layout, so it can be tested without starting the
        // main activity.
        View main = LayoutInflater.from(screen).inflate(R.layout.acy_main, null);
        View bar = main.findViewById(R.id.nowplaying);
        // With nothing queued yet the bar stays hidden; the second call, after playSongs, shows it
        // for track 2.
        MediaUtils.updateNowPlayingView(PreferenceManager.getDefaultSharedPreferences(screen), screen, false, bar, null);
        assertEquals(View.GONE, bar.getVisibility());
        MediaUtils.playSongs(screen, new long[]{1, 2}, 1, false);
        MediaUtils.updateNowPlayingView(PreferenceManager.getDefaultSharedPreferences(screen), screen, false, bar, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Tone 2", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        bar.findViewById(R.id.menu_playpause).performClick();
        assertFalse(service.playing);
        // Close is expected to empty the whole queue, not just pause.
        bar.findViewById(R.id.menu_close).performClick();
        assertEquals(0, service.getQueueIds().length);
    }
}
