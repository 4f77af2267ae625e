// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The purchases-updated receiver: b = registered, c.b = the receiver, which tells the listener. */
public class x {
    public boolean b;
    public final Receiver c;

    x(i_2 listener) {
        this.c = new Receiver(listener);
    }

    public static class Receiver {
        public final BroadcastReceiver b;

        Receiver(final i_2 listener) {
            b = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    listener.p(u.k, null);
                }
            };
        }
    }
}
