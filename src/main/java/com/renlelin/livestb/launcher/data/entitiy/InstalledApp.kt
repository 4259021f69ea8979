/*
 * Records an installed app, built from a Firmware plus its file path, and renders it as a
 * colon-joined string of version and second-based timestamps.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

@Keep
data class InstalledApp(
    val id: String,
    val name: String,
    val version: String,
    val file: String,
    val appPackage: String,
    val updateAt: Long,
    val createAt: Long,
    val isSystemApp: Boolean = false
){
    companion object{
        /**
         * Copies identity fields and createAt from the firmware but stamps updateAt with the time
         * of this call.
         */
        fun from(firmware: Firmware, file: String): InstalledApp{
            return InstalledApp(
                firmware.id,
                firmware.name,
                firmware.version,
                file,
                firmware.appPackage,
                System.currentTimeMillis(),
                firmware.createAt,
                firmware.isSystemApp
            )
        }
    }

    fun toVersionString(): String {
        // Millisecond times are cut to whole seconds: createAt 5000 and updateAt 9500 with version
        // 1.0 give "1.0:5:9:4".
        val create = (createAt/1000).toInt()
        val update = (updateAt/1000).toInt()
        val runtime = update - create
        return "${version}:${create}:${update}:${runtime}"
    }

    override fun toString(): String {
        return "InstalledApp(id='$id', name='$name', version='$version', file='$file', appPackage='$appPackage', updateAt=$updateAt, createAt=$createAt)"
    }
}
