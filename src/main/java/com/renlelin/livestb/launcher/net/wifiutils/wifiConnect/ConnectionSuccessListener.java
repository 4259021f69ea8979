/*
 * Receives the result of a connection attempt: success, or failure with a ConnectionErrorCode.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {

    void success();

    void failed(final ConnectionErrorCode errorCode);
}
