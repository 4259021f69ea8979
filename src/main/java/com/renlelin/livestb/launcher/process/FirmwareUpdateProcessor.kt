/*
 * Downloads a firmware package described by a Firmware record, checks it and installs it on the
 * device through a root shell, keeping a per-app record in the DEVICE_SETTINGS entry of Store. A
 * caller runs download first, because it sets the cached file path that install, installSystemApp
 * and isValidChecksum read. Without it, the installs throw and the checksum check returns false.
 * isValidChecksum compares a SHA-1 digest of the file with firmware.checksum, and isValidSignature
 * checks an RSA signature over that checksum text, so the file is tied to the bundled key only
 * when both pass. Both install paths write the app entry before running shell commands and remove
 * it again if the command fails; isValidVersion reads the same entry. Installing the launcher's
 * own package goes through a downloaded script run in the background, after a restart of
 * MainActivity has been scheduled.
 */
package com.renlelin.livestb.launcher.process

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock

import com.renlelin.livestb.launcher.MainActivity
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.DeviceSettings
import com.renlelin.livestb.launcher.data.entitiy.Firmware
import com.renlelin.livestb.launcher.data.entitiy.InstalledApp
import com.renlelin.livestb.launcher.rsa.RsaSignature
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.HashUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store

import com.google.gson.Gson

import com.topjohnwu.superuser.Shell

import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import io.github.z4kn4fein.semver.Version

/**
 * Each instance is bound to one Firmware, and its fields fill in as download and then an install
 * run on it.
 */
