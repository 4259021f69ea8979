/*
 * Renders MenuLanguage as a focusable lazy-list item bound to focus requester 1. It is highlighted
 * when the shared selected index equals 1.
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
internal fun LazyItemScope.MenuListLanguageItem(
	menuFocuses: List<FocusRequester>,
	wizardData: MutableState<WizardData>,
	selectedIndex: MutableIntState,
) {
	// Index 1 must match this row's slot, since the wifi, language, time, avatar and room rows use
	// slots 0 to 4 in that order.
	MenuLanguage(
		modifier = Modifier
			.focusable()
			.focusRequester(menuFocuses[1]),
		wizardData = wizardData.value,
		selected = selectedIndex.intValue == 1,
	)
}
