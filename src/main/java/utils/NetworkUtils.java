/*
 * Reports whether the active network is Wi-Fi or cellular. Below API 23 it checks NetworkInfo
 * types, and from API 23 on it checks NetworkCapabilities transports.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo ni = conMgr.getActiveNetworkInfo();
                if (ni != null) {
                    // Needs both a connected state and a Wi-Fi or mobile type. Any other type
                    // gives false.
                    if ((ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_WIFI ||
                            ni.getType() == ConnectivityManager.TYPE_MOBILE))
                        isConnected = true;
                }
            } else {
                Network n = conMgr.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = conMgr.getNetworkCapabilities(n);
                    // Only the transport is checked here, not whether the network is validated. A
                    // missing capabilities object gives false.
                    isConnected = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            }
        }

        return isConnected;
    }
}
