/*
 * Shows a full-screen TV picker of nearby Wi-Fi networks that the remote's up, down and centre
 * keys drive, and reports the choice through callbacks. A loop rescans every five seconds and
 * replaces the list, clamping the highlighted position to its new size. The key handler reads that
 * list and position. Centre on a saved network starts a connection on the IO dispatcher, and its
 * callbacks update a connection state that picks the status line under the list. Keys are ignored
 * for the first second, until the screen takes focus.
 */
package com.renlelin.livestb.launcher.ui.screen.wifi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Divider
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.PivotOffsets
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.WifiSetting
import com.renlelin.livestb.launcher.ui.screen.wizard.WifiConnectionState
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.IconUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCompleted gets the SSID and a flag: true after a saved network connected (one second later),
 * false right away for a network that isn't saved. onDiscard fires when the connected network is
 * chosen, or on Back when backToEndActivity is set.
 */
@Composable
fun WifiSelection(backToEndActivity: Boolean = false, onCompleted: (ssid:String, saved:Boolean) ->Unit = {_,_ -> }, onDiscard: () -> Unit = {}) {
    // This handler always consumes Back. When backToEndActivity is false, Back does nothing at all
    // on this screen.
    BackHandler {
        LiveLog.debug("WifiSelection", "We are going to finish the activity, go back to MainActivity")
        if(backToEndActivity){
            onDiscard()
        }
    }
    val context = LocalContext.current
    // Position of the highlighted row in ssids, clamped to the list after each rescan.
    val index = remember { mutableIntStateOf(0) }
    val mainRequester = remember { FocusRequester() }
    // Gates the key handler so nothing happens until the delayed focus request below has run.
    var isReady by remember { mutableStateOf(false) }
    var ssids by remember { mutableStateOf<List<WifiSetting>>(emptyList()) }
    // Set on each centre press, and shown in the no-DHCP and no-internet status messages.
    var selectedSsid by remember { mutableStateOf("") }
    // Drives the status text at the bottom. It is reset at the start of each connection attempt
    // and updated by the connect callbacks.
    var wifiConnectionState by remember { mutableStateOf(WifiConnectionState()) }
    // Both flags are true only while the matching arrow key is held down, and they only affect the
    // tint of the arrow icons.
    val directionUp = remember { mutableStateOf(false) }
    val directionDown = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberTvLazyListState()
    // The keyed-on-true effect runs once. The loop lives in the remembered scope, so it stops when
    // this screen leaves composition. scanWifi is called on that scope's dispatcher, with no
    // switch to IO here.
    LaunchedEffect(true) {
        // Rescan the available networks every five seconds
        coroutineScope.launch {
            while (true) {
                LiveLog.debug("WifiSelection", "Scan Wifi ... ")
                ssids = NetworkUtil.scanWifi(context)
                // Clamp order matters. Example: index 4 and a new list of 3 gives lastIndex 2, so
                // the index becomes 2. An empty list gives lastIndex -1, so coerceAtMost yields -1
                // and coerceAtLeast lifts it back to 0.
                index.intValue = index.intValue.coerceAtMost(ssids.lastIndex).coerceAtLeast(0)
                LiveLog.debug("WifiSelection", "Found ${ssids.size} ssids")
                delay(5000)
            }
        }
    }
    // Waits one second, then enables key handling and moves focus to the Box. Without focus,
    // onKeyEvent would never receive keys.
    LaunchedEffect(true) {
        delay(1000)
        isReady = true
        mainRequester.requestFocus()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainRequester)
            .focusable(enabled = true)
            .background(color = Color.Black, shape = RectangleShape)
            .onKeyEvent {
                // Before ready, or with no networks, every key returns false so the event goes on
                // to other handlers. Index 0 is never read from an empty list here.
                if(isReady && ssids.isNotEmpty()) {
                    // Back is left to the BackHandler
                    if (it.key == Key.Back) {
                        false
                    } else {
                        // Actions run on release, so holding a key moves only one row. Repeated
                        // key-down events only keep the arrow highlighted.
                        if (it.type == KeyEventType.KeyUp) {
                            // Any release clears both arrow highlights, whichever key it was.
                            directionDown.value = false
                            directionUp.value = false
                            val keyCode = it.key
                            if (keyCode == Key.DirectionDown) {
                                LiveLog.debug("WifiSelection", "Direction Down ...")
                                // Moves stop at the ends of the list, and the feedback sound plays
                                // only when the index actually changes.
                                if (index.intValue < ssids.lastIndex) {
                                    FeedbackUtil.keyFeedback(context)
                                    index.intValue = (index.intValue + 1)
                                }
                            } else if (keyCode == Key.DirectionUp) {
                                LiveLog.debug("WifiSelection", "Direction Up ...")
                                if (index.intValue > 0) {
                                    FeedbackUtil.keyFeedback(context)
                                    index.intValue = (index.intValue - 1)
                                }
                            } else if (keyCode == Key.DirectionCenter) {
                                LiveLog.debug("WifiSelection", "Direction Center ...")
                                FeedbackUtil.confirm(context)
                                // The index is safe here because ssids is non-empty and each
                                // rescan clamps the index into range.
                                val network = ssids[index.intValue]
                                selectedSsid = network.ssid
                                // Choosing the connected network only calls onDiscard.
                                if (network.isConnected) {
                                    onDiscard()
                                } else if(network.isSaved) {
                                    // Only saved networks are connected from this screen. The
                                    // state write before the IO switch shows "connecting" straight
                                    // away.
                                    coroutineScope.launch {
                                        // Clears every flag from an earlier attempt. A stale
                                        // isError or hasNoDhcp would otherwise outrank the new
                                        // state in the status when-block.
                                        wifiConnectionState = wifiConnectionState.copy(isConnecting = true, isCompleted = false, hasNoDhcp = false, hasNoInternet = false, isError = false)
                                        withContext(Dispatchers.IO){
                                            // The callbacks write Compose state directly.
                                            // onSuccess leaves hasNoInternet untouched, but the
                                            // reset above has already cleared it.
                                            NetworkUtil.connectExistingWifi(
                                                context = context,
                                                ssid = network.ssid,
                                                onSuccess = {
                                                    LiveLog.debug("WifiSelection", "Connected to wifi $network")
                                                    val noDHCP = !NetworkUtil.isWifiUsingDHCP(context)
                                                    wifiConnectionState = wifiConnectionState.copy(isConnecting = false, isCompleted = true, hasNoDhcp = noDHCP, isError = false)
                                                    coroutineScope.launch {
                                                        // The one-second pause lets the success (or no-DHCP)
                                                        // text show before the caller moves on.
                                                        delay(1000)
                                                        onCompleted(network.ssid, true)
                                                    }
                                                },
                                                onFailed = {
                                                    LiveLog.debug("WifiSelection", "Error with connect to wifi $network")
                                                    wifiConnectionState = wifiConnectionState.copy(isConnecting = false, isCompleted = false, isError = true)
                                                })
                                        }
                                    }
                                } else {
                                    // An unsaved network is passed back with saved=false, with no
                                    // connection attempt and no state change here.
                                    onCompleted(ssids[index.intValue].ssid, false)
                                }
                            }
                            // Runs after every release, not just arrow keys. With a one-row
                            // viewport and zero pivot, scrolling to the index is what shows the
                            // chosen network.
                            coroutineScope.launch {
                                listState.scrollToItem(index.intValue)
                            }
                            // Every non-Back key release is consumed once the screen is ready.
                            true
                        } else {
                            // While a key is held down, highlight the matching arrow
                            val keyCode = it.key
                            // Any non-release event counts as a press here. Arrow presses light
                            // their icon, and other keys clear both.
                            if(keyCode == Key.DirectionDown) {
                                directionDown.value = true
                            } else if(keyCode == Key.DirectionUp) {
                                directionUp.value = true
                            } else {
                                directionUp.value = false
                                directionDown.value = false
                            }
                            // Presses are consumed too, so they never reach other handlers.
                            true
                        }
                    }
                } else {
                    false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.label_choose_wi_fi),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The 48 dp height equals one row, so exactly one network is visible at a time.
                // The list works like a spinner rather than a scrolling page.
                Box(modifier = Modifier
                    .width(300.dp)
                    .background(color = Color.Black, shape = RectangleShape)
                    .height(48.dp)) {
                    // The Box keeps focus and the rows are not focusable, so scrolling comes only
                    // from scrollToItem in the key handler. The zero pivot keeps the target row at
                    // the top.
                    TvLazyColumn(
                        modifier = Modifier.background(color = Color.Black, shape = RectangleShape),
                        state = listState,
                        pivotOffsets = PivotOffsets(0f, 0f)
                    ) {
                        // Items are keyed by position, so after a rescan the same key can hold a
                        // different network. This log runs for every network each time the list
                        // content is rebuilt.
                        ssids.forEachIndexed { index, network ->
                            val wifiStatus = if (network.isSaved && !network.isConnected)
                                context.getString(R.string.wifi_status_saved)
                            else if (network.isConnected)
                                context.getString(R.string.wifi_status_connected)
                            else ""
                            LiveLog.debug("WifiSelection", "Found wifi ${network.ssid} - $wifiStatus")
                            item(key = index) {
                                Row(
                                    modifier = Modifier
                                        .background(
                                            color = Color.Black,
                                            shape = RectangleShape
                                        )
                                        .height(48.dp)
                                        .wrapContentHeight()
                                        .padding(start = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The icon is picked from the network's signal level. The
                                    // level also appears in the content description.
                                    Icon(
                                        imageVector = IconUtil.toWifiSignalIcon(network.level),
                                        contentDescription = "Wifi level ${network.level}",
                                        modifier = Modifier.height(39.dp),
                                        tint = Color.White
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                    
                                    // Half-height vertical bar that separates the signal icon from
                                    // the SSID.
                                    Divider(
                                        modifier = Modifier
                                            .fillMaxHeight(0.5f)
                                            .width(3.dp), color = Color.DarkGray)
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(text = network.ssid, modifier = Modifier
                                        .height(48.dp)
                                        .wrapContentHeight(),
                                        color = Color.White,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.titleMedium)
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // weight(1f) takes the row's leftover width, so the
                                    // right-aligned status sits at the row's end.
                                    Text(text = wifiStatus, modifier  = Modifier
                                        .weight(1f)
                                        .padding(end = 8.dp),
                                        textAlign = TextAlign.Right,
                                        style = MaterialTheme.typography.titleMedium.copy(
                                            color = Color.LightGray,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        ))
                                }
                            }
                        }
                    }
                }
                // The column matches the 48 dp list height, so the two 24 dp arrows stack beside
                // the single visible row.
                Column(modifier = Modifier
                    .background(
                        color = Color.Black,
                        shape = RectangleShape
                    )
                    .height(48.dp), verticalArrangement = Arrangement.Top) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = "Icon Up",
                        modifier = Modifier.height(24.dp),
                        tint = if(directionUp.value) {
                            Color.White
                        } else {
                            Color(160, 160, 160, 255)
                        }
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "Icon Down",
                        modifier = Modifier.height(24.dp),
                        tint = if(directionDown.value) {
                            Color.White
                        } else {
                            Color(160, 160, 160, 255)
                        }
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Order sets precedence: error, then connecting, then no DHCP, then no internet, then
            // success. Example: a success on a network without DHCP sets both isCompleted and
            // hasNoDhcp, so the no-DHCP message is shown with selectedSsid.
            val stateText = when {
                wifiConnectionState.isError -> stringResource(R.string.label_wifi_connection_error)
                wifiConnectionState.isConnecting -> stringResource(R.string.label_connecting_wifi)
                wifiConnectionState.hasNoDhcp -> stringResource(R.string.label_wifi_no_dhcp, selectedSsid)
                wifiConnectionState.hasNoInternet -> stringResource(R.string.label_wifi_no_internet, selectedSsid)
                wifiConnectionState.isCompleted -> stringResource(R.string.label_connecting_wifi_successful)
                else -> stringResource(R.string.btn_welcome_ok)
            }
            Text(
                text = stateText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Normal)
            )
        }
    }
}
