/*
 * A one-method callback that signals scan results are ready; it carries no data.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiScan;

public interface WifiScanCallback {
    void onScanResultsReady();
}
