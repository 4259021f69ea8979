package com.renlelin.livestb.launcher.util

import android.content.Context

object BaptizeUtil {

    /** Where the baptize code that the server gave this box is kept. */
    const val KEY_BAPTIZE_CODE = "KEY_BAPTIZE_CODE"

    fun isBaptized(context: Context): Boolean {
        // A missing code and an empty one both count as not baptized.
        return !Store.load(KEY_BAPTIZE_CODE).isNullOrEmpty()
    }
}
