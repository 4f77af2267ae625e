// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import java.util.concurrent.Callable;

/** acknowledgePurchase call: the store takes the acknowledgement. */
public class c0 implements Callable<Void> {
    public final d_2 client;
    public final a_2 params;
    public final b_2 listener;

    public c0(d_2 client, a_2 params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.a(u.k);
        return null;
    }
}
