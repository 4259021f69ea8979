/*
 * Lists the reasons a Wi-Fi disconnect can fail, as passed to DisconnectionSuccessListener.failed.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiDisconnect;

public enum DisconnectionErrorCode {
    COULD_NOT_GET_WIFI_MANAGER,
    COULD_NOT_GET_CONNECTIVITY_MANAGER,
    COULD_NOT_DISCONNECT
}
