// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * BillingClientImpl: a = state (0 disconnected, 1 connecting, 2 connected, 3 closed), b = library
 * version, d_5 = broadcast manager, e = context, g = service connection, l = acknowledgement
 * supported; c() = isReady, d() = the service is lost, g(call, timeout, onTimeout) = run on the
 * billing thread.
 */
public class d_2 extends c_2 {
    /** The purchases the store holds for this user: none. */
    public static final List<h_2> ownedPurchases = new ArrayList<>();

    public int a = 2;
    public final String b = "3.0.3";
    public final y d_5;
    public final Context e;
    public t g;
    public boolean l = true;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public d_2(String version, Context context, i_2 listener) {
        this.e = context.getApplicationContext();
        this.d_5 = new y(this.e, listener);
    }

    public boolean c() {
        return a == 2;
    }

    public void d() {
        a = 0;
    }

    public <T> Future<T> g(Callable<T> call, long timeoutMs, Runnable onTimeout) {
        return executor.submit(call);
    }

    /** No SKU is on sale here, so the list is empty and no purchase flow starts. */
    @Override
    public void b(k_2 params, l listener) {
        listener.a(c() ? u.k : u.l, new ArrayList<>());
    }

    @Override
    public g_2 a(Activity activity, f_2 params) {
        return u.c;
    }
}
