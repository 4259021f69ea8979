/*
 * Reports a connection result: success, or failure with its ConnectionErrorCode.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiConnect;

public interface WifiConnectionCallback {
    void errorConnect(final ConnectionErrorCode errorCode);

    void successfulConnect();
}
