/*
 * Feeds the loader a two-cue .srt and a proxy whose reported position lives in a one-element
 * array. It then advances the main looper one tick at a time to see which cue the TextView shows.
 * Position and delay change between ticks, and stop is checked by moving back inside a cue's time
 * and seeing no text.
 */
package app.video.core.player.subtitle.parser;

import static launcher.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import d.c.b.a.a.b.b_2;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader shows the cue at the player's position plus the delay, and stop clears it. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void followsThePlayerPositionPlusTheDelay() throws Exception {
    File srt = tmp.newFile("a.srt");
    Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\n<b>One</b>\n\n2\n00:00:03,000 --> 00:00:04,000\nTwo\n".getBytes());
    long[] position = {1500};
    // Every method called on the proxy returns position[0], so changing the array moves the time
    // the loader reads.
    b_2 player = (b_2) Proxy.newProxyInstance(b_2.class.getClassLoader(), new Class[] {b_2.class},
        (proxy, method, args) -> position[0]);
    TextView view = new TextView(RuntimeEnvironment.getApplication());
    SubtitleLoader loader = new SubtitleLoader(view);
    loader.player = player;
    loader.new LoadTask().execute(srt.getPath());
    // A non-null context is taken to mean the load has finished.
    waitFor(() -> loader.context != null);
    // At 1500 ms the first cue shows, with the <b> tag gone from the plain text.
    assertEquals("One", view.getText().toString());
    position[0] = 2500;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SubtitleLoader.TICK_MS));
    // 2500 ms falls in the gap between the cues, so the text clears.
    assertEquals("", view.getText().toString());
    loader.delay = 1000;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SubtitleLoader.TICK_MS));
    // 2500 plus the 1000 ms delay gives 3500, inside the second cue's 3000 to 4000 range.
    assertEquals("Two", view.getText().toString());
    loader.stop();
    position[0] = 1500;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SubtitleLoader.TICK_MS));
    // After stop, 1500 ms would again fall in the first cue, yet nothing is drawn.
    assertEquals("", view.getText().toString());
  }
}
