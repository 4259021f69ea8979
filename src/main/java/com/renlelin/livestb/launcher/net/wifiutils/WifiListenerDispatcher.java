/*
 * A Consumer that routes a listener object to a static notify or report method, chosen by the kind
 * fixed at construction, so one class serves several call sites. Kinds 0 to 2 go to
 * WifiEventCallbacks and kinds 3 to 5 go to WifiUtils, each trio handling state, scan and WPS
 * listeners in that order. The object given to accept must match the type its kind casts to, or
 * ClassCastException is thrown.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

import com.renlelin.livestb.launcher.net.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.renlelin.livestb.launcher.net.wifiutils.wifiScan.ScanResultsListener;
import com.renlelin.livestb.launcher.net.wifiutils.wifiState.WifiStateListener;
import com.renlelin.livestb.launcher.net.wifiutils.wifiWps.ConnectionWpsListener;

import consumer.Consumer;

// Passes a listener to one of several callbacks, picked by kind.
public final class WifiListenerDispatcher implements Consumer {
    /**
     * Fixed per instance. For example, kind 4 sends a ScanResultsListener to
     * WifiUtils.reportScanResults.
     */
    public final int kind;

    public WifiListenerDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                WifiEventCallbacks.notifyWifiState((WifiStateListener) obj);
                return;
            case 1:
                WifiEventCallbacks.notifyScanResults((ScanResultsListener) obj);
                return;
            case 2:
                WifiEventCallbacks.notifyWps((ConnectionWpsListener) obj);
                return;
            case 3:
                WifiUtils.reportWifiState((WifiStateListener) obj);
                return;
            case 4:
                WifiUtils.reportScanResults((ScanResultsListener) obj);
                return;
            case 5:
                WifiUtils.reportWps((ConnectionWpsListener) obj);
                return;
            // Catches every kind outside 0 to 5, negative values included, so an unexpected kind
            // ends here and its object is cast to ConnectionSuccessListener.
            default:
                ((ConnectionSuccessListener) obj).success();
                return;
        }
    }
}
