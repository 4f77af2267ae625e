// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import android.app.Activity;

/** BillingClient: b = querySkuDetailsAsync, a = launchBillingFlow. */
public abstract class c_2 {
    public abstract void b(k_2 params, l listener);

    public abstract g_2 a(Activity activity, f_2 params);
}
