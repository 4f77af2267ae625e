// Stand-in for the colour picker library's swatch view (ColorPickerSwatch and its
// OnColorSelectedListener), which no registry serves: one round colour swatch, ticked when selected.
package c.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class b_2 extends View implements View.OnClickListener {

    /** OnColorSelectedListener: d = onColorSelected. */
    public interface a_2 {
        void d(int color);
    }

    public final int color;
    public final boolean checked;
    public final a_2 listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public b_2(Context context, int color, boolean checked, a_2 listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.listener = listener;
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.9f, paint);
        // The selected swatch is marked with a drawn white ring here, where the library's swatch
        // shows a checkmark image.
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 6f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.4f, paint);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.d(color);
        }
    }
}
