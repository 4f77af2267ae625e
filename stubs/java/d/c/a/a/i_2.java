// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import java.util.List;

/** PurchasesUpdatedListener: p = onPurchasesUpdated. */
public interface i_2 {
    void p(g_2 billingResult, List<h_2> purchases);
}
