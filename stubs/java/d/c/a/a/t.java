// Stand-in for the Play Billing library (d.c.a.a.*, its obfuscated names), which cannot be had here:
// the billing service is always connected and the store holds no purchase, so the app stays unpaid.
package d.c.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The billing service connection: a bound service finishes setup with OK. */
public class t implements ServiceConnection {
    public final d_2 client;
    public final e_2 listener;

    public t(d_2 client, e_2 listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.a = 2;
        listener.a(u.k);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.a = 0;
    }
}
