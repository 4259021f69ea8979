/*
 * A full-screen TV settings panel: SettingScreen paints a black background and hosts MenuList,
 * which shows five MenuItem rows (language, Wi-Fi, room, 24-hour time, avatar) in a LazyColumn
 * over 40% of the width. MenuList owns the selected index and moves focus itself on Up/Down
 * through one FocusRequester per row; each row is highlighted from that index, not from its own
 * focus state. The rows read a WizardData snapshot that MenuList loads once and reloads on every
 * ON_RESUME, so values changed in a launched setting activity show on return. Four rows start an
 * activity when selected; the time row toggles the clock format in place.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import android.content.Intent
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.WifiSettingActivity
import com.renlelin.livestb.launcher.activities.AvatarActivity
import com.renlelin.livestb.launcher.activities.LanguageSettingActivity
import com.renlelin.livestb.launcher.activities.RoomActivity
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog
import java.util.Calendar

/**
 * Row that opens AvatarActivity; its icon is AvatarIcon inside a 30dp black circle with a 1dp
 * white border, built the same way as the room row's icon.
 */
@Composable
fun MenuAvatar(modifier: Modifier, wizardData: WizardData, selected: Boolean) {
    val context = LocalContext.current
    MenuItem(
        modifier = modifier,
        icon = {
            Surface(
                onClick = {},
                modifier = Modifier.width(30.dp).height(30.dp),
                shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
                colors = ClickableSurfaceDefaults.colors(containerColor = Color.Black),
                border = ClickableSurfaceDefaults.border(
                    border = Border(BorderStroke(1.dp, Color.White), shape = CircleShape)
                ),
            ) {
                AvatarIcon(wizardData)
            }
        },
        text = stringResource(id = R.string.setting_avatar),
        description = stringResource(id = R.string.setting_avatar_description),
        selected = selected,
        onSelected = {
            val intent = Intent(context, AvatarActivity::class.java)
            intent.putExtra("BackToEndActivity", true)
            context.startActivity(intent)
        }
    )
}

/**
 * Shared row layout: a fixed 32dp icon slot, a 24dp gap, a title/description column, then a
 * trailing slot that fills the remaining width. The highlight background and bold title come only
 * from the selected argument, so the caller decides which row looks active.
 */
@Composable
fun MenuItem(
    modifier: Modifier,
    icon: @Composable () -> Unit,
    text: String,
    description: String,
    selected: Boolean = false,
    onSelected: () -> Unit = {},
    tailingIcon: @Composable () -> Unit = {}
) {
    // Handed to focusable below so the row can take focus and be a target for the FocusRequester
    // attached through modifier.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    var color by remember { mutableStateOf(Color.White) }
    // Both stops are Color.Unspecified, so an unselected row shows no visible background.
    var brush by remember {
        mutableStateOf(
            Brush.horizontalGradient(
                listOf(Color.Unspecified, Color.Unspecified),
            )
        )
    }

    // Keyed on selected, so the brush is rebuilt only when the flag flips, not on every
    // recomposition.
    LaunchedEffect(selected) {
        color = if (selected) Color(198, 144, 114, 255) else Color.Unspecified
        brush = if (selected) {
            // Dark grey centred at (200, 60) fading out over a 300 radius; these are pixel values
            // inside the row's Box, not dp, so the glow covers a different share of the row on
            // screens of different density.
            Brush.radialGradient(
                listOf(Color(0.22f, 0.22f, 0.22f, 1f), Color.Unspecified),
                center = Offset(200f, 60f),
                radius = 300f,
            )
        } else {
            Brush.horizontalGradient(
                listOf(Color.Unspecified, Color.Unspecified),
            )
        }
    }

    // The brush from the effect above is applied here; clickable sends taps and centre/Enter
    // presses on the focused row to onSelected.
    Box(modifier = modifier
        .fillMaxWidth(fraction = 1f)
        .focusable(true, interactionSource)
        .clickable(onClick = onSelected)
        .background(brush)
    ) {
        Row(
            modifier = Modifier.padding(24.dp, 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(32.dp),
                contentAlignment = Alignment.Center
            ) {
                icon()
            }

            Spacer(modifier = Modifier.width(24.dp))

            Column {
                // Bold when the row is selected, Medium otherwise, so the active row stands out
                // along with its background.
                Text(
                    text = text,
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = description,
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Normal)
                )
            }

            // weight(1f) takes all width left after the icon and text, and TopEnd pins the
            // trailing content to the row's right edge.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopEnd
            ) {
                tailingIcon()
            }
        }
    }
}

/**
 * Row that opens LanguageSettingActivity; the description falls back to the literal "English
 * (United States)" when wizardData.language is null.
 */