class FirmwareUpdateProcessor(
    private val context: Context,
    private val firmware: Firmware
) {
    private val tag = FirmwareUpdateProcessor::class.java.simpleName

    /**
     * Stays null until download succeeds, then holds the path of the file in the app's cache
     * directory.
     */
    private var _filePath: String? = null
    val filePath: String?
        get() = _filePath

    /**
     * Set by downloadScript to the cached script's path.
     */
    private var _scriptPath: String? = null
    private var _appId: String? = null
    val appId: String?
        get() = _appId

    private var _appPackage: String? = null
    val appPackage: String?
        get() = _appPackage

    /**
     * Defaults to true and is recomputed only inside installFile and installSystemApp, so it reads
     * true before any install has run.
     */
    private var _isFirstInstalled: Boolean = true
    val isFirstInstalled: Boolean
        get() = _isFirstInstalled

    /**
     * One client per processor, shared by download and downloadScript.
     */
    private val client = OkHttpClient()

    /**
     * Download file from given URL
     */
    suspend fun download() {
        // Parsed only to take the file name from the last path segment; the request itself uses
        // the raw string.
        val uri = Uri.parse(firmware.uri)

        val request = Request.Builder()
            .url(firmware.uri)
            .build()

        LiveLog.debug(tag, "Downloading file to update from ${firmware.uri}..")

        // The blocking execute call runs on the IO dispatcher, so suspending callers on the main
        // thread are not blocked.
        val path = withContext(Dispatchers.IO) {
            val response = client.newCall(request).execute()

            LiveLog.debug(tag, "Server has return $response")

            // Both failure branches close the response before throwing, and _filePath keeps its
            // earlier value.
            if (!response.isSuccessful || response.body == null) {
                LiveLog.debug(tag, "Download failed...")
                response.close()
                throw FileNotFoundException("Unable to download file")
            }

            if (uri.lastPathSegment == null) {
                LiveLog.debug(tag, "File name is not available")
                response.close()
                throw IllegalArgumentException("File name is invalid")
            }

            // Written each time, so a partial or older file of the same name is replaced.
            val file = File(context.cacheDir, uri.lastPathSegment!!)
            // The whole body is read into memory and then written, so a URI ending in /fw/app.apk
            // becomes cacheDir/app.apk.
            file.writeBytes(response.body!!.bytes())

            return@withContext file.path
        }

        // Re-assign values
        _filePath = path
    }

    /**
     * Install downloaded file
     */
    suspend fun install(): Boolean {
        // Fails fast when download has not run or did not succeed.
        val filePath = _filePath
            ?: throw IllegalArgumentException("No file name available to install")

        return installFile(filePath)
    }

    /**
     * Install downloaded file as system app
     */
    suspend fun installSystemApp(): Boolean {
        val filePath = _filePath
            ?: throw IllegalArgumentException("No file name available to install")

        return withContext(Dispatchers.IO) {
            LiveLog.debug(tag, "Installing file with pm install -r $filePath")

            // A missing settings entry is replaced by an empty map with the current time, so the
            // first install on a fresh device still gets recorded.
            val deviceSettings = Store.load(Store.Key.DEVICE_SETTINGS, DeviceSettings::class.java)
                ?: DeviceSettings(HashMap(), System.currentTimeMillis())

            val app = InstalledApp.from(firmware, filePath)
            LiveLog.debug(tag, "Saving installed data $app")
            // Evaluated before the entry is overwritten two lines below; reversing the order would
            // always give false.
            _isFirstInstalled = deviceSettings.installedApps[app.id] == null
            _appId = app.id
            _appPackage = app.appPackage

            deviceSettings.installedApps[app.id] = app

            LiveLog.debug(tag, "Saving device settings ... ${Gson().toJson(deviceSettings)}")
            // Saved before the copy runs, so the record exists while the copy is in progress, and
            // it is rolled back below on failure.
            Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(deviceSettings))

            LiveLog.debug(tag, "Remounting system with mount -o rw,remount /system")
            Shell.cmd("remount").exec()

            LiveLog.debug(tag, "Installing system app with cp $filePath /system/priv-app/${firmware.name}")
            // Both paths are quoted, so a firmware.name containing spaces or apostrophes stays one
            // cp argument.
            val result = Shell.cmd(
                "cp ${shellQuote(filePath)} ${shellQuote("/system/priv-app/${firmware.name}")}"
            ).exec()

            LiveLog.debug(tag, "Remounting system with mount -o ro,remount /system")
            // The read-only remount runs whatever the copy's outcome; its result is used only for
            // logging.
            val remountResult = Shell.cmd("mount -o ro,remount /system").exec()

            // On a failed copy, the entry is removed and the settings are saved again, so
            // isValidVersion does not treat this firmware as installed.
            if (!result.isSuccess) {
                deviceSettings.installedApps.remove(app.id)
                Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(deviceSettings))
                if (!result.isSuccess) {
                    LiveLog.debug(tag, "Unable to install caused by ${result.code}:${result.out}")
                } else {
                    LiveLog.debug(tag, "Unable to install caused by ${remountResult.code}:${remountResult.out}")
                }
            }

            // Only the copy's result decides the return value.
            result.isSuccess
        }
    }

    fun isValidChecksum(): Boolean {
        val filePath = _filePath
            ?: return false

        val algorithm = MessageDigest.getInstance("SHA-1")
        // The match is an exact string comparison, so HashUtil's output format and letter case
        // must match firmware.checksum.
        val checkSum = HashUtil.getCheckSumFromFile(algorithm, filePath)

        LiveLog.debug(tag, "Comparing $checkSum with firmware ${firmware.checksum}")

        return firmware.checksum == checkSum
    }

    fun isValidSignature(): Boolean {
        val publicKey = context.getString(R.string.public_key)
        val key = loadPublicKey(publicKey)

        // The signed bytes are the UTF-8 checksum text, not the file, so the file is covered only
        // together with isValidChecksum.
        val bytesToVerify = firmware.checksum.toByteArray(Charsets.UTF_8)

        // The basic decoder throws IllegalArgumentException on characters outside the standard
        // Base64 alphabet, so a malformed signature throws instead of returning false.
        val signature = Base64.getDecoder().decode(firmware.signature)

        return RsaSignature.verify(bytesToVerify, signature, key)
    }

    private fun loadPublicKey(publicKey: String): PublicKey {
        return RsaSignature.loadPublicKey(publicKey)
    }

    /**
     * Validate firmware fur current installation
     */
    fun isValidVersion(): Boolean {
        // A forced version skips all comparison, which allows reinstalling the same version or a
        // lower one.
        if (firmware.forceVersion) {
            return true
        }

        val deviceSettings = Store.load(Store.Key.DEVICE_SETTINGS, DeviceSettings::class.java)
        LiveLog.debug(tag, "Loaded existing settings $deviceSettings")

        // On the first run, empty settings are stored, so later installs find an existing entry.
        if (deviceSettings == null) {
            // Save empty settings
            val settings = DeviceSettings(HashMap(), System.currentTimeMillis())
            Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(settings))

            LiveLog.debug(tag, "No app install, any version is valid")
            return true
        }

        // A firmware id with no installed record is always valid.
        val installedApp = deviceSettings.installedApps[firmware.id] ?: return true
        // Both strings must parse as semantic versions, or parsing throws.
        val installedVersion = Version.parse(installedApp.version)
        val newVersion = Version.parse(firmware.version)

        LiveLog.debug(tag, "Comparing $installedVersion with $newVersion")

        // The comparison is strict and semantic: 1.2.0 against 1.2.0 gives false, and 1.10.0
        // against 1.9.0 gives true, where a plain string comparison would not.
        return newVersion > installedVersion
    }

    /**
     * Gets the destination file that should be downloaded
     *
     * @param downloadUrl Url to download
     * @return Destination path for file
     */
    private fun getDestinationFile(downloadUrl: String): File {
        // Uses the same naming rule as downloadScript, so launcherApkInstall can tell whether the
        // script is already cached.
        val uri = Uri.parse(downloadUrl)

        if (uri.lastPathSegment == null) {
            LiveLog.debug(tag, "File name is not available")
            throw IllegalArgumentException("File name is invalid")
        }

        return File(context.cacheDir, uri.lastPathSegment!!)
    }

    /**
     * Download script from given URL
     */
    private suspend fun downloadScript() {
        // Throws when no script is configured; launcherApkInstall checks for null before calling.
        val url = firmware.script ?: throw IllegalArgumentException("Unable to find script")

        val uri = Uri.parse(url)

        val request = Request.Builder()
            .url(url)
            .build()

        LiveLog.debug(tag, "Downloading file to update from $url..")

        val path = withContext(Dispatchers.IO) {
            val response = client.newCall(request).execute()

            LiveLog.debug(tag, "Server has return $response")

            if (!response.isSuccessful || response.body == null) {
                LiveLog.debug(tag, "Download failed...")
                response.close()
                throw FileNotFoundException("Unable to download file")
            }

            if (uri.lastPathSegment == null) {
                LiveLog.debug(tag, "File name is not available")
                response.close()
                throw IllegalArgumentException("File name is invalid")
            }

            val file = File(context.cacheDir, uri.lastPathSegment!!)
            // Unlike download, an existing cached script is kept, and the response is closed
            // unread.
            if (!file.exists()) {
                file.writeBytes(response.body!!.bytes())
            } else {
                response.close()
            }

            return@withContext file.path
        }

        // Re-assign values
        _scriptPath = path
    }

    /**
     * Install the given apk file
     */
    private suspend fun installFile(filePath: String): Boolean {
        return withContext(Dispatchers.IO) {
            LiveLog.debug(tag, "Installing file with pm install -r $filePath")

            val deviceSettings = Store.load(Store.Key.DEVICE_SETTINGS, DeviceSettings::class.java)
                ?: DeviceSettings(HashMap(), System.currentTimeMillis())

            val app = InstalledApp.from(firmware, filePath)
            LiveLog.debug(tag, "Saving installed data $app")
            // Read before the put below, for the same reason as in installSystemApp.
            _isFirstInstalled = deviceSettings.installedApps[app.id] == null
            _appId = app.id
            _appPackage = app.appPackage

            deviceSettings.installedApps[app.id] = app

            LiveLog.debug(tag, "Saving device settings ... ${Gson().toJson(deviceSettings)}")
            Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(deviceSettings))

            // Prepare installation of launcher itself
            val result =
                if (_appPackage != "com.renlelin.livestb.launcher") {
                    // On default install use normal pm install
                    apkInstall(filePath)
                } else {
                    // On launcher installation enable reboot
                    launcherApkInstall(
                        filePath,
                        "com.renlelin.livestb.launcher"
                    )
                }

            // In the branch above, only the launcher's own package goes through the script and
            // restart path, and every other package uses pm install -r.
            LiveLog.debug(tag, "Result Code: ${result.code}")

            if (!result.isSuccess) {
                // Prepare boot
                DeviceUtil.markNoReset()

                // Removes the entry written above and saves again, leaving the stored settings as
                // they were before this install.
                deviceSettings.installedApps.remove(app.id)
                Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(deviceSettings))
                LiveLog.debug(tag, "Unable to install caused by ${result.code}:${result.out}")
            }

            return@withContext result.isSuccess
        }
    }

    /**
     * Install new version with applications launcher wrapper
     *
     * @param filePath File path for apk file
     * @param appPackage Package name of application that should be started afterwards
     */
    private suspend fun launcherApkInstall(filePath: String, appPackage: String): Shell.Result {
        LiveLog.info(tag, "Perform launcher apk installation ..")

        // If no script was configured fallback to normal installation
        if (firmware.script == null) {
            // Without a script, the launcher's package is installed like any other app, and no
            // restart is scheduled.
            LiveLog.debug(tag, "There is no script available, install with normal apk install")
            return apkInstall(filePath)
        }

        val destinationFile = getDestinationFile(firmware.script)

        // The script is downloaded and made executable only when it is not already cached, so a
        // cached script is reused as it is.
        if (!destinationFile.exists()) {
            LiveLog.info(tag, "No script exits, download new one ..")
            downloadScript()

            LiveLog.debug(tag, "Add executable to $destinationFile")
            val changeModeResult = Shell.cmd("chmod +x ${shellQuote(destinationFile.path)}").exec()

            LiveLog.info(tag, "Change mode result ${changeModeResult.code} ${changeModeResult.out}")
        }

        // The restart is scheduled before the script starts, with a delay of 10000 ms, that is 10
        // seconds.
        scheduleRestart(context, 10000)

        LiveLog.info(tag, "Run installation scripts .${destinationFile.path} $filePath com.renlelin.livestb.launcher")
        // The trailing & puts the script in the background, so the returned result reports the
        // launch, not the outcome of the installation.
        return Shell.cmd("${shellQuote(".${destinationFile.path}")} ${shellQuote(filePath)} com.renlelin.livestb.launcher &")
            .exec()
    }

    /**
     * Simple installation with `pm install -r` command
     */
    private fun apkInstall(filePath: String): Shell.Result {
        // The -r flag makes pm replace an existing installation of the package and keep its data.
        return Shell.cmd("pm install -r ${shellQuote(filePath)}").exec()
    }

    /**
     * Quotes a value as a single shell argument
     */
    private fun shellQuote(value: String): String {
        // Each apostrophe closes the quote, adds an escaped apostrophe and reopens the quote, so
        // it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * Schedule restart of app after given delay
     *
     * @param context Acitivity context
     * @param delay Delay before restart can occur in milliseconds
     */
    private fun scheduleRestart(context: Context, delay: Int = 1000) {
        LiveLog.info(tag, "Scheduling app to restart in $delay ms")
        val mStartActivity = Intent(context, MainActivity::class.java)
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        // A fixed request code of 0 together with FLAG_CANCEL_CURRENT cancels any earlier pending
        // restart for the same intent, so only the latest schedule fires.
        val mPendingIntentId: Int = 0
        val mPendingIntent = PendingIntent.getActivity(
            context,
            mPendingIntentId,
            mStartActivity,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val mgr: AlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A non-waking alarm on the time-since-boot clock, so wall-clock changes do not shift it,
        // and on a sleeping device it fires at the next wake.
        mgr.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + delay,
            mPendingIntent
        )
    }
}
