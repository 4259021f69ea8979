/*
 * Undoes a lifecycle observer registration when its disposable effect leaves composition.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MenuListDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver
) : DisposableEffectResult {
	override fun dispose() {
		// Must get the same owner and observer that were added.
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}
