// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import android.content.Context;

/** The broadcast manager: a = context, b = the purchases-updated receiver. */
public class y {
    public final Context a;
    public final x b;

    y(Context context, i_2 listener) {
        this.a = context;
        this.b = new x(listener);
    }
}
