package player;

import launcher.HostMedia;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerJobsTest {
    /** One storage folder for every test: the file provider keeps the storage root it first saw. */
    static final File STORAGE = new File("target/player-storage").getAbsoluteFile();
    String a, b, c;

    @Before
    public void media() throws Exception {
        VideoPlayActivity.equalizerFilterChain = null; // another test class may leave its equalizer chain set
        STORAGE.mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        a = HostMedia.make(STORAGE, "a.mp4", 8).getPath();
        b = HostMedia.make(STORAGE, "b.mp4", 8).getPath();
        c = HostMedia.make(STORAGE, "c.mp4", 8).getPath();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(com.mp.videoplayer.activity.Activity_permission.storagePermissions);
    }

    VideoPlayActivity open(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
        intent.setClassName(RuntimeEnvironment.getApplication(), VideoPlayActivity.class.getName());
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** VIEW intent: the whole folder plays as a list from the viewed file, which starts playing. */
    @Test
    public void viewIntentPlaysFolderFromFile() {
        VideoPlayActivity activity = open(b);
        assertFalse(activity.isFinishing());
        assertEquals(3, activity.playlist.size());
        assertEquals(1, activity.currentIndex);
        assertTrue(activity.videoView.isPlaying());
        assertEquals("b.mp4", activity.titleText.getText().toString());
    }

    /** SEND intent: the shared stream plays as given, here a file:// URI with a space in its name. */
    @Test
    public void sendIntentPlaysTheStream() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(HostMedia.make(new File(STORAGE, "sent"), "beta clip.mp4", 3)));
        intent.setClassName(RuntimeEnvironment.getApplication(), VideoPlayActivity.class.getName());
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        idle();
        assertTrue(activity.videoView.isPlaying());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(VideoPlayActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Play/pause button, and the middle double tap, switch the engine between playing and paused. */
    @Test
    public void playPause() {
        VideoPlayActivity activity = open(a);
        click(activity, R.id.player_overlay_play);
        assertFalse(activity.videoView.mediaPlayer.isPlaying());
        click(activity, R.id.player_overlay_play);
        assertTrue(activity.videoView.mediaPlayer.isPlaying());
    }

    /** Seek: the bar's release seeks the engine; double-tap steps add up by 10 s. */
    @Test
    public void seekWithBarAndDoubleTap() {
        VideoPlayActivity activity = open(a);
        activity.showControls(0);
        idle();
        activity.lastSeekUpdate = -1000;
        activity.seekBar.setProgress(3000);
        activity.seekChangeListener.b(activity.seekBar);
        activity.seekChangeListener.c(activity.seekBar);
        idle();
        assertTrue(activity.videoView.mediaPlayer.getCurrentPosition() >= 3000);
        activity.lastSeekUpdate = -1000;
        click(activity, R.id.img_ff_bwd);
        assertTrue(activity.videoView.mediaPlayer.getCurrentPosition() < 1000);
        assertEquals("[-0:10]", activity.backwardDoubleTapText.getText().toString());
    }

    /** Aspect button cycles fit -> fill, saved for this file and applied again when it reopens. */
    @Test
    public void aspectSavedPerFile() {
        VideoPlayActivity activity = open(a);
        click(activity, R.id.player_overlay_size);
        assertEquals(1, activity.videoView.currentAspectRatio);
        assertEquals(1, activity.localPrefs.getInt(a + "video_ratio0", -1));
        VideoPlayActivity again = open(a);
        assertEquals(1, ((com.mp.videoplayer.video.widget.TextureRenderView) again.videoView.renderView).measureHelper.currentAspectRatio);
        VideoPlayActivity other = open(b);
        assertEquals(0, ((com.mp.videoplayer.video.widget.TextureRenderView) other.videoView.renderView).measureHelper.currentAspectRatio);
    }

    /** Lock disables the bar and buttons; the top unlock button enables them again. */
    @Test
    public void lockAndUnlock() {
        VideoPlayActivity activity = open(a);
        click(activity, R.id.lock_overlay_button);
        assertTrue(activity.locked);
        assertFalse(activity.seekBar.isEnabled());
        click(activity, R.id.unlock_top);
        assertFalse(activity.locked);
        assertTrue(activity.seekBar.isEnabled());
    }

    /** Next/previous follow the list; past the end only repeat-all wraps; shuffle never repeats the current file. */
    @Test
    public void previousNextRepeatShuffle() {
        VideoPlayActivity activity = open(b);
        click(activity, R.id.playlist_next);
        assertEquals(c, activity.videoView.videoPath);
        assertTrue(activity.videoView.isPlaying());
        click(activity, R.id.playlist_next);
        assertEquals(2, activity.currentIndex);
        shadowOf(activity).clickMenuItem(R.id.repeat_all);
        click(activity, R.id.playlist_next);
        assertEquals(a, activity.currentPath);
        click(activity, R.id.playlist_previous);
        assertEquals(a, activity.currentPath);
        shadowOf(activity).clickMenuItem(R.id.shuffle);
        click(activity, R.id.playlist_next);
        assertNotEquals(0, activity.currentIndex);
    }

    /** At the end of a file the next one plays; at the end of the list the player closes. */
    @Test
    public void autoplayNextAtEnd() {
        VideoPlayActivity activity = open(b);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertEquals(c, activity.currentPath);
        assertTrue(activity.videoView.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertTrue(activity.isFinishing());
    }

    /** Under shuffle the last file's end plays one not yet played, and previous goes back to it. */
    @Test
    public void shufflePlaysOnPastTheLastFile() {
        VideoPlayActivity activity = open(c);
        shadowOf(activity).clickMenuItem(R.id.shuffle);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertFalse(activity.isFinishing());
        assertNotEquals(c, activity.currentPath);
        click(activity, R.id.playlist_previous);
        assertEquals(c, activity.currentPath);
    }

    /** The position left at is saved on pause and the next opening resumes there. */
    @Test
    public void resumesFromSavedPosition() {
        VideoPlayActivity activity = open(a);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Robolectric.buildActivity(VideoPlayActivity.class).get();
        activity.onPause();
        long saved = activity.localPrefs.getLong(a + "lastpos", 0);
        assertTrue(saved >= 3000);
        VideoPlayActivity again = open(a);
        assertTrue(again.videoView.mediaPlayer.getCurrentPosition() >= saved);
    }

    /** Headphones unplugged (audio becoming noisy) pause playback. */
    @Test
    public void headsetUnplugPauses() {
        VideoPlayActivity activity = open(a);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(activity.videoView.isPlaying());
    }

    /** Media-session buttons: pause, play, next and previous reach the player. */
    @Test
    public void mediaSessionButtons() {
        VideoPlayActivity activity = open(a);
        ui.listener.MediaSessionCallback controls = new ui.listener.MediaSessionCallback(activity);
        controls.onPause();
        assertFalse(activity.videoView.isPlaying());
        controls.onPlay();
        assertTrue(activity.videoView.isPlaying());
        controls.onSkipToNext();
        idle();
        assertEquals(b, activity.currentPath);
        controls.onSkipToPrevious();
        idle();
        assertEquals(a, activity.currentPath);
    }

    /** Menu: share offers the file, media info lists the streams, delete asks and then plays the next file. */
    @Test
    public void menuShareInfoDelete() throws Exception {
        VideoPlayActivity activity = open(a);
        // the file provider keeps the storage root another test saw first
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).clickMenuItem(R.id.action_show_info);
        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String text = ((android.widget.TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(a) && text.contains("Resolution : 320 x 240")
                && text.contains("video/h264, 320 x 240, 25 fps") && text.contains("Audio, und, audio/aac, 44100 Hz"));
        info.dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        androidx.appcompat.app.AlertDialog delete = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        delete.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        launcher.Host.waitFor(() -> !activity.currentPath.equals(a));
        assertFalse(new File(a).exists());
        assertEquals(b, activity.currentPath);
        assertEquals(2, activity.playlist.size());
    }

    /** Background play: the player and its list go to the service, which plays on and obeys its notification. */
    @Test
    public void backgroundPlayInService() {
        VideoPlayActivity activity = open(a);
        com.mp.videoplayer.video.services.VideoPlaybackService bg = Robolectric.buildService(com.mp.videoplayer.video.services.VideoPlaybackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), bg.getClass()), bg.onBind(null));
        shadowOf(activity).clickMenuItem(R.id.bg_play);
        idle();
        com.mp.videoplayer.video.services.VideoPlaybackService service = app.video.library.VideoFileUtils.boundService;
        assertNotNull(service);
        assertTrue(activity.isFinishing());
        assertTrue(service.player.isPlaying());
        assertEquals(3, service.playlist.size());
        service.onStartCommand(new Intent("action_next"), 0, 2);
        idle();
        assertEquals(b, service.currentPath);
        assertTrue(service.player.isPlaying());
        service.onStartCommand(new Intent("action_toggle_pause_noti"), 0, 3);
        assertFalse(service.player.isPlaying());
        com.mp.videoplayer.MyApplication.AppState.backgroundPlay = false;
    }

    /** Popup: the strip's popup action hands the list and position to the popup service and closes the player. */
    @Test
    public void popupPlayer() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        VideoPlayActivity activity = open(b);
        click(activity, 7);
        activity.onClick(activity.findViewById(8));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(com.mp.videoplayer.video.services.videoflt.ACTION_START, started.getAction());
        assertEquals(1, started.getIntExtra("currentpos", -1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    static android.view.MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[n];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new android.view.MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = android.os.SystemClock.uptimeMillis();
        return android.view.MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void swipe(VideoPlayActivity activity, float x0, float y0, float x1, float y1) {
        activity.onTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 10; i++)
            activity.onTouchEvent(ev(android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        activity.onTouchEvent(ev(android.view.MotionEvent.ACTION_UP, x1, y1));
        idle();
    }

    /** Swipes: right side up raises the volume and past the maximum sends the volume= boost filter; left side sets the brightness; sideways seeks. */
    @Test
    public void swipeVolumeBrightnessAndSeek() {
        VideoPlayActivity activity = open(a);
        android.media.AudioManager audio = activity.audioManager;
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, activity.maxVolume - 1, 0);
        activity.currentVolume = activity.maxVolume - 1;
        swipe(activity, 600, 900, 600, 700);
        assertEquals(activity.maxVolume, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        swipe(activity, 600, 900, 600, 700);
        String filter = ((com.android.media.video.player.abMediaPlayer) activity.videoView.mediaPlayer).filter;
        assertTrue(filter, filter.startsWith("volume=") && filter.endsWith("dB"));
        swipe(activity, 100, 900, 100, 500);
        assertTrue(activity.getWindow().getAttributes().screenBrightness >= 0);
        swipe(activity, 200, 600, 400, 600);
        assertTrue(activity.videoView.mediaPlayer.getCurrentPosition() >= 1000);
    }

    /** Pinch out zooms the video past 100 %. */
    @Test
    public void pinchZoom() {
        VideoPlayActivity activity = open(a);
        activity.onTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, 300, 600));
        activity.onTouchEvent(ev(android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600, 420, 600));
        for (int i = 1; i <= 10; i++)
            activity.onTouchEvent(ev(android.view.MotionEvent.ACTION_MOVE, 300 - 25 * i, 600, 420 + 25 * i, 600));
        assertTrue(String.valueOf(activity.videoView.getScalePercent()), activity.videoView.getScalePercent() > 100);
    }
}
