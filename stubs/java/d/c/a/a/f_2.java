// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import java.util.ArrayList;

/** BillingFlowParams, built by a_2 (a = the SKU details to buy). */
public class f_2 {
    public final ArrayList<j_2> a;

    f_2(ArrayList<j_2> skuDetails) {
        this.a = skuDetails;
    }

    public static class a_2 {
        public ArrayList<j_2> a;

        public f_2 a() {
            return new f_2(a);
        }
    }
}
