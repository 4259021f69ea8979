/*
 * Holds a version with a type, whose named values are companion constants.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

@Keep
data class ChannelUpdate(val version: Int, val type: Int) {
    companion object {
        val TYPE_STB = 1
        val TYPE_MOBILE = 2
    }
}
