/*
 * Lists the reasons a Wi-Fi remove operation can fail, as passed to RemoveSuccessListener.failed.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiRemove;

public enum RemoveErrorCode {
    COULD_NOT_GET_WIFI_MANAGER,
    COULD_NOT_GET_CONNECTIVITY_MANAGER,
    COULD_NOT_REMOVE
}
