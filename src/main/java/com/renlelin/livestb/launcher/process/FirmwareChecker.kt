/*
 * Parses a firmware description from JSON and decides whether it should be installed. It compares
 * the firmware's semantic version with the version recorded under the same id among installed apps
 * in the stored device settings. The schedule and force flags are read-only views of the parsed
 * firmware.
 */
package com.renlelin.livestb.launcher.process

import com.renlelin.livestb.launcher.data.entitiy.DeviceSettings
import com.renlelin.livestb.launcher.data.entitiy.Firmware
import com.renlelin.livestb.launcher.data.entitiy.InstalledApp
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson

import java.util.HashMap

import io.github.z4kn4fein.semver.Version

class FirmwareChecker(json: String) {

    private val firmware: Firmware
    private val tag = "FirmwareChecker"
    val schedule: String?
        get() = firmware.schedule
    val isForceUpdate: Boolean
        get() = firmware.forceUpdate
    /**
     * A schedule only counts when the update is not forced.
     */
    val isSchedule: Boolean
        get() = !firmware.forceUpdate && firmware.schedule != null
    val isSystemApp: Boolean
        get() = firmware.isSystemApp

    init {
        firmware = Gson().fromJson(json, Firmware::class.java)
    }

    /**
     * Returns true when no settings are stored yet, when the app is not listed, when a forced
     * version differs from the installed one, or when the firmware version is strictly higher;
     * otherwise false.
     */
    fun isValidVersion(): Boolean {
        val settings = Store.load(Store.Key.DEVICE_SETTINGS, DeviceSettings::class.java)
        if (settings == null) {
            // First run: store empty settings so later checks find them
            val newSettings = DeviceSettings(HashMap(), System.currentTimeMillis())
            Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(newSettings))
            LiveLog.debug(tag, "No app install, any version is valid")
            return true
        }
        val app: InstalledApp = settings.installedApps[firmware.id] ?: return true
        val installedVersion = Version.parse(app.version)
        val firmwareVersion = Version.parse(firmware.version)
        // With forceVersion set, a downgrade still passes, for example 2.0.0 installed and 1.9.0
        // offered.
        if (firmware.forceVersion && firmwareVersion != installedVersion) {
            return true
        }
        LiveLog.debug(tag, "Comparing $installedVersion with $firmwareVersion")
        return firmwareVersion.compareTo(installedVersion) > 0
    }

    companion object {
        /**
         * Only reports whether Gson parsing throws; the parsed fields are not inspected.
         */
        fun isValidJson(json: String): Boolean {
            return try {
                Gson().fromJson(json, Firmware::class.java)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
