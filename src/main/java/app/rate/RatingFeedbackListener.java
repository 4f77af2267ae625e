/*
 * Updates the rating dialog as the stars change, setting a message and a face picture. A hint is
 * shown only for ratings of three stars or fewer.
 */
package app.rate;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mp.videoplayer.R;

public class RatingFeedbackListener implements RatingBar.OnRatingBarChangeListener {
    public final TextView messageView;
    public final ImageView faceView;
    public final TextView hintView;

    public RatingFeedbackListener(TextView messageView, ImageView faceView, TextView hintView) {
        this.messageView = messageView;
        this.faceView = faceView;
        this.hintView = hintView;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Bounds sit 0.1 above whole stars, so a whole value falls in the band below it: 5 or 4.5
        // give the love face, 4 or 3.5 the smile, 3 no expression, 2 very sad, and 1 or less sad.
        if (rating > 4.1) {
            messageView.setText(R.string.thank_yu);
            faceView.setImageResource(R.drawable.vec_happylove);
            // INVISIBLE hides the hint but keeps its layout space, so the dialog does not resize
            // as the rating changes.
            hintView.setVisibility(View.INVISIBLE);
        } else if (rating > 3.1) {
            messageView.setText(R.string.thank_yu);
            faceView.setImageResource(R.drawable.vec_happysmile);
            hintView.setVisibility(View.INVISIBLE);
        } else if (rating > 2.1) {
            messageView.setText(R.string.oh_no);
            faceView.setImageResource(R.drawable.vec_noexprn);
            hintView.setVisibility(View.VISIBLE);
        } else if (rating > 1.1) {
            messageView.setText(R.string.oh_no);
            faceView.setImageResource(R.drawable.vec_verysad);
            hintView.setVisibility(View.VISIBLE);
        } else {
            messageView.setText(R.string.oh_no);
            faceView.setImageResource(R.drawable.vec_sad);
            hintView.setVisibility(View.VISIBLE);
        }
    }
}
