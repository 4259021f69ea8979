/*
 * A Consumer that pairs a value captured at construction with the object later passed to accept
 * and hands both to a static handler chosen by kind. Kind 0 delivers a captured result list to a
 * ScanResultsListener, and kind 1 delivers a captured ConnectionErrorCode to a
 * ConnectionSuccessListener. Any other kind passes a captured WifiUtils instance with an incoming
 * ScanResult to WifiUtils.handleScanResult.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

import android.net.wifi.ScanResult;

import com.renlelin.livestb.launcher.net.wifiutils.wifiConnect.ConnectionErrorCode;
import com.renlelin.livestb.launcher.net.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.renlelin.livestb.launcher.net.wifiutils.wifiScan.ScanResultsListener;

import java.util.List;

import consumer.Consumer;

// Passes a value together with the stored argument to a callback, picked by kind.
public final class WifiResultDispatcher implements Consumer {
    /**
     * Its expected type depends on kind: a List for 0, a ConnectionErrorCode for 1 and WifiUtils
     * otherwise. A mismatch fails with ClassCastException only when accept runs.
     */
    public final Object argument;
    public final int kind;

    public WifiResultDispatcher(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ScanResultsCallbacks.deliverScanResults((List) this.argument, (ScanResultsListener) obj);
                return;
            case 1:
                ConnectionCallbacks.deliverFailure((ConnectionErrorCode) this.argument, (ConnectionSuccessListener) obj);
                return;
            default:
                WifiUtils.handleScanResult((WifiUtils) this.argument, (ScanResult) obj);
                return;
        }
    }
}