@Composable
fun MenuLanguage(modifier: Modifier, wizardData: WizardData, selected: Boolean) {
    val context = LocalContext.current
    MenuItem(
        modifier = modifier,
        icon = { LanguageIcon() },
        text = stringResource(id = R.string.setting_language),
        description = wizardData.language?.name ?: "English (United States)",
        selected = selected,
        onSelected = {
            val intent = Intent(context, LanguageSettingActivity::class.java)
            intent.putExtra("BackToEndActivity", true)
            context.startActivity(intent)
        }
    )
}

/**
 * Left-side menu that owns the selection and focus state for all five rows and forwards back
 * presses to onDiscard.
 */
@Composable
fun MenuList(onDiscard: () -> Unit = {}) {
    val listState = rememberLazyListState()
    // Kept within 0..menuSize-1 by the key handler below; it must index both menuFocuses and the
    // selected flags passed to the rows.
    var selectedIndex by remember { mutableIntStateOf(0) }
    // Must equal the number of item blocks below; a sixth row without raising this would never be
    // reachable with Up/Down.
    val menuSize = 5
    // Remembered so the same requesters survive recomposition; requester i is attached to the row
    // whose selected flag is selectedIndex == i.
    val menuFocuses = remember { List(menuSize) { FocusRequester() } }
    // Loaded once on first composition; later loads come only from the ON_RESUME observer below.
    var wizardData by remember { mutableStateOf(WizardData.load()) }

    BackHandler(onBack = {
        LiveLog.debug("MenuList", "Discard on BackHandler")
        onDiscard()
    })

    // The constant key runs this once after first composition, putting focus on row 0 to match the
    // initial selectedIndex.
    LaunchedEffect(key1 = true, block = {
        menuFocuses[0].requestFocus()
    })

    // Reload the wizard data when returning from one of the setting activities
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed replays events up to the current
    // state, so ON_RESUME also fires right away and reloads once more on first entry.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A new value recomposes the five rows with fresh data; mutableStateOf skips the
                // update if the loaded object equals the current one.
                wizardData = WizardData.load()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth(0.4f)
            .fillMaxHeight()
            .onPreviewKeyEvent {
                // Consumed, so the press does not also reach the BackHandler chain and onDiscard
                // runs once.
                if (it.key == Key.Back && it.type == KeyEventType.KeyDown) {
                    onDiscard()
                    return@onPreviewKeyEvent true
                }

                // Up/Down are handled in the preview pass, before the LazyColumn's own focus
                // search, so the default traversal never moves focus. Example: at index 4, Down
                // leaves selectedIndex at 4, requests focus on row 4 again and still consumes the
                // key.
                if (it.type == KeyEventType.KeyDown && (it.key == Key.DirectionDown || it.key == Key.DirectionUp)) {
                    if (it.key == Key.DirectionDown) {
                        if (selectedIndex < menuSize - 1) {
                            selectedIndex++
                        }
                    } else if (it.key == Key.DirectionUp) {
                        if (selectedIndex > 0) {
                            selectedIndex--
                        }
                    }
                    menuFocuses[selectedIndex].requestFocus()
                    return@onPreviewKeyEvent true
                }
                // All other keys, including centre/Enter, go on to the focused row, whose
                // clickable runs its onSelected.
                return@onPreviewKeyEvent false
            },
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .height(48.dp),
                contentAlignment = Alignment.BottomStart
            ) {
                Text(
                    text = stringResource(id = R.string.setting_title),
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            // focusGroup treats the rows as one focus group; the rows themselves are moved between
            // by the requesters, not by the group.
            LazyColumn(
                modifier = Modifier.focusGroup().focusable(),
                state = listState
            ) {
                // The number in each key matches the index used for its requester and its selected
                // check.
                item(key = "M-0") {
                    MenuLanguage(
                        modifier = Modifier.focusRequester(menuFocuses[0]),
                        wizardData = wizardData,
                        selected = selectedIndex == 0,
                    )
                }

                item(key = "M-1") {
                    MenuWifi(
                        modifier = Modifier.focusRequester(menuFocuses[1]),
                        wizardData = wizardData,
                        selected = selectedIndex == 1,
                    )
                }

                item(key = "M-2") {
                    MenuRoom(
                        modifier = Modifier.focusRequester(menuFocuses[2]),
                        wizardData = wizardData,
                        selected = selectedIndex == 2,
                    )
                }

                item(key = "M-3") {
                    MenuTime(
                        modifier = Modifier.focusRequester(menuFocuses[3]),
                        wizardData = wizardData,
                        selected = selectedIndex == 3,
                    )
                }

                item(key = "M-4") {
                    MenuAvatar(
                        modifier = Modifier.focusRequester(menuFocuses[4]),
                        wizardData = wizardData,
                        selected = selectedIndex == 4,
                    )
                }
            }
        }
    }
}

