/*
 * Renders MenuAvatar as a focusable lazy-list item tied to the fourth shared focus requester. It
 * shows as selected only while the shared selected index is 3.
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
internal fun LazyItemScope.MenuListAvatarItem(
	menuFocuses: List<FocusRequester>,
	wizardData: MutableState<WizardData>,
	selectedIndex: MutableIntState,
) {
	// menuFocuses must hold at least four requesters. Reading wizardData.value here makes this
	// item recompose whenever that state is replaced.
	MenuAvatar(
		modifier = Modifier
			.focusable()
			.focusRequester(menuFocuses[3]),
		wizardData = wizardData.value,
		selected = selectedIndex.intValue == 3,
	)
}
