/*
 * Builds a profile of the device from Build, ActivityManager, StatFs, MediaDrm, the display
 * services and network helpers, then caches it as JSON in Store under KEY_DEVICE_INFO. get returns
 * the cached profile when load finds one. Otherwise it builds a new profile, reusing or creating a
 * persisted BaptizeInfo uid, and saves the result. The nested types hold version, HDCP, display
 * and network details, and HDCP and display values are read fresh each time a profile is built.
 * export, appVersionToString and reset work on an instance that is already built or loaded.
 */
package com.renlelin.livestb.launcher.data.entitiy

import android.app.ActivityManager
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.view.Display
import android.view.WindowManager

import androidx.annotation.Keep

import com.renlelin.livestb.launcher.util.IpLocationUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store

import java.util.UUID

import androidx.media3.common.C

import com.google.gson.Gson

/**
 * The whole object is written and read with Gson for caching, so its field names are the stored
 * JSON keys. settings and log are var so they can be changed after loading.
 */
@Keep
data class DeviceInfo(
        val did: String,
        val baptizeInfo: BaptizeInfo,
        val board: String,
        val bootloader: String,
        val brand: String,
        val device: String,
        val buildId: String,
        val fingerprint: String,
        val hardware: String,
        val host: String,
        val id: String,
        val manufacturer: String,
        val model: String,
        val product: String,
        val tags: String,
        val type: String,
        val isPhysicalDevice: Boolean,
        val totalMemory: Long,
        val internalStorage: Long,
        val externalStorage: Long,
        val version: Version,
        val connectedDisplay: ConnectedDisplay?,
        val macAddresses: List<MacAddress>,
        val hdcp: Hdcp,
        val widevineLevel: Int,
        var settings: DeviceSettings?,
        var log: String? = null
) {

    companion object {
        private val tag = "DeviceInfo"

        /**
         * Returns the total capacity in bytes of the filesystem that holds path, not the free
         * space.
         */
        private fun getStorageFor(path: String): Long {
            return StatFs(path).totalBytes
        }

        /**
         * Returns the platform's highest supported MediaDrm security level constant, read
         * statically without opening a DRM session.
         */
        private fun getWidevineLevel(): Int {
            return MediaDrm.getMaxSecurityLevel()
        }
        /**
         * Counts the device as an emulator when any one heuristic matches, so a real device whose
         * product name contains "sdk", for example, is reported as not physical.
         */
        private fun isEmulator(): Boolean {
            val tests = listOf(

                    // Build tests
                    Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"),
                    Build.FINGERPRINT.startsWith("generic"),
                    Build.FINGERPRINT.startsWith("unknown"),
                    Build.HARDWARE.contains("goldfish"),
                    Build.HARDWARE.contains("ranchu"),
                    Build.MODEL.contains("google_sdk"),
                    Build.MODEL.contains("Emulator"),
                    Build.MODEL.contains("Android SDK built for x86"),
                    Build.MANUFACTURER.contains("Genymotion"),
                    Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("vbox86p") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator"),
            )

            // Every test in the list is evaluated when the list is built, and any only checks
            // whether one entry is true.
            return tests.toList().any {
                it
            }
        }

        /**
         * Once KEY_DEVICE_INFO is stored, every later call returns that snapshot and reads no
         * hardware, settings or IP data again, so changes appear only after that key is cleared.
         */
        fun get(context: Context): DeviceInfo {
            LiveLog.debug(tag, "Loading saved device info")
            load()?.let {
                LiveLog.debug(tag, "Returning saved instance ...")
                return it
            }
            val version = Version(
                    release = Build.VERSION.RELEASE,
                    sdk = Build.VERSION.SDK_INT,
                    baseOS = Build.VERSION.BASE_OS,
                    previewSdk = Build.VERSION.PREVIEW_SDK_INT,
                    securityPatch = Build.VERSION.SECURITY_PATCH,
                    codename = Build.VERSION.CODENAME,
                    incremental = Build.VERSION.INCREMENTAL
            )
            // getMemoryInfo fills mi in place, and only its totalMem is used below.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(mi)
            // Saved settings are null when KEY_DEVICE_SETTINGS is absent, and this is the only
            // point where they enter the profile.
            val settings = Store.load("KEY_DEVICE_SETTINGS")?.run {
                Gson().fromJson(this, DeviceSettings::class.java) as DeviceSettings?
            }
            // ipInfo may be null, in which case the country falls back to "XX" and a new baptize
            // record gets an empty ip.
            val ipInfo = IpLocationUtil.ipInfo
            val did = UserAgent.get(
                    version.release,
                    ipInfo?.country ?: "XX"
            )
            // An existing baptize record is reused, and KEY_BAPTIZE_ID is only filled when
            // missing, so an id already stored there is kept as it is.
            val baptizeInfo = BaptizeInfo.get()
                    ?.also {
                        LiveLog.debug(tag, "Loaded baptize info: $it")
                        if (Store.load("KEY_BAPTIZE_ID") == null) {
                            Store.save("KEY_BAPTIZE_ID", it.uid)
                        }
                    }
                    ?: run {
                        // First run: a random UUID plus the current time becomes the persistent
                        // identity, and save writes both the record and its id.
                        val i = BaptizeInfo(
                                uid = UUID.randomUUID().toString(),
                                createdAt = System.currentTimeMillis(),
                                ip = ipInfo?.ip ?: ""
                        )
                        BaptizeInfo.save(i)
                        i
                    }
            return DeviceInfo(
                    did = did,
                    baptizeInfo = baptizeInfo,
                    board = Build.BOARD,
                    bootloader = Build.BOOTLOADER,
                    brand = Build.BRAND,
                    buildId = Build.DISPLAY,
                    fingerprint = Build.FINGERPRINT,
                    hardware = Build.HARDWARE,
                    host = Build.HOST,
                    id = Build.ID,
                    device = Build.DEVICE,
                    manufacturer = Build.MANUFACTURER,
                    product = Build.PRODUCT,
                    model = Build.MODEL,
                    tags = Build.TAGS,
                    type = Build.TYPE,
                    isPhysicalDevice = !isEmulator(),
                    connectedDisplay = ConnectedDisplay.get(context),
                    hdcp = Hdcp.get(),
                    totalMemory = mi.totalMem,
                    internalStorage = getStorageFor(Environment.getDataDirectory().absolutePath),
                    externalStorage = getStorageFor(Environment.getExternalStorageDirectory().absolutePath),
                    macAddresses = NetworkUtil.getMacAdresses(),
                    widevineLevel = getWidevineLevel(),
                    version = version,
                    settings = settings
            ).also {
                // Saving here is what makes the next get return early through load.
                Gson().toJson(it).run {
                    Store.save("KEY_DEVICE_INFO", this)
                }
            }
        }

        /**
         * Returns null when nothing is stored, and the inner return exits load directly with the
         * parsed value.
         */
        fun load(): DeviceInfo? {
            return Store.load("KEY_DEVICE_INFO")?.run {
                return Gson().fromJson(this, DeviceInfo::class.java) as DeviceInfo?
            }
        }
    }

    data class BaptizeInfo(
            val uid: String,
            val createdAt: Long,
            val ip: String,
    ) {
        companion object {
            /**
             * The record and its uid go under separate keys, so KEY_BAPTIZE_ID mirrors the uid of
             * the last saved record.
             */
            fun save(baptizeInfo: BaptizeInfo) {
                Gson().toJson(baptizeInfo).run {
                    Store.save("KEY_BAPTIZE_INFO", this)
                    Store.save("KEY_BAPTIZE_ID", baptizeInfo.uid)
                }
            }

            fun get(): BaptizeInfo? {
                return Store.load("KEY_BAPTIZE_INFO")?.let {
                    Gson().fromJson(it, BaptizeInfo::class.java) as BaptizeInfo?
                }
            }
        }

    }
    /**
     * baseOS, previewSdk and securityPatch are nullable with null defaults, and get fills every
     * field from Build.VERSION.
     */
    @Keep
    data class Version(
            var baseOS: String? = null,
            var previewSdk: Int? = null,
            var securityPatch: String? = null,
            val codename: String,
            val incremental: String,
            val release: String,
            val sdk: Int
    )

    @Keep
    data class Hdcp(
            val maxHdcp: Int,
            val connectedHdcp: Int,
            val maxSession: Int
    ) {
        companion object {
            /**
             * Opens a Widevine MediaDrm only to read its HDCP levels and session limit. If the
             * constructor throws, the exception leaves DeviceInfo.get too. Int.MAX_VALUE, which
             * MediaDrm uses for no digital output, is stored as 9, and other levels are stored
             * unchanged.
             */
            fun get(): Hdcp {
                val mediaDrm = MediaDrm(C.WIDEVINE_UUID)

                return Hdcp(
                        maxHdcp = if (mediaDrm.maxHdcpLevel == Int.MAX_VALUE) 9 else mediaDrm.maxHdcpLevel,
                        connectedHdcp = if (mediaDrm.connectedHdcpLevel == Int.MAX_VALUE) 9 else mediaDrm.connectedHdcpLevel,
                        maxSession = mediaDrm.maxSessionCount
                ).also { mediaDrm.close() }
            }
        }
    }

    @Keep
    data class MacAddress(
            val displayName: String,
            val name: String,
            val address: String,
            val isUp: Boolean,
            val isVirtual: Boolean,
            val mtu: Int
    )

    @Keep
    data class DisplayMode(
            val physicalWidth: Int,
            val physicalHeight: Int,
            val refreshRate: Float
    )

    @Keep
    data class ConnectedDisplay(
            val width: Int,
            val height: Int,
            val isHdr: Boolean,
            val isWideColorGamut: Boolean,
            val maxLuminance: Float,
            val hdr: Int,
            val currentMode: DisplayMode
    ) {
        companion object {
            /**
             * Returns null when no default display is available, which leaves connectedDisplay
             * null in the profile.
             */
            fun get(context: Context): ConnectedDisplay? {
                val w = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // From R on, the display comes from DisplayManager. Earlier versions use
                // WindowManager.defaultDisplay.
                val d = when {
                    // context.display throws for a non-visual context such as the application's.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                        context.getSystemService(android.hardware.display.DisplayManager::class.java)!!
                            .getDisplay(Display.DEFAULT_DISPLAY)
                    }

                    else -> w.defaultDisplay
                } ?: return null
                val hdrCapabilities = d.hdrCapabilities

                // get supported hdr formats
                var hdr = 0
                // From API 34 on, the HDR types come from the current display mode. Earlier
                // versions read them from the display-wide HdrCapabilities.
                val hdrs = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                        d.mode.supportedHdrTypes
                    }

                    else -> {
                        hdrCapabilities.supportedHdrTypes
                    }
                }
                // Builds a bitmask: Dolby Vision is bit 0, HDR10 bit 1, HLG bit 2 and HDR10+ bit
                // 3. For example, HDR10 plus HLG gives 0b110 = 6, and unlisted types add nothing.
                hdrs.forEach {
                    when (it) {
                        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> hdr = hdr.or(0b1)
                        Display.HdrCapabilities.HDR_TYPE_HDR10 -> hdr = hdr.or(0b10)
                        Display.HdrCapabilities.HDR_TYPE_HLG -> hdr = hdr.or(0b100)
                        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> hdr = hdr.or(0b1000)
                    }
                }

                val mode = DisplayMode(
                        physicalWidth = d.mode.physicalWidth,
                        physicalHeight = d.mode.physicalHeight,
                        refreshRate = d.mode.refreshRate,
                )
                // Before R the size is the display's width and height. From R on it is the bounds
                // of the current window metrics for this context's WindowManager.
                return ConnectedDisplay(
                        width = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) d.width else w.currentWindowMetrics.bounds.width(),
                        height = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) d.height else w.currentWindowMetrics.bounds.height(),
                        isHdr = d.isHdr,
                        isWideColorGamut = d.isWideColorGamut,
                        maxLuminance = hdrCapabilities.desiredMaxLuminance,
                        hdr = hdr,
                        currentMode = mode
                )
            }
        }
    }

    /**
     * Gives one "name: version" line per installed app, in the map's value order, or an empty
     * string when settings or installedApps is null.
     */
    fun appVersionToString(): String {
        return settings?.installedApps?.values?.joinToString("\n") { "${it.name}: ${it.version}" }
                ?: ""
    }

    /**
     * Reduces the profile to four fields, and version here is only the release string.
     */
    fun export(): ExportableDeviceInfo {
        return ExportableDeviceInfo(
                did = did,
                version = version.release,
                uid = baptizeInfo.uid,
                model = model
        )
    }

    /**
     * Removes that package's entry from the installed-apps map, and does nothing when settings or
     * the map is null. This call does not write the profile back to Store.
     */
    fun reset() {
        settings?.installedApps?.let {
            it.remove("com.renlelin.livestb")
        }
    }
}
