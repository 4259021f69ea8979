package com.renlelin.livestb.launcher.util

import android.content.Context
import com.google.gson.Gson
import com.renlelin.livestb.launcher.data.entitiy.LanguageSetting
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.ui.screen.wizard.WizardViewModel

/**
 * The wizard's choices once the wizard is over: each change is written into the stored WizardData.
 */
object WizardUtil {

    fun isCompleted(context: Context): Boolean {
        return WizardData.load().stage == WizardStage.COMPLETED
    }

    fun reset() {
        Store.remove(Store.Key.WIZARD_DATA)
    }

    fun updateAvatar(avatar: String) {
        // Each update reloads the stored data and changes one field, so the other choices are
        // kept.
        save(WizardData.load().copy(avatar = avatar))
    }

    fun updateRoom(room: String) {
        save(WizardData.load().copy(room = room))
    }

    /**
     * The wizard's own steps apply the stored language: load(context) puts it on this context and
     * updateSystemLanguage() hands it to the system.
     */
    fun updateLanguage(context: Context, language: LanguageSetting) {
        // Saved first, so the WizardViewModel's load reads the new language.
        save(WizardData.load().copy(language = language))
        WizardViewModel(context).run {
            load(context)
            updateSystemLanguage()
        }
    }

    private fun save(data: WizardData) {
        Store.save(Store.Key.WIZARD_DATA, Gson().toJson(data))
    }
}
