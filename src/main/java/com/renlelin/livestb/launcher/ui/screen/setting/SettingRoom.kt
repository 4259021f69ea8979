/*
 * Shows a full-screen TV picker that lays the rooms out as round image cards in a four-column grid
 * and confirms the choice from the remote. Moving focus onto a card makes it the selection and
 * shows that card's label, and the Enter or centre key then hands the chosen room to
 * onRoomSelected. Key handling starts only after an initial focus request and a one-second delay.
 * The back key turns key handling off again before calling onDiscard.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.StandardCardContainer
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.delay

/**
 * The starting selection is the saved wizard room, or the first entry of AppConstants.rooms when
 * no room is saved. After that, selectedRoom and selectedIndex change only when a card gains
 * focus, and the callbacks are called only from the back handler and the Enter or centre key path.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun SettingRoom(
    onRoomSelected: (String) -> Unit = {},
    onDiscard: () -> Unit = {}
) {
    val tag = "SettingRoom"
    val context = LocalContext.current
    // Read by position in the title slot, so this array must follow the order of
    // AppConstants.rooms and have at least as many entries.
    val roomLabels = context.resources.getStringArray(R.array.label_rooms)

    // We use selectedRoom to track which room is currently selected
    val wizardData = WizardData.load()
    var selectedRoom by remember {
        mutableStateOf(
            wizardData.room ?: AppConstants.rooms[0]
        )
    }
    // This is the saved room's position in AppConstants.rooms and decides which card gets focus
    // first; for example, a saved room that is the third entry gives index 2.
    var selectedIndex by remember { mutableIntStateOf(AppConstants.rooms.indexOf(selectedRoom)) }
    // While this is false, the outer key handler passes every event through without playing
    // feedback or confirming.
    var isReady by remember { mutableStateOf(false) }

    // Generate focus requesters for each room
    val roomFocuses = AppConstants.rooms.map { FocusRequester() }

    // Direction keys that play key feedback
    val playKeyFeedback = arrayOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)


    // back key
    BackHandler {
        // Turned off first so key events that arrive after the discard cannot still call
        // onRoomSelected.
        isReady = false
        onDiscard()
    }

    // DPAD focus controller
    LaunchedEffect(Unit) {
        // Focus on the currently selected room when the screen appears
        roomFocuses[selectedIndex].requestFocus()
        // Keeps key handling off for one second after the first focus request, so a key release
        // already in progress when the screen opens cannot confirm a room at once.
        delay(1000)
        isReady = true
    }

    // Capture ENTER KeyUp Event to confirm room selection
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusable()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                if (selectedRoom.isEmpty() || !isReady)
                    // Returning false leaves the event unconsumed, so focus can still move between
                    // cards while confirmation is blocked.
                    return@onPreviewKeyEvent false

                // For Key Feedback
                if (event.type == KeyEventType.KeyUp) {
                    val keyCode = Key(event.nativeKeyEvent.keyCode)
                    // The arrow keys only play a sound on release and return false, so the grid's
                    // own focus handling still gets them. Because they return here, the next block
                    // never sees an arrow key.
                    if (playKeyFeedback.contains(keyCode)) {
                        FeedbackUtil.keyFeedback(context)
                        return@onPreviewKeyEvent false
                    }
                }

                // Only handle KeyUp to prevent multiple triggers
                if (event.type == KeyEventType.KeyUp) {
                    // Reaching this line on key-up means the key is not an arrow key.
                    val keyCode = Key(event.nativeKeyEvent.keyCode)

                    // Only Enter or the remote's centre key on key-up confirms, so one press calls
                    // onRoomSelected once even if the key repeats while held.
                    if (keyCode == Key.Enter || keyCode == Key.DirectionCenter) {
                        // Feedback plays before the callback, so it still sounds if onRoomSelected
                        // leaves this screen.
                        FeedbackUtil.confirm(context)
                        // Handle room selection here
                        LiveLog.debug(
                            tag,
                            "Selected room $selectedRoom, calling onRoomSelected to navigate to next screen"
                        )
                        onRoomSelected(selectedRoom)
                        // Returning true consumes the Enter or centre key so nothing below the Box
                        // also acts on it.
                        return@onPreviewKeyEvent true
                    }
                }

                // Any other key, and every key-down, passes through unhandled.
                false
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.label_choose_room),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(16.dp).background(Color.Red))
            // The grid gets 30% of the parent's width, which is shared by four columns.
            val modifierRooms = Modifier
                .padding(
                    horizontal = 8.dp,
                    vertical = 16.dp,
                )
                .fillMaxWidth(0.3f)
            TvLazyVerticalGrid(
                columns = TvGridCells.Fixed(4),
                modifier = modifierRooms
            ) {
                // The room string is used as the item key, so every entry in AppConstants.rooms
                // must be unique, because a lazy grid does not accept duplicate keys.
                AppConstants.rooms.forEachIndexed { index, item ->
                    item(key = item) {
                        Box(
                            modifier = Modifier
                                .padding(start = 8.dp, top = 10.dp, end = 8.dp)
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        LiveLog.debug(
                                            tag,
                                            "Selecting index $item"
                                        )
                                        // Focus is the selection, so moving onto a card both moves
                                        // the label and changes what Enter confirms.
                                        selectedIndex = index
                                        selectedRoom = item
                                    }
                                }
                                .focusRequester(roomFocuses[index])
                        ) {
                            // The Surface's onClick does nothing; the choice is confirmed only by
                            // the outer Box's key handler.
                            StandardCardContainer(
                                imageCard = { interactionSource ->
                                    Surface(
                                        onClick = {},
                                        shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
                                        colors = ClickableSurfaceDefaults.colors(
                                            containerColor = Color.Black,
                                            focusedContainerColor = Color.Gray
                                        ),
                                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.25f),
                                        border = ClickableSurfaceDefaults.border(
                                            border = Border(
                                                BorderStroke(2.dp, Color.DarkGray),
                                                shape = CircleShape
                                            ),
                                            focusedBorder = Border(
                                                BorderStroke(2.dp, Color.White),
                                                shape = CircleShape
                                            )
                                        ),
                                        interactionSource = interactionSource
                                    ) {
                                        // The image address is built from the room string, and the
                                        // same placeholder drawable is shown while loading and
                                        // when the load fails.
                                        AsyncImage(
                                            model = "http://images.example/i/$item-n.png",
                                            placeholder = painterResource(R.drawable.room_place_holder),
                                            error = painterResource(R.drawable.room_place_holder),
                                            contentDescription = null
                                        )
                                    }
                                },
                                title = {
                                    if (selectedIndex == index) {
                                        Spacer(modifier = Modifier.height(14.dp))
                                        Text(
                                            text = roomLabels[index],
                                            modifier = Modifier.height(24.dp),
                                            color = Color.White,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.bodySmall.copy(
                                                fontSize = 8.sp,
                                                fontWeight = FontWeight.Bold,
                                                lineHeight = 10.sp
                                            )
                                        )
                                    } else {
                                        // 38 dp equals the 14 dp spacer plus the 24 dp label on
                                        // the selected card, so every card keeps the same height
                                        // as the label moves.
                                        Spacer(modifier = Modifier.height(38.dp))
                                    }
                                }
                            )
                        }
                    }
                }
            }

            // Instruction text
            val textMessageOk =
                if (selectedRoom.isNotEmpty()) stringResource(R.string.btn_welcome_ok) else ""
            Text(
                text = textMessageOk,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
            )
        }
    }
}

@Preview(name = "Setting(Room) Start", device = Devices.TV_720p, showBackground = true)
@Composable
fun SettingRoomPreview() {
    // The preview passes no callbacks, so confirming or going back calls the no-op defaults.
    SettingRoom()
}
