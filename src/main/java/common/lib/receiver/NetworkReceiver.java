/*
 * Records in two static flags whether the active network is connected and whether it is mobile or
 * not. The flags are updated on each received broadcast or by a direct checkNetwork call, and stay
 * false until one of those runs.
 */
package common.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps whether mobile data and Wi-Fi are connected.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public static boolean NETWORK_MOBILE = false;
    public static boolean NETWORK_WIFI = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNetwork(context);
    }

    /**
     * With no ConnectivityManager or no active network, both flags become false. A connected
     * network of any type other than TYPE_MOBILE sets NETWORK_WIFI, so at most one flag is true.
     */
    public static void checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        NETWORK_MOBILE = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;
        NETWORK_WIFI = connected && info.getType() != ConnectivityManager.TYPE_MOBILE;
    }
}
