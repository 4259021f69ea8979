/*
 * Device-level helpers for the launcher, mostly run as shell commands through libsu's Shell. They
 * read and set the 12/24-hour setting, force-stop and launch packages, wipe the device and set the
 * clock. syncTime fetches a UTC timestamp over HTTP and rewrites it into the local form the shell
 * date command takes. It then calls IpLocationUtil.init and uses that country to pick a time zone.
 * Reset permission is a flag under Store.Key.CANNOT_RESET: markNoReset stores it, canReset checks
 * that it is absent, and reset removes it.
 */
package com.renlelin.livestb.launcher.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.data.entitiy.DeviceSettings
import com.renlelin.livestb.launcher.data.entitiy.InstalledApp
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.google.gson.Gson
import com.topjohnwu.superuser.Shell
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@SuppressLint("SimpleDateFormat")
object DeviceUtil {

    val tag = this.javaClass.simpleName
    /**
     * Shell date argument form; syncTime sets the default zone on it before formatting, so
     * 2024-03-05 14:07:09 local becomes "030514072024.09".
     */
    val localFormat = SimpleDateFormat("MMddHHmmyyyy.ss")
    /**
     * Expects a literal trailing Z, e.g. "2024-03-05T14:07:09Z"; syncTime sets it to UTC before
     * parsing.
     */
    val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    fun canReset(): Boolean {
        return Store.load(Store.Key.CANNOT_RESET) == null
    }

    fun get24HourFormat(): String {
        // Takes the first output line, trimmed, and falls back to "12" when the command prints
        // nothing.
        return Shell.cmd("settings get system time_12_24").exec().out.firstOrNull()?.trim() ?: "12"
    }

    fun getInstalledApp(context: Context, appPackage: String): InstalledApp? {
        // Reads the package list saved in DeviceSettings, not the package manager; gives null when
        // no settings are stored or the package is not in the map.
        return Store.load(Store.Key.DEVICE_SETTINGS, DeviceSettings::class.java)?.installedApps?.get(appPackage)
    }

    /**
     * Check is app is running or not
     * */
    fun isAppRunning(context: Context, packageName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val procInfos = activityManager.runningAppProcesses
        for (processInfo in procInfos) {
            // Only an exact process-name match counts, so a secondary process such as "pkg:remote"
            // does not make the package count as running.
            if (processInfo.processName == packageName) {
                return true
            }
        }
        return false
    }

    fun killPlayer() {
        Shell.cmd("am force-stop com.renlelin.livestb").exec()
    }

    fun launchApp(context: Context, app: InstalledApp, killPlayer: Boolean = true): Boolean {
        return try {
            LiveLog.info(tag, "Launching app ${app.appPackage} ${app.version}")
            if (killPlayer)
                // Quoted so the package name reaches am as a single argument.
                Shell.cmd("am force-stop ${shellQuote(app.appPackage)}").exec()
            val start = context.packageManager?.getLaunchIntentForPackage(app.appPackage)
            start?.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(start)
            true
        } catch (ex: Exception) {
            LiveLog.error("launchApp", "Error launching app ${ex.message}", ex)
            false
        }
    }

    fun markNoReset() {
        Store.save(Store.Key.CANNOT_RESET, "true")
    }

    fun reset(context: Context) {
        val commands = listOf(
            "pm uninstall com.renlelin.livestb",
            "svc wifi disable",
            "rm -rf /data/misc/wifi/*",
            "svc wifi enable",
            "reboot"
        )
        // Clear wizard
        WizardUtil.reset()
        // Reset device info
        val deviceInfo = DeviceInfo.get(context)
        deviceInfo.reset()
        // Clear settings
        Store.reset()
        // Runs after Store.reset so that the freshly reset device settings are written back
        // instead of being wiped with everything else.
        Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(deviceInfo.settings))
        Store.remove(Store.Key.CANNOT_RESET)
        // Reset
        commands.forEach {
            // Commands run one at a time in list order, so the uninstall and Wi-Fi wipe finish
            // before the reboot.
            Shell.cmd(it).exec()
        }
    }

    fun set24HourFormat(format: String) {
        Shell.cmd("settings put system time_12_24 ${shellQuote(format)}").exec()
    }

    private fun shellQuote(value: String): String {
        // Wraps the value in single quotes and turns each embedded quote into '\'' so it cannot
        // end the quoting early, e.g. it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'"
    }

    @SuppressLint("SimpleDateFormat")
    suspend fun syncTime() {
        val whiteLabel = WhiteLabel.load()
        LiveLog.info(tag, "Setting time with ${whiteLabel?.timeServer} ..")
        // Used when no white label is loaded or it has no time server.
        val timeServer = whiteLabel?.timeServer ?: "http://time.vendor.example"
        val client = OkHttpClient()
        val request = Request.Builder().url(timeServer).build()

        withContext(Dispatchers.IO) {
            try {
                // The blocking execute is allowed here because the block runs on Dispatchers.IO.
                val response = client.newCall(request).execute()
                LiveLog.debug(tag, "Response code ${response.code}")
                if (response.isSuccessful) {
                    // Get time from response
                    val date = response.body?.string() ?: return@withContext
                    LiveLog.info(tag, "Loaded time $date")
                    // Parse time
                    utcFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val adjustedTime = utcFormat.parse(date)
                    LiveLog.info(tag, "We are going to adjust time with $adjustedTime")
                    // A string that does not match usually makes parse throw instead, which the
                    // catch below handles.
                    if (adjustedTime == null) {
                        return@withContext
                    }
                    // Update time, format to local
                    localFormat.timeZone = TimeZone.getDefault()
                    val localFormatTime = localFormat.format(adjustedTime)
                    LiveLog.info(tag, "Setting time with [date $localFormatTime]")
                    // Set date
                    Shell.cmd("date $localFormatTime ; am broadcast -a android.intent.action.TIME_SET")
                        .exec()
                    // Called only after the clock has been set; init returns at once if an earlier
                    // call already succeeded.
                    IpLocationUtil.init()
                } else {
                    response.close()
                    // Every failure path returns here or in the catch, so the time-zone step runs
                    // only after a successful clock set.
                    return@withContext
                }
            } catch (ex: Exception) {
                LiveLog.error(tag, "Unable to set time", ex)
                return@withContext
            }

            try {
                // After a failed init this holds IpLocationUtil's fallback record, so a zone is
                // still chosen from that record's country.
                val ipInfo = IpLocationUtil.ipInfo
                if (ipInfo != null) {
                    LiveLog.debug(tag, "Ip location: ${ipInfo.country}")
                    // ICU lists the zone IDs for the region code and the first one is used; when
                    // the list is null or empty the device falls back to UTC.
                    val zones = android.icu.util.TimeZone.getAvailableIDs(ipInfo.country)
                    if (zones != null && zones.isNotEmpty()) {
                        LiveLog.info(tag, "Setting timezone to ${zones[0]}")
                        Shell.cmd("service call alarm 3 s16 ${zones[0]}").exec()
                        Shell.cmd("setprop persist.sys.timezone ${zones[0]}").exec()
                    }else{
                        LiveLog.info(tag, "Setting timezone to UTC")
                        Shell.cmd("service call alarm 3 s16 UTC").exec()
                        Shell.cmd("setprop persist.sys.timezone UTC").exec()
                    }
                }
            } catch (e: Exception) {
                LiveLog.error(tag, "Unable to set time", e)
            }
        }

    }
}
