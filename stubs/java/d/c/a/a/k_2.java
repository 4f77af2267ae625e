// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import java.util.List;

/** SkuDetailsParams: a = SKU type, b = SKUs. */
public class k_2 {
    public String a;
    public List<String> b;
}
