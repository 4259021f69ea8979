/*
 * Lets a TV user pick a Wi-Fi network with the remote from a list the view model scans, and leaves
 * the wizard as soon as connectivity reports Available. While the first scan runs, a loading text
 * shows. When it finishes, a full-screen focusable box takes focus and handles D-pad keys in
 * onPreviewKeyEvent, moving a highlighted index that a one-row-tall TvLazyColumn scrolls to.
 * Center saves the highlighted SSID through updateWifiSsid and calls onWifiSelected only if that
 * succeeds, while Back returns the wizard to the language stage. A separate function deletes
 * stored Wi-Fi and DHCP data through shell commands and then restarts Wi-Fi.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.PivotOffsets
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.util.ConnectionState
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.IconUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.connectivityState
import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun SelectWiFiScreen(
    viewModel: WizardViewModel,
    onWifiSelected: () -> Unit = {},
    onConnected: () -> Unit = {},
) {
    val tag = "SelectWifiScreen"
    val context = LocalContext.current
    val listState = rememberTvLazyListState()
    // Position of the highlighted row in wifis. The key handler keeps it within 0..lastIndex, and
    // remember keeps it across recompositions.
    var index by remember { mutableIntStateOf(0) }
    // Read from the view model on every recomposition. It can be null or empty, which both the key
    // handler and the list check before use.
    val wifis = viewModel.getWifis().value
    // These two flags are true only while the matching D-pad key is held down, and they tint the
    // matching arrow white.
    var directionUp by remember { mutableStateOf(false) }
    var directionDown by remember { mutableStateOf(false) }
    // While this is false, the key handler returns false and lets every event pass on.
    var showSettings by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val mainRequester = remember { FocusRequester() }
    // Captured once when the screen first composes. Key events within 1000 ms of it are consumed
    // without effect, so a Center press 400 ms after the screen appears does nothing.
    val startTime = remember { System.currentTimeMillis() }
    var selectedSsid = remember { "" }
    // Delegated state, so a change in connectivity recomposes the screen and recomputes connected.
    val connState by connectivityState()
    val connected = connState == ConnectionState.Available
    val focusManager = LocalFocusManager.current
    // Chooses between the loading text and the list. It turns false only after scanWifi returns.
    var scanning by remember { mutableStateOf(true) }

    LiveLog.debug(tag, "isConnected -> $connState")

    // This runs once each time the state turns connected, not on every recomposition.
    if (connected) {
        LiveLog.debug(tag, "We are connected, go to next screen ...")
        LaunchedEffect(Unit) { onConnected() }
    }

    // Back sends the wizard to the language stage. The stage change runs in a coroutine on the
    // composition's scope.
    BackHandler {
        scope.launch {
            viewModel.setStage(WizardStage.LANGUAGE_SETTING)
        }
    }

    // Keyed on connected, so this runs on first composition and again each time connected flips.
    // It applies the language stored in wizardData, and the !! throws if none is set.
    LaunchedEffect(connected) {
        viewModel.applyLanguage(
            context = context,
            viewModel.wizardData.language!!
        )
        // Launched into the remembered scope rather than the effect's own, so a restart of the
        // effect on a connectivity change does not cancel a running scan.
        scope.launch {
            viewModel.scanWifi()
            scanning = false
        }
    }

    if (scanning) {
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Loading available networks ...",
                modifier = Modifier.align(Alignment.Center)
            )

        }
    } else {
        // Runs once when this branch enters composition, that is, right after scanning turns
        // false. It requests focus on the box so that its key handler receives events, then after
        // 100 ms moves focus down and clears it.
        LaunchedEffect(true) {
            scope.launch {
                LiveLog.debug(tag, "Requesting focus ...")
                mainRequester.requestFocus()
                delay(100)
                focusManager.moveFocus(FocusDirection.Down)
                focusManager.clearFocus()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(mainRequester)
                .focusable(true)
                .background(Color.Black)
                .onPreviewKeyEvent {
                    if (!showSettings) {
                        return@onPreviewKeyEvent false
                    }
                    // With no networks there is nothing to navigate, so events pass through
                    // unconsumed.
                    if (wifis.isNullOrEmpty()) {
                        return@onPreviewKeyEvent false
                    }
                    // A rescan may have shortened the list below the highlighted row.
                    if (index > wifis.lastIndex) index = wifis.lastIndex
                    // Consumes events during the first second instead of passing them on, so an
                    // early press neither navigates nor reaches other handlers.
                    if ((System.currentTimeMillis() - startTime) < 1000) {
                        return@onPreviewKeyEvent true
                    }
                    // Navigation happens on key release; a key press only highlights the arrows
                    if (it.type == KeyEventType.KeyUp) {
                        // Any key release clears both arrow highlights, whatever the key.
                        directionDown = false
                        directionUp = false
                        when (it.key) {
                            // With 5 networks and index 4, Down does nothing and gives no
                            // feedback. Up at index 0 behaves the same way.
                            Key.DirectionDown -> {
                                LiveLog.debug(tag, "Direction Down ...")
                                // index is kept within 0..wifis.lastIndex, so wifis[index] stays
                                // valid.
                                if (index < wifis.lastIndex) {
                                    FeedbackUtil.keyFeedback(context)
                                    index++
                                }
                            }

                            Key.DirectionUp -> {
                                LiveLog.debug(tag, "Direction Up ...")
                                if (index > 0) {
                                    FeedbackUtil.keyFeedback(context)
                                    index--
                                }
                            }

                            // Saves the SSID of the highlighted row. If updateWifiSsid returns
                            // false, the screen stays and the user can pick again.
                            Key.DirectionCenter -> {
                                LiveLog.debug(tag, "Direction Center ...")
                                FeedbackUtil.confirm(context)
                                val isSaved = viewModel.updateWifiSsid(context, wifis[index].ssid)
                                LiveLog.debug(tag, "Updated wifi completed -> $isSaved")
                                if (isSaved) {
                                    LiveLog.debug(tag, "We are ready, go to next screen ...")
                                    onWifiSelected()
                                }
                            }
                        }
                        // Runs after every key release, including keys not handled above, and
                        // scrolls the highlighted row into the single visible slot.
                        scope.launch {
                            selectedSsid = wifis[index].ssid
                            listState.scrollToItem(index)
                        }
                        return@onPreviewKeyEvent true
                    }
                    // On key press only the arrow tint changes. Any other key pressed clears both
                    // arrows.
                    if (it.key == Key.DirectionDown) {
                        directionDown = true
                    } else if (it.key == Key.DirectionUp) {
                        directionUp = true
                    } else {
                        directionDown = false
                        directionUp = false
                    }
                    // Every event that gets past the guards is consumed, so the D-pad never moves
                    // Compose focus out of this box.
                    return@onPreviewKeyEvent true
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.label_choose_wi_fi),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(modifier = Modifier.height(16.dp))

                Row {
                    // The box is exactly one 48 dp row tall, so the list shows one network at a
                    // time, namely the one at index after scrolling.
                    Box(
                        modifier = Modifier
                            .width(300.dp)
                            .background(Color.Black)
                            .height(48.dp)
                    ) {
                        // Zero pivot offsets keep the scrolled-to item aligned to the top edge of
                        // the viewport.
                        TvLazyColumn(
                            state = listState,
                            pivotOffsets = PivotOffsets(0f, 0f)
                        ) {
                            wifis?.let { wifiList ->
                                wifiList.forEachIndexed { i, setting ->
                                    item(key = i) {
                                        Row(
                                            modifier = Modifier
                                                .background(Color.Black)
                                                .height(48.dp)
                                                .wrapContentHeight()
                                                .padding(start = 4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The icon is chosen from the network's signal level
                                            // by IconUtil.
                                            Icon(
                                                IconUtil.toWifiSignalIcon(setting.level),
                                                contentDescription = "Wifi level ${setting.level}",
                                                Modifier.height(40.dp),
                                                tint = Color.White,
                                            )
                                            Spacer(modifier = Modifier.width(8.dp))
                                            VerticalDivider(
                                                modifier = Modifier
                                                    .fillMaxHeight(0.5f)
                                                    .width(2.dp),
                                                color = Color.DarkGray
                                            )
                                            Spacer(modifier = Modifier.width(8.dp))
                                            Text(
                                                text = setting.ssid,
                                                modifier = Modifier
                                                    .height(48.dp)
                                                    .wrapContentHeight(),
                                                color = Color.White,
                                                textAlign = TextAlign.Center,
                                                style = MaterialTheme.typography.titleMedium
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Two 24 dp arrows fill the same 48 dp height as the list row beside them.
                    Column(
                        modifier = Modifier
                            .background(Color.Black)
                            .height(48.dp)
                    ) {
                        Icon(
                            Icons.Filled.KeyboardArrowUp,
                            contentDescription = "Language Up",
                            Modifier.height(24.dp),
                            tint = if (directionUp) Color.White else Color(160, 160, 160),
                        )
                        Icon(
                            Icons.Filled.KeyboardArrowDown,
                            contentDescription = "Language Down",
                            Modifier.height(24.dp),
                            tint = if (directionDown) Color.White else Color(160, 160, 160),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // This label sits under the list. Confirming is done with the Center key, which
                // the box's key handler processes.
                Text(
                    text = stringResource(id = R.string.btn_welcome_ok),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}

/**
 * Runs four commands through libsu's Shell. Each exec() waits for its command to finish, so they
 * run in order and the caller blocks until all are done.
 */
fun clearNetworkSetting() {
    // The glob is expanded by the shell, and -r also removes subdirectories. The directories
    // themselves are kept.
    Shell.cmd("rm -r /data/misc/wifi/*").exec()
    Shell.cmd("rm -r /data/misc/dhcp/*").exec()

    // Disabling and then enabling Wi-Fi makes the service start again after its stored data was
    // removed.
    Shell.cmd("svc wifi disable").exec()
    Shell.cmd("svc wifi enable").exec()
}
