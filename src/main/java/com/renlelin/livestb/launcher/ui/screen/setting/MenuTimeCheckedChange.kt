/*
 * A function object that copies each toggled checked value into shared Boolean state.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.runtime.MutableState

internal class MenuTimeCheckedChange(private val isChecked: MutableState<Boolean>) : (Boolean) -> Unit {
	override fun invoke(value: Boolean) {
		isChecked.value = value
	}
}
