/*
 * A Function that applies one of six conversions chosen by kind. It converts a ScanResult, gets
 * NetworkInfo from a ConnectivityManager, reads a NetworkInfo's state, tests whether a state
 * counts as connected, or checks the GPS or network location provider of a LocationManager. By
 * their types, kinds 1 to 3 chain from ConnectivityManager to NetworkInfo to State to a connected
 * flag.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import function.Function;

// Maps a value with one of several conversions, picked by kind.
public final class WifiValueMapper implements Function {
    public final int kind;

    public WifiValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return ScanResultConnector.convertScanResult((ScanResult) obj);
            case 1:
                return ConnectorUtils.getNetworkInfo((ConnectivityManager) obj);
            // getState is called directly, so a null NetworkInfo here throws NullPointerException.
            case 2:
                return ((NetworkInfo) obj).getState();
            case 3:
                return ConnectorUtils.isStateConnected((NetworkInfo.State) obj);
            case 4:
                return LocationUtils.isGpsProviderEnabled((LocationManager) obj);
            // Every kind outside 0 to 4 checks the network location provider.
            default:
                return LocationUtils.isNetworkProviderEnabled((LocationManager) obj);
        }
    }
}
