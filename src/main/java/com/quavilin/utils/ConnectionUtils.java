/*
 * Sorts the device's active network into one of three int constants held in Type, using only the
 * network type reported by the platform ConnectivityManager.
 */
package com.quavilin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ConnectionUtils {

    public static final class Type {
        public static final int UNKNOWN     = 1;
        public static final int SLOW_MOBILE = 2;
        public static final int WIFI        = 3;

        private static final int[] VALUES   = new int[] { UNKNOWN, SLOW_MOBILE, WIFI };

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected Type() {}
    }

    public static int getConnectionType(final Context context) {

        int result;

        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the result is UNKNOWN. Wi-Fi, WiMAX and Ethernet map to WIFI. The
        // three mobile types and any other type map to SLOW_MOBILE.
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    result = Type.SLOW_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    result = Type.WIFI;
                    break;
                default:
                    result = Type.SLOW_MOBILE;
            }
        } else {
            result = Type.UNKNOWN;
        }

        return result;
    }

}
