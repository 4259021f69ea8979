/*
 * Holds string constants and an Error enum for the process package. Each constant's value is the
 * same as its own name. The KEY_ names and OUTPUT_DATA_ names form two separate groups.
 */
package com.renlelin.livestb.launcher.process;

public final class ProcessConstants {
    public static final String KEY_APP_PACKAGE = "KEY_APP_PACKAGE";
    public static final String KEY_FIRMWARE_INFO = "KEY_FIRMWARE_INFO";
    public static final String KEY_APP_ID = "KEY_APP_ID";
    public static final String KEY_WHITE_LABEL = "KEY_WHITE_LABEL";
    public static final String KEY_SCREENSAVER_URI = "KEY_SCREENSAVER_URI";
    public static final String OUTPUT_DATA_COMPLETED = "OUTPUT_DATA_COMPLETED";
    public static final String OUTPUT_DATA_ERROR_DETAIL = "OUTPUT_DATA_ERROR_DETAIL";
    public static final String OUTPUT_DATA_ERROR = "OUTPUT_DATA_ERROR";
    public static final String OUTPUT_DATA_SCHEDULE_AT = "OUTPUT_DATA_SCHEDULE_AT";

    /**
     * The private constructor stops this holder from being instantiated. It is only reached
     * through its static members.
     */
    private ProcessConstants() {
    }

    /**
     * Names the kinds of failure that can be reported. Because the constants are enum names, code
     * that stores them as strings depends on these exact spellings.
     */
    public enum Error {
        MISSING_INFO,
        DOWNLOAD_ERROR,
        INVALID_VERSION,
        INVALID_CHECKSUM,
        INVALID_SIGNATURE,
        INSTALLATION_FAILED
    }
}
