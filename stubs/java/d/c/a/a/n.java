// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** queryPurchases of one SKU type: the purchases the store holds for this user. */
public class n implements Callable<h_2.a_2> {
    public final d_2 client;
    public final String skuType;

    public n(d_2 client, String skuType) {
        this.client = client;
        this.skuType = skuType;
    }

    @Override
    public h_2.a_2 call() {
        return new h_2.a_2(u.k, new ArrayList<>(d_2.ownedPurchases));
    }
}
