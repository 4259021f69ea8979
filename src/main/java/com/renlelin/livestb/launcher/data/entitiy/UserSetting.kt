/*
 * Immutable avatar and room pair that Gson turns into a JSON string.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class UserSetting (
    val avatar: Int,
    val room: Int
) {
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
