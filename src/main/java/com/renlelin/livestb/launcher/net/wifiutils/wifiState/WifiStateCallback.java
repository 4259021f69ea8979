/*
 * A one-method callback that signals Wi-Fi has been enabled; it carries no data.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiState;

public interface WifiStateCallback {
    void onWifiEnabled();
}
