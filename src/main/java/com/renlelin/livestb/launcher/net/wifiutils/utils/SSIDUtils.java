/*
 * Wraps a string in double quotes unless it already starts and ends with one; null or empty input
 * yields "".
 */
package com.renlelin.livestb.launcher.net.wifiutils.utils;

import android.text.TextUtils;

public class SSIDUtils {

    public static String convertToQuotedString(String string) {
        if (TextUtils.isEmpty(string))
            return "";

        final int lastPos = string.length() - 1;
        // A lone quote character counts as already quoted, because its first and last index are
        // the same.
        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }

        return "\"" + string + "\"";
    }
}
