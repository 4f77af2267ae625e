/*
 * Tests MediaPlaybackService through its AIDL binder, covering queue playback and the
 * notification, queue edits, storage eject and mount, and the sleep timer. setUp installs the song
 * files, creates one service, and registers the test on the default EventBus, so each String event
 * the service posts is collected in events. The shadow MediaPlayer and NotificationManager show
 * what the binder calls did. Track completions are triggered by hand with
 * invokeCompletionListener.
 */
package music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mp.videoplayer.audio.activ.Activity_Playback;
import com.mp.videoplayer.audio.service.MediaPlaybackService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

import playback.aidl.IPlaybackService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    File songs;
    ServiceController<MediaPlaybackService> controller;
    MediaPlaybackService service;
    IPlaybackService binder;
    /**
     * Filled by onEvent with each String posted to the default EventBus; used to check for
     * META_CHANGED and PLAYSTATE_CHANGED.
     */
    final ArrayList<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(String s) {
        events.add(s);
    }

    @Before
    public void setUp() throws Exception {
        songs = SongStore.install(3, 2);
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        service = controller.get();
        // asInterface on an in-process binder returns the local stub, so binder calls run
        // synchronously on the test thread.
        binder = IPlaybackService.Stub.asInterface(service.onBind(new Intent()));
        EventBus.getDefault().register(this);
    }

    ShadowMediaPlayer player() {
        return shadowOf(service.player);
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up under id 1010; null means none is showing.
        return shadowOf(nm).getNotification(1010);
    }

    @Test
    public void playsTheQueueAndFollowsIt() throws Exception {
        // Opens ids 1, 2 and 3 at index 1, so track 2 and its file tone2.mp3 play; album id 7
        // comes from the installed song data.
        binder.open(new long[]{1, 2, 3}, 1);
        binder.play();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(new File(songs, "tone2.mp3").getPath()), player().getDataSource());
        assertEquals(2, binder.getAudioId());
        assertEquals("Tone 2", binder.getTrackName());
        assertEquals(7, binder.getAlbumId());
        assertTrue(events.contains(MediaPlaybackService.META_CHANGED));
        assertTrue(events.contains(MediaPlaybackService.PLAYSTATE_CHANGED));
        assertEquals("Tone 2", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Activity_Playback.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        // the notification's buttons come back to the service as commands
        controller.withIntent(new Intent(MediaPlaybackService.TOGGLEPAUSE_ACTION)).startCommand(0, 1);
        assertFalse(binder.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        controller.withIntent(new Intent(MediaPlaybackService.NEXT_ACTION)).startCommand(0, 2);
        assertEquals(3, binder.getAudioId());
        assertTrue(binder.isPlaying());

        // a finished track goes on to the next; the last one stops without repeat
        binder.seek(1500);
        // Idling the main looper before reading the position lets any posted seek work finish.
        ShadowLooper.idleMainLooper();
        assertEquals(1500, binder.position());
        // Track 3 is last in the queue, so with repeat off its completion leaves it current and
        // stops.
        player().invokeCompletionListener();
        assertEquals(3, binder.getAudioId());
        assertFalse(binder.isPlaying());
        binder.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        binder.play();
        // With REPEAT_ALL the completion wraps from the last track to the first, and
        // skipToPrevious from id 1 wraps back to id 3.
        player().invokeCompletionListener();
        assertEquals(1, binder.getAudioId());
        binder.skipToPrevious();
        assertEquals(3, binder.getAudioId());
    }

    @Test
    public void editsTheQueue() throws Exception {
        binder.open(new long[]{1, 2, 3}, 0);
        // Trace: [1,2,3] at position 0; enqueueing 3 as NEXT gives [1,3,2,3]; moving item 0 to
        // index 2 gives [3,2,1,3], with the playing track 1 now at position 2.
        binder.enqueue(new long[]{3}, MediaPlaybackService.NEXT);
        assertArrayEquals(new long[]{1, 3, 2, 3}, binder.getQueue());
        binder.moveQueueItem(0, 2);
        assertArrayEquals(new long[]{3, 2, 1, 3}, binder.getQueue());
        assertEquals(2, binder.getQueuePosition());
        // removeTrack(3) removes both copies and returns 2; the queue becomes [2,1] and the
        // position follows track 1 to index 1.
        assertEquals(2, binder.removeTrack(3));
        assertArrayEquals(new long[]{2, 1}, binder.getQueue());
        assertEquals(1, binder.getQueuePosition());
        binder.play();
        // Removing the playing track 1 moves playback on to track 2 without stopping.
        binder.removeTrackIds(new long[]{1});
        assertEquals(2, binder.getAudioId());
        assertTrue(binder.isPlaying());
        // Integer.MAX_VALUE as the last index clears to the end; an empty queue gives audio id -1,
        // stops playback and removes the notification.
        binder.removeTracks(0, Integer.MAX_VALUE);
        assertEquals(0, binder.getQueue().length);
        assertEquals(-1, binder.getAudioId());
        assertFalse(binder.isPlaying());
        assertNull(notification());
    }

    @Test
    public void sdEjectClosesTheFileAndMountRestoresTheQueue() throws Exception {
        binder.open(new long[]{2, 3}, 1);
        binder.play();
        Context app = RuntimeEnvironment.getApplication();
        // The eject broadcast carries the songs directory URI; the service must mark storage
        // unmounted and reset the player to IDLE.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(songs)));
        ShadowLooper.idleMainLooper();
        assertFalse(service.storageMounted);
        assertFalse(binder.isPlaying());
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        // A queue opened while storage is unmounted survives the mount broadcast, which raises the
        // mount count to 1.
        binder.open(new long[]{1}, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(songs)));
        ShadowLooper.idleMainLooper();
        assertTrue(service.storageMounted);
        assertEquals(1, binder.getMediaMountedCount());
        assertArrayEquals(new long[]{1}, binder.getQueue());
        // a new service picks the saved queue up again
        controller.destroy();
        MediaPlaybackService again = Robolectric.buildService(MediaPlaybackService.class).create().get();
        assertArrayEquals(new long[]{1}, again.getQueueIds());
        assertEquals(1, again.getCurrentTrackId());
    }

    @Test
    public void sleepTimerStopsByMinutesOrTracks() throws Exception {
        binder.open(new long[]{1, 2, 3}, 0);
        binder.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        binder.play();
        // Minute mode, enabled and not track-based, set to 5 minutes: after 4 minutes playback
        // goes on, and by 6 it has stopped and timeout_enabled is turned off.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putBoolean("timeout_enabled", true).putBoolean("timeout_based_track", false).putInt("time_oute", 5).commit();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.MINUTES);
        assertTrue(binder.isPlaying());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
        assertFalse(binder.isPlaying());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("timeout_enabled", true));

        binder.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
        binder.play();
        // Track mode with a count of 2: the first completion moves to track 2 and keeps playing,
        // and the second moves to track 3 and stops.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putBoolean("timeout_based_track", true).putInt("time_oute", 2).putBoolean("timeout_enabled", true).commit();
        player().invokeCompletionListener();
        assertTrue(binder.isPlaying());
        assertEquals(2, binder.getAudioId());
        player().invokeCompletionListener();
        assertFalse(binder.isPlaying());
        assertEquals(3, binder.getAudioId());
    }
}
