/*
 * Rebuilds the text an edit would leave from the kept prefix, the inserted source and the kept
 * suffix, then keeps the edit by returning null or drops it by returning an empty string, based on
 * parsing that text as a long.
 */
package app.media.player.ui.input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is a whole number between min and max.
 */
public class MinMaxInputFilter implements InputFilter {

    private final long min;
    private final long max;

    public MinMaxInputFilter(String min, String max) {
        this.min = Long.parseLong(min);
        this.max = Long.parseLong(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        // A cleared field is always accepted.
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            // With min 1 and max 100, "9" plus a typed "0" gives 90, which stays.
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }
}
