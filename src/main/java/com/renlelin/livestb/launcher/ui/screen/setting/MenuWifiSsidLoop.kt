/*
 * A suspending loop that keeps the SSID state current until its coroutine is cancelled.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.NetworkUtil
import kotlinx.coroutines.delay

// Refreshes the shown SSID once per second
internal suspend fun menuWifiSsidLoop(context: Context, wifiSSID: MutableState<String>): Nothing {
	while (true) {
		// A null SSID shows R.string.connecting.
		wifiSSID.value = NetworkUtil.getConnectedWifiSSID(context) ?: context.getString(R.string.connecting)
		// delay is where cancellation ends the loop; it can only exit by throwing.
		delay(1000)
	}
}
