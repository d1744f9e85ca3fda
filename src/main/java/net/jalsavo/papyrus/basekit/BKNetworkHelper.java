/*
 * Answers connectivity questions using the system ConnectivityManager, reached through the BaseKit
 * singleton's context; the two cellular queries always return false.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BKNetworkHelper {
    public static boolean isNetworkReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) BaseKit.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean success = false;
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is false.
        if(ni != null) {
            success = true;
            // Any type other than "MOBILE" is checked through the active network info itself.
            if(ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                // For mobile, the answer comes from the connected state of the TYPE_MOBILE
                // network.
                success = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            }
            else {
                success = ni.isConnected();
            }
            return success;
        }
        return false;
    }
    public static boolean isCellularNetwork() {
        return false;
    }
    public static boolean isCellularNetworkAllowed() {
        return false;
    }
}
