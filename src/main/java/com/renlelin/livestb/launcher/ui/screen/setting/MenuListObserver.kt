/*
 * Writes freshly loaded WizardData into shared Compose state, so the composables that read it
 * recompose.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renlelin.livestb.launcher.data.entitiy.WizardData

// Reloads the wizard data whenever the screen resumes
internal class MenuListObserver(private val wizardData: MutableState<WizardData>) : LifecycleEventObserver {
	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		// Every event other than ON_RESUME is ignored.
		if (Lifecycle.Event.ON_RESUME == event) {
			// Load runs on the thread that delivers lifecycle events.
			wizardData.value = WizardData.load()
		}
	}
}
