/*
 * Shows a full-screen black notice that there is no internet connection, with a centered message
 * and one button that opens the system Wi-Fi settings. Focus is sent to that button when the
 * screen first appears, so the select key on a remote can press it without any navigation first.
 */
package com.renlelin.livestb.launcher.ui.common

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.renlelin.livestb.launcher.R

@Composable
fun NoInternetScreen(modifier: Modifier = Modifier){
    val buttonRequester = FocusRequester()
    val context = LocalContext.current
    // Remembered across recompositions; while it is true, the effect inside the column requests
    // focus for the button on its first run.
    var showButton  by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    // Read from resources on every composition and written into the remembered state, so the
    // message follows the current resource configuration.
    text = stringResource(R.string.label_no_internet)
    // Request focus when the composable is first displayed
    LaunchedEffect(Unit) { buttonRequester.requestFocus() }
    // The box fills the screen and is focusable itself, and contentAlignment centers its content
    // both ways.
    Box(
        modifier = modifier
            .fillMaxSize()
            .focusable()
            .background(Color.Black, RectangleShape),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = text,
                color = Color.White,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
                style = MaterialTheme.typography.headlineSmall,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Request focus again while the button is shown
            LaunchedEffect(Unit) {
                if (showButton) buttonRequester.requestFocus()
            }

            // The click passes ACTION_WIFI_SETTINGS to startActivity on the composition's context,
            // and the system chooses the activity that handles it.
            Button(
                onClick = {
                    // Open Wi-Fi settings
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                },
                modifier = Modifier
                    .padding(16.dp, 8.dp)
                    .height(40.dp)
                    .focusRequester(buttonRequester)// Add modifier to UI element for identifying element to focus on
                    .focusable(),
            ) {
                // The label is 30 sp text with 8 dp padding, inside a button whose height is fixed
                // at 40 dp.
                Text(text = stringResource(R.string.button_settings), modifier = Modifier.padding(8.dp),
                    fontSize = 30.sp
                )
            }
        }
    }
}
