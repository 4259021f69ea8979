package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import coil.compose.AsyncImage
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.renlelin.livestb.launcher.R

/**
 * Loads the room image over the network, building the URL from the wizard data's room value; the
 * placeholder stands for it while it loads or when it can't be loaded.
 */
@Composable
internal fun BoxScope.RoomIcon(wizardData: WizardData) {
	AsyncImage(
		model = "http://media.example/i/${wizardData.room}-n.png",
		placeholder = painterResource(R.drawable.room_place_holder),
		error = painterResource(R.drawable.room_place_holder),
		contentDescription = "Content Description",
		contentScale = ContentScale.Crop,
	)
}
