/*
 * Runs a first-boot setup wizard for the launcher: language, Wi-Fi network and password, avatar
 * and room, then completion. Progress is held in a single WizardData snapshot that each step
 * replaces with a copy and writes to Store as JSON under KEY_WIZARD_DATA, so load() can resume at
 * the saved stage. The stage the screen shows (_wizardStage) is tracked apart from the persisted
 * data.stage, and some steps move only one of them. Wi-Fi scanning, connection progress and
 * language changes are published through Compose state and LiveData for the UI. Device-level
 * changes (system locale, time zone) run as shell commands through libsu's Shell.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.net.wifi.WifiManager
import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renlelin.livestb.launcher.data.entitiy.DeviceSettings
import com.renlelin.livestb.launcher.data.entitiy.InstalledApp
import com.renlelin.livestb.launcher.data.entitiy.LanguageSetting
import com.renlelin.livestb.launcher.data.entitiy.WifiSetting
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store

import com.google.gson.Gson

import com.topjohnwu.superuser.Shell

import java.util.LinkedList
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WizardViewModel(appContext: Context) : ViewModel() {

    private val tag = "WizardViewModel"

    val state: WizardViewModelState
        get() = currentState()

    /**
     * Language key last passed to applyLanguage; updateSystemLanguage writes it into the system
     * settings.
     */
    private val userLocale = mutableStateOf("")
    /**
     * Deduplicated scan results from scanWifi; posted with postValue, so the write is queued to
     * the main thread instead of being set directly.
     */
    private val ssids: MutableLiveData<LinkedList<WifiSetting>> = MutableLiveData()
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Whole wizard snapshot; every change replaces it with a copy and most are followed by
     * saveData so Store matches memory.
     */
    private val data = mutableStateOf(WizardData())
    private val wifiConnectionError = mutableStateOf(false)

    /**
     * Stage bound to the screen; null until load or a stage change sets it. It can differ from
     * data.value.stage, e.g. setStage with bindToScreen = false moves only the data.
     */
    private val _wizardStage = mutableStateOf<WizardStage?>(null)
    private val _state = mutableStateOf(WizardViewModelState())
    private val _wifiConnectionState = mutableStateOf(WifiConnectionState())

    fun getWifis(): MutableLiveData<LinkedList<WifiSetting>> = ssids
    fun getWifiError(): MutableState<Boolean> = wifiConnectionError
    val wizardStage: WizardStage?
        get() = _wizardStage.value

    val wizardData: WizardData
        get() = data.value

    val wifiConnectionState: WifiConnectionState
        get() = _wifiConnectionState.value

    private fun currentState(): WizardViewModelState {
        return _state.value
    }

    private fun setState(state: WizardViewModelState) {
        _state.value = state
    }

    internal fun setWifiConnectionState(state: WifiConnectionState) {
        _wifiConnectionState.value = state
    }

    /*
        WIZARD CORE
     */
    private fun saveData(): Boolean {
        // The full WizardData is serialized each time, so the stored JSON always replaces the
        // previous snapshot rather than merging into it.
        val json: String = Gson().toJson(data.value)
        return try {
            LiveLog.debug(tag, "Saving data to store $json")
            Store.save("KEY_WIZARD_DATA", json)
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    fun applyAvatar(avatar: String) {
        // Choosing an avatar moves the persisted stage straight to ROOM; _wizardStage is not
        // changed here.
        data.value = data.value.copy(avatar = avatar, stage = WizardStage.ROOM)
        saveData()
    }

    fun applyLanguage(context: Context, lang: LanguageSetting) {
        // Sets the JVM default locale and the given context's resource configuration, so strings
        // resolved through that context switch language; userLocale keeps the key for the later
        // system-wide update.
        val locale = Locale(lang.lang, lang.country)
        Locale.setDefault(locale)
        userLocale.value = lang.key
        val resources: Resources = context.resources
        val conf = resources.configuration
        conf.locale = locale
        resources.updateConfiguration(conf, resources.displayMetrics)
    }

    fun applyRoom(room: String) {
        LiveLog.debug(tag, "Applying room $room")
        // Applying the room finishes the wizard by moving the persisted stage to COMPLETED.
        data.value = data.value.copy(room = room, stage = WizardStage.COMPLETED)
        saveData()
    }

    fun back(stage: WizardStage? = null) {
        LiveLog.debug(tag, "Going back from stage ${data.value.stage}")
        // if stage is forced, show any stage without any validation
        if (null != stage) {
            LiveLog.debug(tag, "Force going back to $stage")
            if (data.value.stage == stage) {
                LiveLog.debug(tag, "Already in stage $stage")
                return
            }
            _wizardStage.value = stage
            data.value = data.value.copy(stage = stage)
            saveData()
            return
        }
        // The unforced step is chosen from the screen stage, not data.stage: e.g. ROOM goes to
        // AVATAR and AVATAR goes to WIFI_SSID. Any stage not listed leaves both values as they
        // are, yet the snapshot is still saved.
        when (_wizardStage.value) {
            WizardStage.WIFI_PASSWORD -> {
                _wizardStage.value = WizardStage.WIFI_SSID
                data.value = data.value.copy(stage = WizardStage.WIFI_SSID)
            }

            WizardStage.WIFI_SSID -> {
                _wizardStage.value = WizardStage.LANGUAGE_SETTING
                data.value = data.value.copy(stage = WizardStage.LANGUAGE_SETTING)
            }

            WizardStage.AVATAR -> {
                _wizardStage.value = WizardStage.WIFI_SSID
                data.value = data.value.copy(stage = WizardStage.WIFI_SSID)
            }

            WizardStage.ROOM -> {
                LiveLog.debug(tag, "Going back to avatar")
                _wizardStage.value = WizardStage.AVATAR
                data.value = data.value.copy(stage = WizardStage.AVATAR)
            }

            else -> {}
        }
        saveData()
    }

    /**
     * Requires wizardData.ssid to be set (normally by scanWifi or updateWifiSsid); a null ssid
     * throws at the !! below.
     */
    suspend fun connectWiFi(context: Context, password: String) {
        LiveLog.debug(
            tag,
            "Connecting wifi with ${wizardData.ssid}, ${wizardData.bssid} and [***]"
        )
        // All result flags are cleared before the attempt so the UI shows only the connecting
        // state while NetworkUtil works.
        setWifiConnectionState(
            wifiConnectionState.copy(
                isConnecting = true,
                hasNoDhcp = false,
                hasNoInternet = false,
                isError = false,
                isCompleted = false
            )
        )
        // The callbacks build on whatever wifiConnectionState holds when they fire, so fields they
        // do not name (for example progress after success) keep their last value.
        withContext(Dispatchers.IO) {
            NetworkUtil.connectWifi(context, wizardData.ssid!!, password,
                onSuccess = {
                    LiveLog.debug(tag, "Connected to wifi ${wizardData.ssid}")
                    // check if the ip is static or not
                    val dhcp = NetworkUtil.isWifiUsingDHCP(context)
                    setWifiConnectionState(
                        wifiConnectionState.copy(
                            isConnecting = false,
                            hasNoDhcp = !dhcp, // if not connected via dhcp, the ip is static
                            isError = false,
                            isCompleted = true
                        )
                    )
                },
                onProgress = { progress ->
                    LiveLog.debug(tag, "Progress with connect to wifi ${wizardData.ssid}")
                    setWifiConnectionState(
                        wifiConnectionState.copy(
                            isConnecting = true,
                            isCompleted = false,
                            progress = progress
                        )
                    )
                },
                onFailed = {
                    LiveLog.debug(tag, "Error with connect to wifi ${wizardData.ssid}")
                    setWifiConnectionState(
                        wifiConnectionState.copy(
                            isConnecting = false,
                            isError = true,
                            isCompleted = false
                        )
                    )
                })
        }
    }

    @SuppressLint("MissingPermission")
    fun scanWifi() {
        LiveLog.debug(tag, "State is loading ...")
        // first get all the scan results
        val scan = wifiManager.scanResults
        val found = LinkedList<String>()
        val res = LinkedList<WifiSetting>()

        for (result in scan) {
            LiveLog.debug(tag, "$result")
            // Only the first result per SSID is kept, so for a network seen on several access
            // points the first BSSID and level in scan order win.
            if (found.contains(result.SSID)) {
                continue
            }

            // check if ssid name is empty
            if (result.SSID.isNotEmpty()) {
                // On Android R and later the level scale comes from the WifiManager instance;
                // before that it is fixed at 5 buckets, giving values 0 to 4.
                val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    wifiManager.calculateSignalLevel(result.level)
                } else {
                    WifiManager.calculateSignalLevel(result.level, 5)
                }
                val setting = WifiSetting(result.SSID, result.BSSID, result.frequency, level)
                found.add(result.SSID)
                res += setting
                LiveLog.debug(tag, "added $setting")
            }
        }

        // With no network chosen yet, the first listed one is preselected, e.g. scan order
        // [HomeNet, Office] selects HomeNet with its BSSID. This change is not saved here.
        if (data.value.ssid.isNullOrEmpty() && res.size > 0) {
            LiveLog.debug(tag, "No wifi selected, choose the first one")
            // automatic selection if there is no wifi already selected
            data.value = data.value.copy(ssid = res[0].ssid, bssid = res[0].bssid)
        }

        ssids.postValue(res)
        LiveLog.debug(tag, "State is loaded")
    }

    suspend fun setLanguage(context: Context, setting: LanguageSetting) {
        LiveLog.debug(tag, "Setting language to $setting")
        applyLanguage(context, setting)
        // Only memory is updated; the language reaches Store on the next saveData call from
        // another step.
        data.value = data.value.copy(language = setting)
    }

    fun isCurrentStage(stage: WizardStage): Boolean {
        return data.value.stage == stage
    }

    fun load(context: Context): WizardData {
        // load from store the wizard data
        val json: String? = Store.load("KEY_WIZARD_DATA")
        LiveLog.debug(tag, "Loaded from store -> $json")
        // if we have loaded the wizard settings
        if (null != json) {
            try {
                // A JSON parse failure is caught below, so data and the screen stage keep their
                // previous values.
                data.value =
                    Gson().fromJson(json, WizardData::class.java) // restore the main data object
                val currData = data.value
                val preLocale = currData.language
                if (null != preLocale) {
                    // Reapplies the saved language to this context so a resumed wizard appears in
                    // the language the user picked before.
                    applyLanguage(context, preLocale) // set the preloaded language
                }
                // Resuming puts the screen on the persisted stage, realigning the two stage
                // values.
                _wizardStage.value = currData.stage
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return data.value
    }

    fun markCompleted() {
        LiveLog.debug(tag, "Marking wizard as completed")
        data.value = data.value.copy(stage = WizardStage.COMPLETED)
        saveData()
    }

    fun resetWifiConnectionState() {
        setWifiConnectionState(
            wifiConnectionState.copy(
                isConnecting = false,
                hasNoDhcp = false,
                hasNoInternet = false,
                isError = false,
                isCompleted = false
            )
        )
    }

    /**
     * Internet access overrides the requested stage. With internet, WIFI_SSID or WIFI_PASSWORD
     * becomes AVATAR. Without it, any other stage, including null, becomes WIFI_SSID. Otherwise
     * the stage is used as given. For example, ROOM offline becomes WIFI_SSID, while null online
     * sets the screen stage to null and leaves data.stage unchanged.
     */
    suspend fun setStage(stage: WizardStage?, bindToScreen: Boolean = true) {
        LiveLog.debug(tag, "Going to $stage")
        // The check runs on the IO dispatcher, so this call suspends until NetworkUtil answers.
        val isConnected = hasInternet()
        if (isConnected && (stage == WizardStage.WIFI_SSID || stage == WizardStage.WIFI_PASSWORD)) {
            LiveLog.debug(tag, "Has internet, going to $stage")
            // if connected to internet, go to avatar selection

            if (bindToScreen) {
                _wizardStage.value = WizardStage.AVATAR
            }
            data.value = data.value.copy(stage = WizardStage.AVATAR)
        } else if ((!isConnected) && stage != WizardStage.WIFI_SSID && stage != WizardStage.WIFI_PASSWORD) {
            LiveLog.debug(tag, "No internet, going to $stage")
            // if not connected to internet AND the stage is not wifi, go to wifi scanner

            if (bindToScreen) {
                _wizardStage.value = WizardStage.WIFI_SSID
            }
            data.value = data.value.copy(stage = WizardStage.WIFI_SSID)
            saveData()
            return
        } else {
            // any other stage not included
            LiveLog.debug(tag, "Going to default stage ... $stage")
            if (bindToScreen) {
                _wizardStage.value = stage
            }
            data.value = data.value.copy(stage = stage ?: data.value.stage)
        }
        saveData()
    }

    /*
        ANDROID SYS
     */
    fun updateSystemLanguage(): Boolean {
        // Uses userLocale as set by applyLanguage, which the welcome screen calls with the language
        // it shows before this.
        val updateCmd =
            "content insert --uri content://settings/system --bind name:s:system_locales --bind value:s:${userLocale.value}"
        var wasSuccess = false
        // updatingLanguage is true while the commands run.
        setState(currentState().copy(updatingLanguage = true))
        try {
            val removeCmd =
                "content delete --uri content://settings/system --where \"name='system_locales'\""
            LiveLog.debug(tag, "executing $removeCmd")
            Shell.cmd(removeCmd).exec()

            LiveLog.debug(tag, "executing $updateCmd")
            Shell.cmd(updateCmd).exec()

            // Success means both commands and saveData returned without throwing; the shell output
            // is not examined.
            saveData()
            wasSuccess = true
        } catch (ex: Exception) {
            // noop
        }
        setState(currentState().copy(updatingLanguage = false))
        return wasSuccess
    }

    suspend fun hasInternet(): Boolean {
        return withContext(Dispatchers.IO) {
            LiveLog.debug(tag, "Checking if we have internet ...")
            NetworkUtil.hasInternet()
        }
    }

    fun updateTimeZone(id: String): Boolean {
        var wasSuccess: Boolean = false
        try {
            // su -c service call alarm 3 s16 "Europe/London"
            val cmd = "service call alarm 3 s16 $id"
            // Returns true once exec returns without throwing; the shell command's own result is
            // not checked.
            Shell.cmd(cmd).exec()
            wasSuccess = true
        } catch (ex: Exception) {
            wasSuccess = false
        }
        return wasSuccess
    }

    fun initDeviceSettings(): DeviceSettings {
        LiveLog.debug(tag, "Initializing device settings")
        // Builds the initial device record from the wizard's chosen network and language key;
        // either can be null if that step was never done.
        val settings = DeviceSettings(
            installedApps = HashMap(),
            updateAt = System.currentTimeMillis(),
            wifi = data.value.ssid,
            language = data.value.language?.key
        )
        // add the system app
        val sysApp = InstalledApp(
            id = "com.renlelin.livestb.launcher",
            name = "LiveSTB Launcher",
            version = "1.1.5",
            file = "com.renlelin.livestb.launcher.apk",
            appPackage = "com.renlelin.livestb.launcher",
            updateAt = System.currentTimeMillis(),
            createAt = System.currentTimeMillis()
        )
        // The launcher itself is the only installed app recorded at start, keyed by its id.
        settings.installedApps[sysApp.id] = sysApp

        // save the settings to store
        val json = Gson().toJson(settings)
        // Unlike saveData, this write is not wrapped in try, so a Store failure propagates to the
        // caller.
        Store.save("KEY_DEVICE_SETTINGS", json)
        return settings
    }

    fun updateWifiSsid(context: Context, ssid: String): Boolean {
        // Selecting a network advances data to WIFI_PASSWORD but leaves _wizardStage untouched;
        // the bssid is the scanned one of that network.
        data.value = data.value.copy(ssid = ssid, bssid = ssids.value?.firstOrNull { it.ssid == ssid }?.bssid, stage = WizardStage.WIFI_PASSWORD)
        return saveData()
    }

}
