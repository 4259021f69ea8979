/*
 * Removes a lifecycle observer when the owning disposable effect is disposed.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MenuWifiDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver
) : DisposableEffectResult {
	/**
	 * Pass the owner and observer that were registered together.
	 */
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}
