/*
 * On each resume, reads the connected Wi-Fi SSID into shared state. When no SSID is returned, it
 * shows the connecting string instead.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.NetworkUtil

internal class MenuWifiObserver(
	private val context: Context,
	private val wifiSSID: MutableState<String>
) : LifecycleEventObserver {
	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		// The elvis fallback keeps the state from ever holding null. Events other than ON_RESUME
		// leave the state unchanged.
		if (Lifecycle.Event.ON_RESUME == event) wifiSSID.value =
			NetworkUtil.getConnectedWifiSSID(context) ?: context.getString(R.string.connecting)
	}
}
