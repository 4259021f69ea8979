/*
 * A Runnable that captures a WifiManager, a connection target and a callback, then starts a
 * connection when run. Kind 0 connects to a ScanResult through ScanResultConnector, and any other
 * kind connects to a String target through NetworkConnector.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.renlelin.livestb.launcher.net.wifiutils.wifiConnect.WifiConnectionCallback;

// Runs one of two connection tasks, picked by kind.
public final class WifiTaskRunnable implements Runnable {
    public final int kind;
    public final WifiManager wifiManager;
    /**
     * A ScanResult when kind is 0 and a String otherwise. The cast happens in run, so a wrong type
     * surfaces only when the task executes.
     */
    public final Object target;
    public final WifiConnectionCallback callback;

    public WifiTaskRunnable(WifiManager wifiManager, Object target, WifiConnectionCallback callback, int kind) {
        this.kind = kind;
        this.wifiManager = wifiManager;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScanResultConnector.connectToScanResult(this.wifiManager, (ScanResult) this.target, this.callback);
                return;
            default:
                NetworkConnector.connectToNetwork(this.wifiManager, (String) this.target, this.callback);
                return;
        }
    }
}
