/*
 * Sink for log lines that takes a priority level, a tag and the message text.
 */
package com.renlelin.livestb.launcher.net.wifiutils;

public interface Logger {
    void log(int priority, String tag, String msg);
}
