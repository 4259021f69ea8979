/*
 * Lets the caller pick, from a list of scan results, the ScanResult to connect to.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiConnect;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ConnectionScanResultsListener {

    ScanResult onConnectWithScanResult(final List<ScanResult> scanResults);
}
