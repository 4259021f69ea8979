/*
 * Builds the composable content for one avatar choice in the wizard: a padded box that wraps a
 * circular clickable surface showing the avatar drawable. When the item gains focus, it writes its
 * own name from AppConstants.avatarNames into the shared selectedAvatar state, so moving focus
 * changes the selection without a click. Each item compares that shared state with its own name to
 * decide whether to attach the focusRequester. Clicks go straight to onClick.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.util.ifElse
import app.lazylist.i0_2
import w7.f_2

/**
 * The index must be a valid position in AppConstants.avatarNames, because the name is read for
 * selection, focus and description. An index outside that range throws IndexOutOfBoundsException.
 * The tag is used only as a remember key.
 */
internal fun WizardAvatarItemContent(
    tag: String,
    avatar: Int,
    selectedAvatar: MutableState<String>,
    index: Int,
    focusRequester: FocusRequester,
    onClick: () -> Unit
): @Composable i0_2.() -> Unit = {
    val padding = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)
    val onFocusChanged = remember(tag, avatar, selectedAvatar, index) {
        { focusState: FocusState ->
            if (focusState.isFocused) {
                // Only gaining focus writes the state, and losing focus leaves it unchanged, so
                // the last focused item stays selected.
                selectedAvatar.value = AppConstants.avatarNames[index]
            }
        }
    }
    Box(
        modifier = padding
            .onFocusChanged(onFocusChanged)
            // The currently selected avatar is the one that can receive requested focus.
            .ifElse(
                selectedAvatar.value == AppConstants.avatarNames[index],
                Modifier.focusRequester(focusRequester)
            )
    ) {
        f_2.r(
            {
                // When focused, the surface scales to 1.25 and its container and border colours
                // switch to their focused variants.
                Surface(
                    onClick = onClick,
                    shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.b,
                        focusedContainerColor = Color.d
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.25f),
                    border = ClickableSurfaceDefaults.border(
                        border = Border(BorderStroke(2.dp, Color.c), shape = CircleShape),
                        focusedBorder = Border(BorderStroke(2.dp, Color.f), shape = CircleShape)
                    )
                ) {
                    // The avatar's name also serves as the image's accessibility description.
                    Image(
                        painter = painterResource(id = avatar),
                        contentDescription = AppConstants.avatarNames[index]
                    )
                }
            },
            {}
        )
    }
}
