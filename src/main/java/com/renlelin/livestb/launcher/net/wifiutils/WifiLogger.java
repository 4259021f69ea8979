package com.renlelin.livestb.launcher.net.wifiutils;

/**
 * Default Logger, forwarding every message to WifiUtils.defaultLog.
 */
public final class WifiLogger implements Logger {
    @Override
    public final void log(int i, String str, String str2) {
        WifiUtils.defaultLog(i, str, str2);
    }
}
