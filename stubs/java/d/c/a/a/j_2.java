// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import org.json.JSONObject;

/** SkuDetails: a() = getSku. */
public class j_2 {
    public final JSONObject b;

    public j_2(String json) throws org.json.JSONException {
        this.b = new JSONObject(json);
    }

    public String a() {
        return b.optString("productId");
    }
}
