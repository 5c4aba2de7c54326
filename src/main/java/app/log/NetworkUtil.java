/*
 * Reports whether the device currently has a connected active network, using ConnectivityManager.
 */
package app.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * check if the network is connected or not
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns null, so the result is false. The call needs the
        // ACCESS_NETWORK_STATE permission.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network != null) {
            isNetworkConnected = network.isConnected();
        }
        return isNetworkConnected;
    }

}
