/*
 * Logger that forwards every call unchanged to WifiUtils.defaultLog.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

public final class WifiLogger implements Logger {
    @Override
    public final void log(int priority, String tag, String msg) {
        WifiUtils.defaultLog(priority, tag, msg);
    }
}
