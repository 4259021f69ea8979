/*
 * Raw Comparator that casts both arguments to WifiConfiguration and leaves the ordering to
 * ConnectorUtils.compareConfigurations. Any other argument type throws ClassCastException.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

import android.net.wifi.WifiConfiguration;

import java.util.Comparator;

public final class WifiConfigComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ConnectorUtils.compareConfigurations((WifiConfiguration) obj, (WifiConfiguration) obj2);
    }
}
