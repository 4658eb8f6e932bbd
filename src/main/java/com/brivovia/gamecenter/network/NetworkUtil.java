/*
 * Maps the device's active connection to a NetworkState. No context, or no connected network,
 * gives UNAVAILABLE; Wi-Fi gives WIFI; mobile is split by radio subtype into 2G or 3G. For the 2G
 * subtypes (GPRS, EDGE, CDMA, 1xRTT and iDEN), isWapConnection checks the connection's extra info
 * to choose between NET_2G_WAP and NET_2G.
 */
package com.brivovia.gamecenter.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * @描述：网络类型工具类，获取当前可用网络类型
 */
public class NetworkUtil {

    /**
     * 获取当前网络类型
     *
     * @param context 传入上下文
     * @return 当前网络状态
     */
    public static NetworkState getNetworkState(Context context) {
        // A null context returns UNAVAILABLE before any system service lookup.
        if (context == null) {
            return NetworkState.UNAVAILABLE;
        } else {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            // No active network, or one that is not connected, means UNAVAILABLE.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                return NetworkState.UNAVAILABLE;
            }
            // Wi-Fi returns WIFI without looking at any subtype.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkState.WIFI;
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is a TelephonyManager NETWORK_TYPE constant. Only GPRS, EDGE, CDMA,
                // 1xRTT and IDEN count as 2G; every other listed type, LTE included, returns
                // NET_3G, because NetworkState has no 4G value.
                int networkType = activeNetworkInfo.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        // For example, extra info "cmwap" yields NET_2G_WAP, while "cmnet" or null
                        // yields NET_2G.
                        return isWapConnection(activeNetworkInfo.getExtraInfo()) ? NetworkState.NET_2G_WAP : NetworkState.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return isWapConnection(activeNetworkInfo.getExtraInfo()) ? NetworkState.NET_2G_WAP : NetworkState.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return isWapConnection(activeNetworkInfo.getExtraInfo()) ? NetworkState.NET_2G_WAP : NetworkState.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return isWapConnection(activeNetworkInfo.getExtraInfo()) ? NetworkState.NET_2G_WAP : NetworkState.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return isWapConnection(activeNetworkInfo.getExtraInfo()) ? NetworkState.NET_2G_WAP : NetworkState.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return NetworkState.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NetworkState.NET_3G;
                    // Subtypes not listed, such as TD-SCDMA, 5G or unknown ones, are still a
                    // connected mobile network and count as NET_3G too.
                    default:
                        return NetworkState.NET_3G;
                }
            }
        }
        // Reached only for connected networks that are neither Wi-Fi nor mobile, such as Ethernet
        // or Bluetooth, which are reported as UNAVAILABLE.
        return NetworkState.UNAVAILABLE;
    }

    /**
     * The match is a case-sensitive substring test, so "CMWAP" returns false while any extra info
     * containing lowercase "wap" returns true; null returns false.
     */
    public static boolean isWapConnection(String extra) {
        return (extra != null && extra.contains("wap"));
    }
}
