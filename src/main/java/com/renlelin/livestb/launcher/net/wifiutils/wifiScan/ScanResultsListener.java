/*
 * Receives the list of ScanResult objects from a Wi-Fi scan.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiScan;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ScanResultsListener {

    void onScanResults(final List<ScanResult> scanResults);
}
