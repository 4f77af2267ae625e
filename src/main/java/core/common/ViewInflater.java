package core.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small helpers for inflating rows and joining strings.
 */
public class ViewInflater {

    /** Inflates layout with the context of owner. */
    public static View inflate(View owner, int layout, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(owner.getContext()).inflate(layout, root, attachToRoot);
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String concatTriple(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder builderOf(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderWithSuffix(String start, String suffix) {
        return new StringBuilder(start).append(suffix);
    }

    /** (a - b) * c + d: with (to, from, fraction, from), the value that far from from to to. */
    public static float remapFloat(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }
}
