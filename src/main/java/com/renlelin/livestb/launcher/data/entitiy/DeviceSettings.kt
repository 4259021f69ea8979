/*
 * Installed apps map, update time, plus nullable mutable wifi and language strings.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

@Keep
data class DeviceSettings(
        val installedApps: HashMap<String, InstalledApp>,
        val updateAt: Long,
        var wifi: String? = null,
        var language: String? = null)
