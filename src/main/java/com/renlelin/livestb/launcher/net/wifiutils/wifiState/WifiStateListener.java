/*
 * Receives one boolean that says whether a Wi-Fi state request succeeded.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiState;

public interface WifiStateListener {

    void isSuccess(final boolean isSuccess);
}
