/*
 * Reports whether the active network uses Wi-Fi, cellular or Ethernet transport. From API 23 it
 * checks the active Network's capabilities; on older versions it checks the active NetworkInfo
 * type instead.
 */
package app.ui.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkChecker {

    public final Context context;

    public NetworkChecker(Context context) {
        System.out.println();
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = connMgr.getActiveNetwork();

            // With no active network, or no capabilities for it, the answer is false.
            if (network == null)
                return false;
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            if (capabilities == null)
                return false;
            // Only the transport type is checked, not whether the connection actually reaches the
            // internet; a network with none of these three transports gives false.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } else {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A null NetworkInfo means no active connection and falls through to the final false.
            if (networkInfo != null) {
                return  networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                        networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
            }
        }
        return false;
    }
}
