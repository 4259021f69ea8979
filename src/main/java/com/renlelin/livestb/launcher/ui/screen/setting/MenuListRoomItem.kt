/*
 * Renders MenuRoom as a focusable lazy-list item bound to the fifth focus requester. It is marked
 * selected when the shared selected index is 4.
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
internal fun LazyItemScope.MenuListRoomItem(
	menuFocuses: List<FocusRequester>,
	wizardData: MutableState<WizardData>,
	selectedIndex: MutableIntState,
) {
	// menuFocuses needs at least five entries, because index 4 is read directly and would throw if
	// the list were shorter.
	MenuRoom(
		modifier = Modifier
			.focusable()
			.focusRequester(menuFocuses[4]),
		wizardData = wizardData.value,
		selected = selectedIndex.intValue == 4,
	)
}
