/*
 * Labels the device's active network as "None", "Wifi", "Cellular" or "Unknown" by asking the
 * system connectivity service for its active network and checking whether it is connected and what
 * type it is.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    public static String getInternetString(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo can return null when no network is active, so each flag tests for
        // null before reading the network's state.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        boolean isWiFi = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        boolean isCellular = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

        if(!isConnected) return "None";
        else if(isWiFi) return "Wifi";
        else if(isCellular) return "Cellular";
        else return "Unknown";
    }
}
