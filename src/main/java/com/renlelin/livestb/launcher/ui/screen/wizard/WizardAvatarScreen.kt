/*
 * Shows a full-screen TV wizard step where the user picks an avatar from a five-column grid of
 * images and confirms it with Enter or the remote's centre key. When a tile gains focus, its name
 * is written to selectedAvatar, and the container's preview key handler passes that name to
 * onAvatarSelected. A LaunchedEffect waits half a second before enabling input and focusing the
 * first tile. While connectivity is not Available, nothing is drawn and onDisconnected is called
 * instead. Back disables input and calls viewModel.back().
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.RectangleShape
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
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.Surface
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.ConnectionState
import com.renlelin.livestb.launcher.util.FeedbackUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.connectivityState
import kotlinx.coroutines.delay

@Composable
fun WizardAvatarScreen(
   viewModel: WizardViewModel,
   onAvatarSelected: (String) -> Unit = { },
   onDisconnected: () -> Unit = { },
) {
   val context = LocalContext.current
   val focusRequester = remember {
      FocusRequester()
   }

   // Starts as the first name so Enter can confirm before any tile has reported focus; avatarNames
   // must be non-empty or this index throws.
   var selectedAvatar by remember {
      mutableStateOf(AppConstants.avatarNames[0])
   }

   val connectionState by connectivityState()
   val isConnected = connectionState == ConnectionState.Available
   // Gates the key handler; stays false until the effect's delay finishes, so presses in the first
   // 500 ms are ignored.
   var isReady by remember { mutableStateOf(false) }

   // On KeyUp of these arrows the handler only calls FeedbackUtil.keyFeedback and returns false,
   // so the event still reaches the focused content.
   val directionKeys = arrayOf(
      Key.DirectionUp,
      Key.DirectionDown,
      Key.DirectionLeft,
      Key.DirectionRight,
   )

   // Avatar tiles are selected via the key handler on the container, so clicks do nothing
   val onClick: () -> Unit = { }

   // Back clears isReady and steps the wizard back, so the key handler ignores input until the
   // screen is entered again and the effect runs.
   BackHandler {
      isReady = false
      viewModel.back()
   }

   // Runs on every recomposition, so it logs each change of selection, readiness or connectivity.
   LiveLog.debug("WizardAvatarScreen", "Avatar screen -> ${viewModel.wizardData} ${viewModel.wizardData.stage} $isConnected")

   if (!isConnected) {
      // Called during composition, so it fires again on every recomposition while disconnected;
      // the caller must tolerate repeated calls.
      onDisconnected()
   } else {
      // Keyed on Unit, so it runs once each time this branch enters composition; if the connection
      // drops and returns, the delay and focus request run again. isReady is remembered outside
      // the branch, so it keeps its value across such a drop.
      LaunchedEffect(Unit) {
         delay(500)
         isReady = true
         // Lands on tile 0, the only tile given this FocusRequester.
         focusRequester.requestFocus()
      }

      Box(
         modifier = Modifier
            .fillMaxSize()
            .focusable()
            .background(Color.Black, shape = RectangleShape)
            // Previewed before the focused tile, which would take Enter as its own empty click.
            .onPreviewKeyEvent {
               // Both conditions must hold; any key while not ready falls through to the final
               // false.
               if (selectedAvatar.isNotEmpty() && isReady) {
                  if (it.type == KeyEventType.KeyUp && directionKeys.contains(it.key)) {
                     FeedbackUtil.keyFeedback(context)
                     return@onPreviewKeyEvent false
                  }

                  // Acting on KeyUp rather than KeyDown means one press of Enter or the remote's
                  // centre key selects once, even if the key auto-repeats.
                  if (it.type == KeyEventType.KeyUp && (it.key == Key.Enter || it.key == Key.DirectionCenter)) {
                     FeedbackUtil.confirm(context)
                     LiveLog.debug("WizardAvatarScreen", "Selected avatar $selectedAvatar")
                     onAvatarSelected(selectedAvatar)

                     return@onPreviewKeyEvent true
                  }
               }

               // Key-down events and all other keys pass through, so the grid keeps handling focus
               // movement.
               return@onPreviewKeyEvent false
            },
         contentAlignment = Alignment.TopStart
      ) {
         Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
         ) {

            Text(
               text = stringResource(id = R.string.label_choose_avatar),
               color = Color.White,
               style = MaterialTheme.typography.titleLarge
            )

            Spacer(
               modifier = Modifier
                  .height(16.dp)
                  .background(Color.Red, shape = RectangleShape)
            )

            // With five fixed columns, ten avatars make two rows; fillMaxHeight(0.4f) limits the
            // grid to 40% of the available height.
            TvLazyVerticalGrid(
               columns = TvGridCells.Fixed(5),
               modifier = Modifier
                  .padding(
                     vertical = 16.dp,
                     horizontal = 8.dp
                  )
                  .fillMaxHeight(0.4f)
            ) {
               // avatars and avatarNames are read by the same idx, so they must line up entry for
               // entry, and avatarNames must be at least as long as avatars.
               AppConstants.avatars.forEachIndexed { idx, item ->
                  item(key = item) {
                     Surface(
                        modifier = Modifier
                           .onFocusChanged {
                              if (it.isFocused) {
                                 LiveLog.debug("WizardAvatarScreen", "Selecting index $item")
                                 // Focus is the only way the selection changes; for example,
                                 // moving right from tile 0 to tile 1 sets avatarNames[1], which
                                 // Enter then confirms.
                                 selectedAvatar = AppConstants.avatarNames[idx]
                              }
                           }
                           .run {
                              // Only the first tile takes the requester; the other tiles return
                              // the modifier unchanged.
                              if (idx == 0) {
                                 focusRequester(focusRequester)
                              } else {
                                 this
                              }
                           },
                        onClick = onClick
                     ) {
                        Image(
                           painter = painterResource(id = item),
                           contentDescription = AppConstants.avatarNames[idx],
                           contentScale = ContentScale.Crop
                        )
                     }
                  }
               }
            }

            Spacer(
               modifier = Modifier
                  .height(16.dp)
                  .background(Color.Yellow, shape = RectangleShape)
            )

            // Hides the confirm hint whenever the stored name is empty.
            val text = if (selectedAvatar != "") stringResource(id = R.string.btn_welcome_ok) else ""
            Text(
               text = text,
               color = Color.White,
               style = MaterialTheme.typography.bodyLarge.copy(
                  fontWeight = FontWeight.Bold
               )
            )
         }
      }
   }
}
