/*
 * Shows a TV language picker that lets a D-pad user step through AppConstants.languages and
 * confirm one. The picker starts on the language saved in WizardData, or on the first entry if
 * none is saved. A LaunchedEffect first scrolls the list to that entry, then marks the screen
 * ready and focuses the outer Box, so its onKeyEvent handler starts receiving keys. Until isReady
 * is set, every key is passed on unhandled. Key-down events only light the arrow hints; key-up
 * events clear them, move or confirm the selection, and scroll the one-row list to the new index.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.PivotOffsets
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.LanguageSetting
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onDiscard runs on system back and onApply receives the confirmed LanguageSetting; both default
 * to no-ops.
 */
@Composable
fun SettingLanguage(onDiscard: () -> Unit = {}, onApply: (LanguageSetting) -> Unit = {}) {
    val listState = rememberTvLazyListState()
    val mainRequester = remember { FocusRequester() }
    val directionUp = remember { mutableStateOf(false) }
    val directionDown = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val isReady = remember { mutableStateOf(false) }
    // This runs on every recomposition, but only its first result counts, because selectedLanguage
    // below is remembered with the value from the first composition.
    val data = WizardData.load()
    // Falls back to the first configured language when no language has been saved yet.
    val selectedLanguage = remember { mutableStateOf<LanguageSetting>(data.language ?: AppConstants.languages[0]) }

    // As we know which list item is currently focused before rendering the screen
    // calculating the index now to avoid problems with the LaunchedEffect handler
    var selectedIndex by remember { mutableIntStateOf(AppConstants.languages.indexOf(selectedLanguage.value)) }

    // Logs on every recomposition, not just once when the screen opens.
    LiveLog.debug("SettingLanguage", "Loading ${selectedLanguage.value.name} with index: $selectedIndex")

    // Handles system back by calling onDiscard. The key handler returns false for Key.Back so this
    // handler still sees it.
    BackHandler {
        LiveLog.debug("SettingLanguage", "We are going to finish the activity, go back to MainActivity")
        onDiscard()
    }

    // This handler scrolls to the selected index in the ui list
    LaunchedEffect(key1 = true) {
        // With key1 = true the effect runs once each time the screen enters composition, not on
        // every recomposition.
        listState.animateScrollToItem(selectedIndex)

        // Finally we know the ui is ready
        delay(200)
        // Setting this only after the scroll and a 200 ms pause means keys pressed during the
        // opening animation are ignored.
        isReady.value = true
        // Focus has to land on the outer Box, or its onKeyEvent handler never receives D-pad
        // events.
        mainRequester.requestFocus()
    }

    // Back is excluded so the BackHandler above gets it rather than this handler consuming it.
    val onKey: (KeyEvent) -> Boolean = {
        if (isReady.value && it.key != Key.Back) {
            // Actions happen on release, so a held key moves the selection by only one step. For
            // example, with three languages at index 2, releasing Down changes nothing except
            // clearing the arrow highlight.
            if (it.type == KeyEventType.KeyUp) {
                directionDown.value = false
                directionUp.value = false

                when (it.key) {
                    Key.DirectionDown -> {
                        LiveLog.debug("SettingLanguage", "Direction Down ...")
                        if (selectedIndex < AppConstants.languages.size - 1) {
                            // Feedback plays only when the index actually changes, not when the
                            // user presses against either end of the list.
                            FeedbackUtil.keyFeedback(context)

                            selectedIndex += 1
                            selectedLanguage.value = AppConstants.languages[selectedIndex]
                        }
                    }

                    Key.DirectionUp -> {
                        LiveLog.debug("SettingLanguage", "Direction Up ...")
                        if (selectedIndex > 0) {
                            FeedbackUtil.keyFeedback(context)

                            selectedIndex -= 1
                            selectedLanguage.value = AppConstants.languages[selectedIndex]
                        }
                    }

                    Key.DirectionCenter -> {
                        LiveLog.debug("SettingLanguage", "Direction Center ...")
                        // Center needs no bounds check because selectedLanguage always holds a
                        // list entry. It confirms on release, like the direction keys.
                        FeedbackUtil.confirm(context)

                        LiveLog.debug("SettingLanguage", "We are ready, go to next screen ...")

                        onApply(selectedLanguage.value)
                    }
                }

                // Runs after every key-up, including unchanged indexes and unrelated keys, which
                // keeps the visible row in step with selectedIndex.
                coroutineScope.launch {
                    listState.animateScrollToItem(selectedIndex)
                }

                true // The event was handled by this callback.
            } else {
                // Covers key-down and any other non-up event type. Repeated key-down events while
                // a key is held only keep the arrow lit.
                when (it.key) {
                    Key.DirectionDown -> {
                        directionDown.value = true
                    }

                    Key.DirectionUp -> {
                        directionUp.value = true
                    }

                    else -> {
                        // Any other key clears both hints, so a highlight never stays on after a
                        // different key is pressed.
                        directionDown.value = false
                        directionUp.value = false
                    }
                }

                // This is a visual hint, so we should handle event
                true // The event was handled by this callback.
            }
        } else {
            // Returned before the screen is ready and for Back, so the events reach other
            // handlers.
            false // Let other handlers process the event.
        }
    }

    // shows a list of languages
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainRequester)
            .focusable()
            .background(Color.Black)
            .onKeyEvent(onKey),
        contentAlignment = Alignment.Center
    ) {
        // The Box, not this column, owns focus and key handling; the children are display only.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // header section
            Text(
                stringResource(id = R.string.choose_your_preferred_language),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(16.dp))

            // language list section
            Row {
                // The window is 48dp tall, the same as one item, so only the selected language is
                // visible at a time.
                Box(
                    modifier = Modifier
                        .width(300.dp)
                        .background(Color.Black)
                        .height(48.dp)
                ) {
                    // vertical list of languages
                    TvLazyColumn(
                        state = listState,
                        pivotOffsets = PivotOffsets(parentFraction = 0f, childFraction = 0f)
                    ) {
                        // Items are keyed by their position, which matches the selectedIndex used
                        // for scrolling.
                        AppConstants.languages.forEachIndexed { index: Int, item: LanguageSetting ->
                            item(key = index) {
                                // Written with its full package name because the tv.material3 Text
                                // imported above has the same simple name.
                                androidx.compose.material3.Text(
                                    item.name,
                                    modifier = Modifier
                                        .height(48.dp)
                                        .wrapContentHeight()
                                        .padding(start = 4.dp),
                                    color = Color.White,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                }

                // This column matches the 48dp list height, and the two 24dp icons below fill it
                // exactly.
                Column(
                    modifier = Modifier
                        .background(Color.Black)
                        .height(48.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Drawn white while the matching direction key is held down, grey otherwise;
                    // onKey sets these flags.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = "Language Up",
                        modifier = Modifier.height(24.dp),
                        tint = if (directionUp.value) Color.White else Color(160, 160, 160)
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "Language Down",
                        modifier = Modifier.height(24.dp),
                        tint = if (directionDown.value) Color.White else Color(160, 160, 160)
                    )
                }
            }

            // The label below is plain text, not a focusable button; confirmation comes from the
            // center key in onKey.
            Spacer(modifier = Modifier.height(8.dp))

            // Select button
            Text(
                stringResource(id = R.string.btn_welcome_ok),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(color = Color.White, fontWeight = FontWeight.Light)
            )
        }
    }
}
