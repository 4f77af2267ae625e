/*
 * Drives the equalizer dialog inside a Robolectric-built host activity that records what the
 * dialog reports through its listener callback. It then checks both the callback values and the
 * SharedPreferences the dialog writes. The single test follows a fixed order: turn on the switch,
 * pick preset 5, drag the first band bar, then turn the bass knob. After each step it reads back
 * the host fields and the stored keys. Host keeps only the most recent callback, so every
 * assertion sees the state after the latest change.
 */
package app.subtitles.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.clip.model.KeyFrame;
import app.clip.model.SegmentList;
import app.clip.model.TimeRange;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerDialogTest {
  /**
   * Acts as the activity the dialog reports to. It stores the band list, the enabled flag and the
   * bass level from the latest callback, and ignores treble, clarity and the source string.
   */
  public static class Host extends FragmentActivity implements EqualizerDialog.EqualizerListener {
    ArrayList<TimeRange> bands;
    boolean on;
    int bass;

    @Override
    public void onEqualizerChanged(ArrayList<TimeRange> bandLevels, boolean checked, int bass, int treble, int clarity, String from) {
      bands = bandLevels;
      on = checked;
      this.bass = bass;
    }
  }

  /**
   * Builds one event with down time, event time and meta state all 0 and hands it straight to
   * onTouchEvent, skipping dispatch, so the view must already have bounds from layout.
   */
  static void touch(View v, int action, float x, float y) {
    v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  @Test
  public void presetsBandsAndKnobsReachTheHostAndAreSaved() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    EqualizerDialog dialog = new EqualizerDialog();
    dialog.show(host.getSupportFragmentManager(), "equalizer");
    // Runs the pending fragment transaction, so the dialog's views and prefs exist before the test
    // touches them.
    shadowOf(Looper.getMainLooper()).idle();
    SharedPreferences prefs = dialog.prefs;

    dialog.enableSwitch.setChecked(true);
    assertTrue(prefs.getBoolean("vd_eq", false));
    dialog.presetSpinner.setSelection(5);
    // The looper is idled so the spinner selection reaches its listener before the host fields are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(85, host.bands.get(0).endMs);
    assertEquals(5, prefs.getInt("v_eq_ind", 0));

    // Dragging the 31 Hz bar to the top saves the levels as Custom and selects it.
    View bar = ((ViewGroup) dialog.bandsContainer.getChildAt(0)).getChildAt(0);
    // Gives the bar a height of 100 pixels. A touch at y 0, the top edge, is expected to read as
    // level 100, while the second band keeps the preset's 75.
    bar.layout(0, 0, 20, 100);
    touch(bar, MotionEvent.ACTION_DOWN, 10, 0);
    touch(bar, MotionEvent.ACTION_UP, 10, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(100, host.bands.get(0).endMs);
    SegmentList saved = new Gson().fromJson(prefs.getString("eqKey", ""), SegmentList.class);
    assertEquals(100, saved.segments.get(0).endMs);
    assertEquals(75, saved.segments.get(1).endMs);
    // Position 1 is where the Custom entry is expected once a bar has been dragged.
    assertEquals(1, dialog.presetSpinner.getSelectedItemPosition());

    // Turning the bass knob to 80 (351 degrees) and letting go saves it under basKey.
    dialog.bassKnob.layout(0, 0, 100, 100);
    // A point on a 40-pixel radius around the knob's centre (50, 50) at 351 degrees, about (89.5,
    // 43.7), which the knob is expected to read as 80.
    float x = 50 + 40 * (float) Math.cos(Math.toRadians(351)), y = 50 + 40 * (float) Math.sin(Math.toRadians(351));
    touch(dialog.bassKnob, MotionEvent.ACTION_DOWN, x, y);
    touch(dialog.bassKnob, MotionEvent.ACTION_UP, x, y);
    assertEquals(80, host.bass);
    // The knob callback also carries the switch state that was set at the start.
    assertTrue(host.on);
    // The bass level is stored as KeyFrame JSON, with the level held in frameIndex.
    assertEquals(80, new Gson().fromJson(prefs.getString("basKey", ""), KeyFrame.class).frameIndex);
  }
}
