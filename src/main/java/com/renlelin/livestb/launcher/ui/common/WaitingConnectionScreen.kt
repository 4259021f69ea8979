/*
 * Stateless composable with no parameters. It reads only a string resource and the theme, so it
 * can be shown from anywhere without a view model.
 */
package com.renlelin.livestb.launcher.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.renlelin.livestb.launcher.R

/**
 * Black screen with a waiting message, shown while there is no internet connection.
 */
@Composable
fun WaitingConnectionScreen() {
    // contentAlignment centres the single text both ways, whatever the screen size.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.looking_for_internet_connection),
            color = Color.White,
            style = MaterialTheme.typography.displaySmall,
        )
    }
}
