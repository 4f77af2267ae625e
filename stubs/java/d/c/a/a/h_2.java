// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import org.json.JSONObject;

import java.util.List;

/** Purchase: c = its JSON, a() = getSku. */
public class h_2 {
    public final JSONObject c;

    public h_2(String json) throws org.json.JSONException {
        this.c = new JSONObject(json);
    }

    public String a() {
        return c.optString("productId");
    }

    /** PurchasesResult: a = the purchases. */
    public static class a_2 {
        public final g_2 b;
        public final List<h_2> a;

        public a_2(g_2 billingResult, List<h_2> purchases) {
            this.b = billingResult;
            this.a = purchases;
        }
    }
}
