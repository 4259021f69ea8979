/*
 * Plays a welcome video from a raw resource and, once the player reports it has finished, shows a
 * language picker driven only by remote-control keys. Every key goes through one preview handler
 * on the focused outer box. Pressing Up or Down lights the matching arrow, and releasing it moves
 * a shared index. Releasing Enter or Center applies the chosen language and tries to update the
 * system language, which must succeed before the screen calls onLanguageSelected. A 60% black
 * layer is drawn over everything while the view model reports loading.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.media3.datasource.RawResourceDataSource
import androidx.tv.foundation.PivotOffsets
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.ui.common.SimpleVideoPlayer
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.launch

/**
 * Keys are ignored until showSettings turns true. From then on the outer box handles every key
 * itself, so focus never moves between the list items and the visible row follows only from index
 * and scrollToItem.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun WelcomeScreen(
    viewModel: WizardViewModel,
    onLanguageSelected: () -> Unit

) {
    
    val context = LocalContext.current
    // Builds the playback URI for the raw welcome clip, which SimpleVideoPlayer receives below.
    val uri = RawResourceDataSource.buildRawResourceUri(R.raw.welcome)

    // wait until the video is finished to show the settings
    var showSettings by remember { mutableStateOf(false) }
    
    // Scroll state
    val listState = rememberTvLazyListState()
    
    // Selection state
    val index = remember { mutableIntStateOf(0) }
    
    // Focus on the screen
    val mainRequester = remember { FocusRequester() }

    // These flags are true only while Up or Down is held. They set the arrow tint below, and any
    // key release clears both of them.
    var directionDown by remember { mutableStateOf(false) }
    var directionUp by remember { mutableStateOf(false) }

    // The coroutine scope belongs to this composition, so a scroll or setLanguage call still
    // running is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Kept across recompositions, so a confirmed language is not confirmed again.
    var confirmed by remember { mutableStateOf(false) }

    val tag = "WelcomeScreen"

    // Swallow the back key on this screen
    BackHandler { }

    // Request focus on mount
    LaunchedEffect(true) {
        // This runs once on entry, so the box can receive keys while the video plays, even though
        // the handler passes them on unhandled at that stage.
        mainRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .focusRequester(mainRequester)
            .focusable(true)
            .fillMaxSize()
            .onPreviewKeyEvent { keyEvent ->
                if (!showSettings) return@onPreviewKeyEvent false
                // Act on key release; while a key is held only the arrow is highlighted
                if (keyEvent.type == KeyEventType.KeyUp) {
                    // This log line uses a literal string that matches tag.
                    LiveLog.debug("WelcomeScreen", "Pressed on $keyEvent")

                    // Both arrows return to grey on any release, including keys other than Up and
                    // Down.
                    directionDown = false
                    directionUp = false

                    when (keyEvent.key) {
                        Key.DirectionDown -> {
                            // The index is clamped to 0..lastIndex. For example, with three
                            // languages lastIndex is 2, so Down at index 2 leaves it at 2.
                            if (index.intValue < AppConstants.languages.lastIndex)
                                index.intValue++
                        }

                        Key.DirectionUp -> {
                            if (index.intValue > 0)
                                index.intValue--
                        }

                        // Confirm works on the release, so a held Enter does nothing until the key
                        // is let go.
                        Key.Enter, Key.DirectionCenter -> {
                            // After a successful confirm, later confirm releases go unhandled here
                            // so onLanguageSelected cannot run twice.
                            if (confirmed) {
                                // Returning false here also skips the setLanguage launch below for
                                // this release.
                                return@onPreviewKeyEvent false
                            }
                            // Feedback
                            FeedbackUtil.confirm(context)

                            // The language at the current index is applied before the system
                            // update. Only a true result from updateSystemLanguage marks the
                            // screen confirmed and moves on. On false, nothing is marked, so the
                            // user can press again.
                            viewModel.applyLanguage(context, AppConstants.languages[index.intValue])
                            val updated = viewModel.updateSystemLanguage()
                            LiveLog.debug(tag, "Updated system language completed -> $updated")
                            if (updated) {
                                LiveLog.debug(tag, "We are ready, go to next screen ...")
                                confirmed = true
                                onLanguageSelected()
                            }
                        }
                    }

                    // Any release that reaches this point launches this block, including a
                    // successful confirm and releases of keys other than the arrows. After Down
                    // from 0 to 1, for example, it calls setLanguage with languages[1] and scrolls
                    // item 1 into view.
                    coroutineScope.launch {
                        viewModel.setLanguage(context, AppConstants.languages[index.intValue])
                        // Scroll list to focused item
                        listState.scrollToItem(index.intValue)
                    }

                    // The release is consumed so default D-pad focus handling never sees it.
                    return@onPreviewKeyEvent true
                } else {
                    // Key presses (not releases) only update the arrow highlight. Index and
                    // language change on release, so holding a key moves the selection by one
                    // step.
                    when (keyEvent.key) {
                        Key.DirectionDown -> {
                            directionDown = true
                        }

                        Key.DirectionUp -> {
                            directionUp = true
                        }

                        else -> {
                            directionDown = false
                            directionUp = false
                        }
                    }

                    // Presses are consumed too. Along with the return above, this keeps every key
                    // from reaching other handlers once the picker shows.
                    return@onPreviewKeyEvent true
                }
            }
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            contentAlignment = Alignment.Center
        ) {
            // Video
            SimpleVideoPlayer(
                modifier = Modifier.matchParentSize(),
                uri = uri,
                onFinished = {
                    LiveLog.debug(tag, "Video finished, show the settings")
                    showSettings = true
                },
            )

            // Settings
            if (showSettings) {
                // This runs once when the picker first composes and asks for focus again, so the
                // outer box and its key handler hold focus when selection begins.
                LaunchedEffect(true) {
                    LiveLog.debug(tag, "Requesting focus ...")
                    mainRequester.requestFocus()
                }
                // The 96dp bottom padding moves the centred picker upward by that amount.
                Box(
                    modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 96.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(R.drawable.select_lang),
                                contentDescription = "Select Language",
                                modifier = Modifier
                                    .size(56.dp)
                                    .focusable(false),
                            )

                            Spacer(Modifier.width(16.dp))

                            // The window is 48dp tall, the same height as one item, so one
                            // language is visible at a time.
                            Box(
                                modifier = Modifier
                                    .size(270.dp, 48.dp)
                                    .background(Color.Transparent),
                                contentAlignment = Alignment.Center
                            ) {
                                // With pivot offsets of zero, a focused item is placed at the top
                                // of the 48dp window, which lines up with the single visible slot.
                                TvLazyColumn(
                                    state = listState,
                                    pivotOffsets = PivotOffsets(0f, 0f)
                                ) {
                                    // Item keys are list positions, which match the index values
                                    // used by the key handler and by scrollToItem.
                                    AppConstants.languages.forEachIndexed { i, language ->
                                        item(key = i) {
                                            Text(
                                                text = language.name,
                                                modifier = Modifier
                                                    .onFocusChanged {
                                                        // If a row gains focus, the shared index is set to
                                                        // that row's position so the key handler continues
                                                        // from it.
                                                        if (it.isFocused) index.intValue = i
                                                    }
                                                    .height(48.dp)
                                                    .wrapContentHeight()
                                                    .padding(4.dp, 0.dp, 0.dp, 0.dp),
                                                color = Color.White,
                                                textAlign = TextAlign.Center,
                                                style = MaterialTheme.typography.titleLarge
                                            )
                                        }
                                    }
                                }
                            }

                            // The column of arrows is as tall as the list window, so the up and
                            // down icons sit beside the visible language.
                            Column(
                                modifier = Modifier
                                    .background(Color.Transparent)
                                    .height(48.dp),
                                verticalArrangement = Arrangement.Center
                            ) {
                                // The icon is white while Up is held and grey otherwise.
                                Icon(
                                    imageVector = Icons.Filled.KeyboardArrowUp,
                                    contentDescription = "Language Up",
                                    modifier = Modifier
                                        .size(24.dp)
                                        .background(Color.Transparent),
                                    tint = if (directionUp) Color.White else Color(160, 160, 160, 255)
                                )
                                // The icon is white while Down is held and grey otherwise.
                                Icon(
                                    imageVector = Icons.Filled.KeyboardArrowDown,
                                    contentDescription = "Language Down",
                                    modifier = Modifier
                                        .size(24.dp)
                                        .background(Color.Transparent),
                                    tint = if (directionDown) Color.White else Color(160, 160, 160, 255)
                                )
                            }
                        }

                        Spacer(Modifier.height(8.dp))

                        // A line of instruction text sits under the picker, loaded from a string
                        // resource.
                        Text(
                            text = stringResource(R.string.btn_welcome_ok),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }

        // Dim the screen while loading
        if (viewModel.state.isLoading) {
            // This layer is drawn above the video and picker at zIndex 2. It is not focusable, so
            // keys still reach the outer box's handler while it is shown.
            Box(
                Modifier
                    .fillMaxSize()
                    .zIndex(2f)
                    .background(Color.Black.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "",
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}
