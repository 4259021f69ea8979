/*
 * Device identity record that serializes itself to JSON, keyed by property names, through Gson.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

import com.google.gson.Gson

@Keep
data class ExportableDeviceInfo(
    val did: String,
    val model: String,
    val version: String,
    val uid: String
) {
    fun toJson(): String = Gson().toJson(this)
}
