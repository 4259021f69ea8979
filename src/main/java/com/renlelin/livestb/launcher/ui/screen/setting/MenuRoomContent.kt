package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import coil.compose.AsyncImage
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import androidx.compose.ui.layout.ContentScale

/**
 * Loads the room image over the network, building the URL from the wizard data's room value.
 */
@Composable
internal fun BoxScope.RoomIcon(wizardData: WizardData) {
	AsyncImage(
		model = "http://media.example/i/${wizardData.room}-n.png",
		contentDescription = "Content Description",
		contentScale = ContentScale.Crop,
	)
}
