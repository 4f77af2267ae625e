// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

/** BillingResult: a = response code (0 OK). */
public class g_2 {
    public final int a;
    public final String b;

    public g_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }
}
