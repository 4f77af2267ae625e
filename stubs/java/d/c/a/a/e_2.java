// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

/** BillingClientStateListener: a = onBillingSetupFinished. */
public interface e_2 {
    void a(g_2 billingResult);
}
