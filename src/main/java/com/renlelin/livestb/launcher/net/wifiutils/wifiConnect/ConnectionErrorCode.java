/*
 * Lists the reasons a Wi-Fi connection attempt can fail, as passed to
 * ConnectionSuccessListener.failed and WifiConnectionCallback.errorConnect.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    COULD_NOT_ENABLE_WIFI,
    COULD_NOT_SCAN,
    DID_NOT_FIND_NETWORK_BY_SCANNING,
    AUTHENTICATION_ERROR_OCCURRED,
    TIMEOUT_OCCURRED,
    ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION,
    USER_CANCELLED, COULD_NOT_CONNECT,
}
