/*
 * Static slot for the dialog's RatingBar, read when its positive button is clicked.
 */
package app.rate;

import android.widget.RatingBar;

public final class RatingBarHolder {

    public static RatingBar ratingBar;

}
