/*
 * Opens an audio file through the preview activity the way another app would, then runs the
 * floating preview service that the activity starts. The activity must finish at once and pass the
 * URI in the service intent. The service must then play the file, post a foreground notification,
 * seek, pause, and stop itself from its close button.
 */
package music;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.Activity_permission;
import com.mp.videoplayer.audio.activ.Audio_prev_flt;
import com.mp.videoplayer.audio.service.fltser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An audio file opened from another app plays in the floating preview, seeks and closes. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPreviewTest {
    @Test
    public void previewPlaysSeeksAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.fromFile(new File(SongStore.install(1, 4), "tone1.mp3"));
        // Registers a 4000 ms duration with no preparation delay for this URI, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Activity_permission.storagePermissions);

        Audio_prev_flt opener = Robolectric.buildActivity(Audio_prev_flt.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertTrue(opener.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(uri.toString(), start.getStringArrayListExtra("uri").get(0));

        // The captured intent is replayed into a service built here, with start flags 0 and start
        // id 1.
        ServiceController<fltser> controller = Robolectric.buildService(fltser.class, start).create().startCommand(0, 1);
        fltser preview = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview.player).getState());
        assertNotNull(shadowOf(preview).getLastForegroundNotification());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        preview.onStartTrackingTouch(preview.progressBar);
        // The start, change and stop calls mimic one drag; the expected 2000 ms is half the 4000
        // ms duration, so 500 is the midpoint of the bar's scale.
        preview.onProgressChanged(preview.progressBar, 500, true);
        preview.onStopTrackingTouch(preview.progressBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, preview.player.getCurrentPosition());

        preview.playButton.performClick();
        assertFalse(preview.player.isPlaying());
        // The close button belongs to the overlay view, not to an activity, so it is looked up on
        // popupView.
        preview.popupView.findViewById(R.id.close_button).performClick();
        assertTrue(shadowOf(preview).isStoppedBySelf());
    }
}
