@file:JvmName("ResetActivityKt")

package com.renlelin.livestb.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme

/**
 * Full-screen black box with the reset message centred in white text.
 */
@Composable
fun ResetApp(modifier: Modifier = Modifier)
{
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {

        Text(
            text = "Resetting your device ...",
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall
        )
    }

}

/**
 * Preview only, with no background so the black box shows as it does on the device.
 */
@Preview(showBackground = false)
@Composable
fun ResetAppPreview() {
    LiveSTBLauncherTheme {
        ResetApp()
    }
}
