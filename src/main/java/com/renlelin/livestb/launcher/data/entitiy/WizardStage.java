/*
 * Steps of a setup wizard. Gson reads and writes each constant as the numeric string in its
 * SerializedName, so "4" maps to COMPLETED, and renaming a constant leaves its JSON form
 * unchanged.
 */
package com.renlelin.livestb.launcher.data.entitiy;

import com.google.gson.annotations.SerializedName;

public enum WizardStage {
    @SerializedName("1")
    LANGUAGE_SETTING,
    @SerializedName("2")
    WIFI_SSID,
    @SerializedName("3")
    WIFI_PASSWORD,
    @SerializedName("4")
    COMPLETED,
    @SerializedName("5")
    WAITING_CONNECTION,
    @SerializedName("6")
    AVATAR,
    @SerializedName("7")
    ROOM,
    @SerializedName("8")
    NO_INTERNET,
    @SerializedName("9")
    TIME_ZONE;
}
