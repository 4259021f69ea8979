/*
 * Enumerates four security kinds, OPEN, WEP, PSK and EAP, as plain constants with no data or
 * behavior.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

public enum TypeEnum {
    OPEN,
    WEP,
    PSK,
    EAP
}
