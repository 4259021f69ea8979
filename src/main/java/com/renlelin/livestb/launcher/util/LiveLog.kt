/*
 * Wraps android.util.Log: debug does nothing, while info and error write to logcat. captureLogcat
 * reads recent logcat output through a libsu shell.
 */
package com.renlelin.livestb.launcher.util

import android.util.Log
import com.topjohnwu.superuser.Shell

object LiveLog {
    const val tag = "LiveLog"
    fun debug(tag: String, message: String) {
        // Debug messages are not logged
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun error(tag: String, message: String, tr: Throwable) {
        Log.e(tag, message, tr)
    }

    /**
     * The default command dumps once (-d) the last 500 lines (-t 500) at error and info priority.
     * Output lines are joined with newlines, and tabs become spaces.
     */
    fun captureLogcat(cmd: String = "logcat -d -s *:E *:I -t 500"): String {
        debug(tag, "Capturing logcat with $cmd")
        return try {
            Shell.cmd(cmd)
                .exec()
                .out
                .joinToString("\n")
                .replace("\t", " ")
        } catch (e: Exception) {
            // Any exception yields an empty string instead of propagating.
            e.printStackTrace()
            ""
        }
    }
}
