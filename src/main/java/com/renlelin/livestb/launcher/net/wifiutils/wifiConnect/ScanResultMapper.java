package com.renlelin.livestb.launcher.net.wifiutils.wifiConnect;

import android.net.wifi.ScanResult;

import mapping.Mapper;

/**
 * Applies one of several ScanResult mappings to an Object, picked by kind.
 */
public final class ScanResultMapper implements Mapper {
    public final int kind;

    public ScanResultMapper(int kind) {
        this.kind = kind;
    }

    // kind selects which ScanResult mapping this instance applies
    @Override
    public final Object apply(Object value) {
        // The input must be a ScanResult, or the cast throws ClassCastException.
        ScanResult result = (ScanResult) value;
        switch (kind) {
            case 0: return TimeoutHandler$1.describeScanResult(result);
            case 1: return WifiConnectionReceiver.identifyScanResult(result);
            // Any kind other than 0 or 1 falls through to this mapping.
            default: return WifiConnectionReceiver.describeScanResult(result);
        }
    }
}
