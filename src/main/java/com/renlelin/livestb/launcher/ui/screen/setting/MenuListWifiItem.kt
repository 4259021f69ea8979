/*
 * Renders MenuWifi as the focusable lazy-list item tied to the first focus requester. It is
 * selected when the shared selected index is 0.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.renlelin.livestb.launcher.data.entitiy.WizardData

@Composable
internal fun LazyItemScope.MenuListWifiItem(
	menuFocuses: List<FocusRequester>,
	wizardData: MutableState<WizardData>,
	selectedIndex: MutableIntState,
) {
	// Index 0 is this row's fixed slot. The language, time, avatar and room rows use slots 1
	// through 4.
	MenuWifi(
		modifier = Modifier
			.focusable()
			.focusRequester(menuFocuses[0]),
		wizardData = wizardData.value,
		selected = selectedIndex.intValue == 0
	)
}
