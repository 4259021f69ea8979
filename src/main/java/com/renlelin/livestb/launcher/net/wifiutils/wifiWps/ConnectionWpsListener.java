/*
 * Receives one boolean that says whether a WPS connection succeeded.
 */
package com.renlelin.livestb.launcher.net.wifiutils.wifiWps;

public interface ConnectionWpsListener {
    void isSuccessful(final boolean isSuccessFull);
}
