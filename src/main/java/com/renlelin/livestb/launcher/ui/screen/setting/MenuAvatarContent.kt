package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import androidx.compose.ui.layout.ContentScale

/**
 * Draws the avatar image inside the enclosing box, picking the drawable from the wizard data's
 * avatar name.
 */
@Composable
internal fun BoxScope.AvatarIcon(wizardData: WizardData) {
    // The avatar drawable list and the name list must stay the same length and in the same order.
    val avatarIds = AppConstants.avatars
    val avatarKeys = AppConstants.avatarNames
    val avatar = wizardData.avatar

    Image(
        // The avatar's name selects the drawable at the same position in the avatar list; with
        // none chosen, the first
        painter = painterResource(avatarIds[avatarKeys.indexOf(avatar).coerceAtLeast(0)]),
        contentDescription = wizardData.avatar,
        contentScale = ContentScale.Fit,
    )
}
