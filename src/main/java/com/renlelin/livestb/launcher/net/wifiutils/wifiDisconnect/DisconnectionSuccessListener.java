/*
 * Reports the result of a disconnect: success, or failure with a DisconnectionErrorCode.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiDisconnect;

public interface DisconnectionSuccessListener {

    void success();

    void failed(final DisconnectionErrorCode errorCode);
}
