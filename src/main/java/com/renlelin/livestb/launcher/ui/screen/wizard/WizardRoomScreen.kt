/*
 * Shows a wizard step on a TV screen where the user picks a room from a grid of buttons, one per
 * entry in AppConstants.rooms. Moving focus between buttons updates the selected room. Releasing
 * Enter or the D-pad center key reports that room through onRoomSelected. Key handling and initial
 * focus wait one second after the screen appears. Back goes to onBack, and losing connectivity
 * goes to onDisconnected instead of drawing the grid.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.ConnectionState
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.connectivityState
import kotlinx.coroutines.delay

/**
 * onRoomSelected receives the room string from AppConstants.rooms, not its display label.
 */
@Composable
fun WizardRoomScreen(
    viewModel: WizardViewModel,
    onRoomSelected: (String) -> Unit = { },
    onDisconnected: () -> Unit = { },
    onBack: () -> Unit = { }
) {
    val tag = "WizardAvatarScreen"
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }

    // Display labels, one per entry in AppConstants.rooms
    val roomLabels = LocalContext.current.resources.getStringArray(R.array.label_rooms)
    // Starting at 0 means AppConstants.rooms must hold at least one entry, or the next line
    // throws.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var selectedRoom by remember { mutableStateOf(AppConstants.rooms[selectedIndex]) }
    // While false, the preview key handler ignores all keys; Back sets it false again before
    // leaving.
    var isReady by remember { mutableStateOf(false) }

    // This is read as state, so a change in connectivity recomposes the screen and picks one of
    // the two branches below.
    val connectionState by connectivityState()
    val isConnected = connectionState == ConnectionState.Available
    val directionKeys = arrayOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)

    BackHandler {
        FeedbackUtil.keyFeedback(context)
        isReady = false
        onBack()
    }

    LiveLog.debug(tag, "Composing WizardRoomScreen .. Is connected => $isConnected")

    // Exit wizard when device (and screen) disconnected
    if (!isConnected) {
        // This runs on every composition pass while disconnected, not just once, so the callback
        // may be invoked repeatedly.
        onDisconnected()
    } else {
        // After a short delay, accept key input and set focus (the first room's button is only
        // composed once the grid has been laid out)
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs once while this branch stays composed; if the connection
            // drops and returns, the branch is composed again and the one-second wait restarts.
            delay(1000)
            isReady = true
            focusRequester.requestFocus()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusable()
                .background(Color.Black)
                .onPreviewKeyEvent {
                    // Preview handlers run before the focused button sees the event. Direction
                    // keys only give feedback and return false, so normal focus movement still
                    // happens.
                    if (selectedRoom.isNotEmpty() && isReady) {
                        if (it.type == KeyEventType.KeyUp && directionKeys.contains(it.key)) {
                            FeedbackUtil.keyFeedback(context)
                        } else if (it.type == KeyEventType.KeyUp && (it.key == Key.Enter || it.key == Key.DirectionCenter)) {
                            FeedbackUtil.confirm(context)
                            // Fire choice event
                            LiveLog.debug(
                                tag,
                                "Selected room $selectedRoom, calling onRoomSelected to navigate to next screen"
                            )
                            // selectedRoom holds the room of the most recently focused button, set
                            // in onFocusChanged below.
                            onRoomSelected(selectedRoom)
                            // Returning true consumes the key, so the focused button does not also
                            // handle it.
                            return@onPreviewKeyEvent true
                        }
                    }
                    false
                },
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.label_choose_room),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(modifier = Modifier.height(16.dp).background(Color.Red))
                // Four fixed columns at 30% of the width; for example, 10 rooms lay out as rows of
                // 4, 4 and 2.
                TvLazyVerticalGrid(
                    columns = TvGridCells.Fixed(4),
                    modifier = Modifier
                        .padding(8.dp, 16.dp)
                        .fillMaxWidth(0.30f)
                ) {
                    // Each room string is used as its item key, and lazy grids require keys to be
                    // unique, so AppConstants.rooms must not repeat a value.
                    AppConstants.rooms.forEachIndexed { index, room ->
                        item(key = room) {
                            // onClick is empty because confirmation is handled by the Box's
                            // preview key handler, which consumes Enter and center before the
                            // button gets them.
                            Button(
                                onClick = { },
                                modifier = Modifier
                                    .focusRequester(
                                        if (index == 0) focusRequester else FocusRequester()
                                    )
                                    .onFocusChanged {
                                        // Focus, not a click, drives selection, so the D-pad alone
                                        // changes which room Enter confirms.
                                        if (it.isFocused) {
                                            LiveLog.debug(tag, "Selecting index $room")
                                            selectedIndex = index
                                            selectedRoom = room
                                        }
                                    }
                            ) {
                                // roomLabels is indexed in step with AppConstants.rooms, so the
                                // string array must have at least as many entries.
                                Text(text = roomLabels[index])
                            }
                        }
                    }
                }
                // The hint appears only while a room is selected, which matches the non-empty
                // check that gates the key handler.
                Text(
                    text = if (selectedRoom != "") stringResource(R.string.btn_welcome_ok) else "",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}
