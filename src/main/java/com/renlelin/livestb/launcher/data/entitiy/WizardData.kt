/*
 * Holds the wizard's answers, which are filled in step by step, and the current stage, which
 * starts at LANGUAGE_SETTING. load restores them from JSON stored under Store.Key.WIZARD_DATA.
 */
package com.renlelin.livestb.launcher.data.entitiy

import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson

data class WizardData (
    var language: LanguageSetting? = null,
    var ssid: String? = null,
    var bssid: String? = null,
    var password: String? = null,
    var avatar: String? = null,
    var room: String? = null,
    var stage: WizardStage = WizardStage.LANGUAGE_SETTING
) {
    companion object {
        fun load(): WizardData {
            val json = Store.load(Store.Key.WIZARD_DATA)
            // When the stored value is null, Gson returns null instead of throwing.
            val data = Gson().fromJson(json, WizardData::class.java)
            // Nothing stored yet (MENU opens the settings before the wizard ran): the defaults.
            return data ?: WizardData()
        }
    }
}
