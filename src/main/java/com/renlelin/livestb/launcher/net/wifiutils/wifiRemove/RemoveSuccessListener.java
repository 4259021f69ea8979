/*
 * Reports the result of a remove operation: success, or failure with a RemoveErrorCode.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiRemove;

public interface RemoveSuccessListener {

    void success();

    void failed(final RemoveErrorCode errorCode);
}