/**
 * Row that opens RoomActivity and shows the saved room as a localized label. The find/indexOf
 * chain yields the index of wizardData.room in AppConstants.rooms, or -1 if absent, and -1 is
 * clamped to 0. Example: a room equal to AppConstants.rooms[2] shows label_rooms[2], and an
 * unknown room shows label_rooms[0]. label_rooms must list labels in the same order and have at
 * least as many entries as AppConstants.rooms.
 */
@Composable
fun MenuRoom(modifier: Modifier, wizardData: WizardData, selected: Boolean) {
    val context = LocalContext.current
    val rooms = context.resources.getStringArray(R.array.label_rooms)
    val wizardRoom = AppConstants.rooms
        .find { it == wizardData.room }
        .let { AppConstants.rooms.indexOf(it) }
        .let { if (it < 0) 0 else it }
        .let { rooms[it] }
    MenuItem(
        modifier = modifier,
        icon = {
            Surface(
                onClick = {},
                modifier = Modifier.width(30.dp).height(30.dp),
                shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
                colors = ClickableSurfaceDefaults.colors(containerColor = Color.Black),
                border = ClickableSurfaceDefaults.border(
                    border = Border(BorderStroke(1.dp, Color.White), shape = CircleShape)
                ),
            ) {
                RoomIcon(wizardData)
            }
        },
        text = stringResource(id = R.string.setting_room),
        description = wizardRoom,
        selected = selected,
        onSelected = {
            val intent = Intent(context, RoomActivity::class.java)
            intent.putExtra("BackToEndActivity", true)
            context.startActivity(intent)
        }
    )
}

/**
 * Row that switches the clock between "24" and "12" through DeviceUtil. Both states are
 * remembered, so the stored format is read only on first composition; after that the toggle keeps
 * its own copy. Selecting the row flips isChecked, writes the new format, then re-formats the
 * current time with the system time format, so the description shows the current time in the new
 * format.
 */
@Composable
fun MenuTime(modifier: Modifier, wizardData: WizardData, selected: Boolean) {
    val context = LocalContext.current
    var isChecked by remember { mutableStateOf(DeviceUtil.get24HourFormat() == "24") }
    // A snapshot of the time when composed or toggled; nothing here refreshes it as the clock
    // advances.
    var formatted by remember { mutableStateOf(DateFormat.getTimeFormat(context).format(Calendar.getInstance().time)) }
    MenuItem(
        modifier = modifier,
        icon = { TimeIcon() },
        text = stringResource(id = R.string.setting_24_hour_format),
        description = formatted,
        selected = selected,
        onSelected = {
            isChecked = !isChecked
            DeviceUtil.set24HourFormat(if (isChecked) "24" else "12")
            formatted = DateFormat.getTimeFormat(context).format(Calendar.getInstance().time)

            println("Time changed to $formatted")
        },
        tailingIcon = {
            Switch(
                checked = isChecked,
                onCheckedChange = { isChecked = it },
                modifier = Modifier.graphicsLayer(scaleX = 0.6f, scaleY = 0.6f)
            )
        },
    )
}

/**
 * Row that opens WifiSettingActivity and shows the connected network name held in wifiSSID. The
 * constant-keyed LaunchedEffect runs menuWifiSsidLoop in a coroutine that lives until this row
 * leaves composition.
 */
@Composable
fun MenuWifi(modifier: Modifier, wizardData: WizardData, selected: Boolean) {
    val wifiSSID = remember { mutableStateOf("") }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(true) {
        menuWifiSsidLoop(context, wifiSSID)
    }
    // Refresh the SSID when returning from the wifi settings
    DisposableEffect(lifecycleOwner) {
        val observer = MenuWifiObserver(context, wifiSSID)
        lifecycleOwner.lifecycle.addObserver(observer)
        MenuWifiDisposable(lifecycleOwner, observer)
    }
    MenuItem(
        modifier = modifier,
        icon = { WifiIcon() },
        text = stringResource(id = R.string.setting_network_internet),
        description = wifiSSID.value,
        selected = selected,
        onSelected = {
           val intent = Intent(context, WifiSettingActivity::class.java)
                intent.putExtra("BackToEndActivity", true)
                intent.putExtra("DoNotCheckConnection", true)
            context.startActivity(intent)
        }
    )
}

/**
 * Root of the settings panel; onDiscard is passed to MenuList so both back paths end in the same
 * callback.
 */
@Composable
fun SettingScreen(onDiscard: () -> Unit = { }) {
    // Registered alongside MenuList's own BackHandler; the back dispatcher runs only one enabled
    // callback per press, so onDiscard is not called twice from these handlers.
    BackHandler(onBack = {
        LiveLog.debug("SettingScreen", "Discard on Back pressed")
        onDiscard()
    })
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopCenter
    ) {
        MenuList(onDiscard = onDiscard)
    }
}

/**
 * Renders the panel with a no-op onDiscard.
 */
@Preview
@Composable
fun SettingScreenPreview() {
    SettingScreen()
}
