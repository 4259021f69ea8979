/*
 * Shows a TV avatar picker in which moving D-pad focus over a five-column grid of circular images
 * is itself the selection, and releasing the center key submits it. The starting choice is the
 * saved wizard avatar, or the first entry of AppConstants.avatarNames when none is saved. A
 * launched effect focuses that avatar and, after a short pause, marks the screen ready. The root
 * box previews key events: it ignores them until ready, plays feedback on released direction keys
 * and hands the focused name to onAvatarSelected on a released center key. Back goes through
 * discardSelection, which calls onDiscard and clears the ready flag.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import android.annotation.SuppressLint

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.LiveLog

import kotlinx.coroutines.delay

import androidx.tv.material3.StandardCardContainer

@SuppressLint("RestrictedApi")
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun SettingAvatar(
    onAvatarSelected: (String) -> Unit = {},
    onDiscard: () -> Unit = {}
) {
    val tag = "SettingAvatar"
    val context = LocalContext.current

    val firstFocusRequester = remember { FocusRequester() }

    val data = WizardData.load()
    // The initializer runs only on first composition, so the saved avatar sets only the starting
    // value; after that, focus changes alone rewrite it.
    var selectedAvatar by remember { mutableStateOf(data.avatar ?: AppConstants.avatarNames[0]) }
    // Gates the key handler; without it, a center key release in the first 200 ms would submit the
    // default before the initial focus lands.
    var isReady by remember { mutableStateOf(false) }

    // Releases of these keys only trigger feedback and are not consumed, so the focus system still
    // moves between avatars.
    val directionKeys = arrayOf(
        Key.DirectionDown,
        Key.DirectionUp,
        Key.DirectionLeft,
        Key.DirectionRight
    )

    // One requester per name, in avatarNames order; the grid indexes this list with the index of
    // AppConstants.avatars, so avatars must not have more entries than avatarNames.
    val avatarFocuses = AppConstants.avatarNames.map { FocusRequester() }
    // Gives -1 when the remembered name is not in avatarNames.
    val selectedAvatarIndex = AppConstants.avatarNames.indexOf(selectedAvatar)

    LiveLog.debug("SettingAvatar", "Selected avatar $selectedAvatar [$selectedAvatarIndex]")
    LiveLog.debug("SettingAvatar", "Wizard data ${data}")

    val onClick = {}
    // Since focus sets the name, this submits whichever avatar held focus when the center key was
    // released.
    val submitSelection = {
        LiveLog.debug(tag, "Selected avatar $selectedAvatar")
        onAvatarSelected(selectedAvatar)
    }
    // Clearing isReady makes the key handler ignore further keys after a back press.
    val discardSelection = {
        LiveLog.debug(tag, "Discard avatar selection ...")
        onDiscard()
        isReady = false
    }

    BackHandler(onBack = discardSelection)

    // Declared locally so it reads and writes selectedAvatar and avatarFocuses directly, without
    // parameters.
    @Composable
    fun AvatarGrid(
        modifier: Modifier = Modifier,
    ){
        TvLazyVerticalGrid(
            columns = TvGridCells.Fixed(5),
            modifier = modifier,
        ) {
            // Each drawable is used as its item key, so a resource repeated in avatars would give
            // the lazy grid duplicate keys, which it rejects.
            AppConstants.avatars.forEachIndexed { index, avatar ->
                item(key = avatar) {
                    Box(
                        modifier = Modifier
                            .padding(8.dp, 10.dp)
                            .focusRequester(avatarFocuses[index])
                            .onFocusChanged {
                                // Only gaining focus writes the name; losing focus changes
                                // nothing, so the last focused avatar stays selected.
                                if (it.isFocused) {
                                    LiveLog.debug(tag, "Selecting index $index")
                                    selectedAvatar = AppConstants.avatarNames[index]
                                }
                            }
                    ) {
                        StandardCardContainer(
                            {
                                // The surface's click does nothing; confirmation comes from the
                                // root key handler, while the white border and 1.25 scale mark the
                                // focused choice.
                                Surface(
                                    onClick = onClick,
                                    shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
                                    border = ClickableSurfaceDefaults.border(
                                        focusedBorder = Border(BorderStroke(2.dp, Color.White), shape = CircleShape),
                                        border = Border(BorderStroke(2.dp, Color.DarkGray), shape = CircleShape)
                                    ),
                                    colors = ClickableSurfaceDefaults.colors(
                                        containerColor = Color.Black,
                                        focusedContainerColor = Color.Gray
                                    ),
                                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.25f)
                                ) {
                                    // The image is labelled with the name at the same index, e.g.
                                    // index 2 reads avatarNames[2].
                                    Image(
                                        painter = painterResource(avatar),
                                        contentDescription = AppConstants.avatarNames[index],
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            },
                            {}
                        )
                    }
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        // Focus moves to the saved avatar first, which fires its onFocusChanged and keeps
        // selectedAvatar on the same name. A stored name not in AppConstants.avatarNames (index -1)
        // focuses the first avatar, as when none is saved.
        avatarFocuses[selectedAvatarIndex.coerceAtLeast(0)].requestFocus()
        // Keys stay ignored for this pause after the focus request.
        delay(200L)
        isReady = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusGroup()
            .background(Color.Black)
            .onPreviewKeyEvent {
                // Ignore keys until an avatar is chosen and the initial focus has settled
                if (selectedAvatar.isEmpty() || !isReady) {
                    return@onPreviewKeyEvent false
                }
                // Returning false leaves the event unconsumed, so focus still moves after the
                // feedback.
                if (it.type == KeyEventType.KeyUp && directionKeys.contains(it.key)) {
                    FeedbackUtil.keyFeedback(context)
                    return@onPreviewKeyEvent false
                }
                // The center key acts on release only, so holding it does nothing until it is let
                // go.
                if (it.type == KeyEventType.KeyUp && it.key == Key.DirectionCenter) {
                    FeedbackUtil.confirm(context)
                    submitSelection()
                    // Consuming the event keeps it from reaching the focused surface.
                    return@onPreviewKeyEvent true
                }
                // All other keys, and key-down events, pass through untouched.
                false
            },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.label_choose_avatar),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(16.dp).background(Color.Red))
            // The grid takes 40% of the width, and the five fixed columns split that equally.
            AvatarGrid(Modifier.padding(8.dp, 16.dp).fillMaxWidth(0.4f))
            Spacer(Modifier.height(16.dp).background(Color.Yellow))
            // The confirm label appears only while a name is held; an empty name also makes the
            // key handler ignore keys.
            Text(
                text = if(selectedAvatar != "") stringResource(R.string.btn_welcome_ok) else "",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}

@Preview(showBackground = false)
@Composable
fun SettingAvatarPreview() {
    // The preview calls SettingScreen with no arguments rather than this composable.
    SettingScreen()
}
