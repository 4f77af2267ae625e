/*
 * Shows the PIN pad over a bare activity, with a PIN already stored in the "locks" preferences,
 * and registers itself on the default EventBus. Digits are typed by clicking the pad's buttons. A
 * wrong PIN must post nothing and empty the field; the stored PIN must post exactly one string
 * event.
 */
package videolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.mp.videoplayer.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.subtitles.download.PinLockDialog;

/** The locked folder opens only after the right PIN: a wrong one is refused and cleared. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Every String posted on the default bus while this instance is registered, in the order
     * posted.
     */
    public final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    static void type(PinLockDialog dialog, String pin) {
        for (char digit : pin.toCharArray()) {
            dialog.getView().findViewById(idOf(digit)).performClick();
        }
        // Advancing the main looper by 600 ms runs whatever the digit clicks posted within that
        // window, so the checks see the settled pad.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static int idOf(char digit) {
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // digit - '0' maps '0'..'9' to 0..9, so '4' picks button4.
        return ids[digit - '0'];
    }

    @Test
    public void rightPinOpensWrongPinRefuses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The PIN must be in the preferences before the dialog is shown; commit writes it
        // synchronously.
        activity.getSharedPreferences("locks", Context.MODE_PRIVATE).edit().putString("pass", "4821").commit();
        EventBus.getDefault().register(this);
        PinLockDialog dialog = new PinLockDialog();
        Bundle args = new Bundle();
        args.putInt("purpose", 3);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "pin");
        ShadowLooper.idleMainLooper();

        type(dialog, "1234");
        assertTrue(events.isEmpty());
        assertEquals("", ((EditText) dialog.getView().findViewById(R.id.txt_title)).getText().toString());

        type(dialog, "4821");
        assertEquals(List.of("passsucces"), events);
        // Unregistering keeps this instance off the default bus for later cases.
        EventBus.getDefault().unregister(this);
    }
}
