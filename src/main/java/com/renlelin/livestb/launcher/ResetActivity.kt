/*
 * Shows a black full-screen page with the white message "Resetting your device ..." and, two
 * seconds later, calls DeviceUtil.reset with the application context. The activity starts the
 * delayed reset from a one-time effect and hosts ResetApp inside a Scaffold. The two internal
 * lambdas offer ResetApp as ready-made composable content, one of them with Scaffold padding.
 */
package com.renlelin.livestb.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.DeviceUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResetActivity : ComponentActivity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        enableEdgeToEdge()
        setContent {

            LiveSTBLauncherTheme {

                val coroutineScope = rememberCoroutineScope()
                // Keyed on Unit, the effect starts once when this content enters composition and
                // does not restart on recomposition. The inner launch uses the remembered scope,
                // so the pending reset is cancelled if the content leaves composition before the
                // two seconds pass.
                LaunchedEffect(Unit) {

                    coroutineScope.launch {

                        // Give the message time to show before the device is reset
                        delay(2000)
                        DeviceUtil.reset(applicationContext)
                    }
                }

                // The content lambda ignores the Scaffold's inner padding.
                Scaffold(modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                    content = { ResetApp() }
                )
            }
        }
    }
}

@Composable
fun ResetApp(modifier: Modifier = Modifier)
{
    // The box fills the screen so that Alignment.Center puts the text in the middle of the
    // display.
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

@Preview(showBackground = false)
@Composable
fun ResetAppPreview() {
    LiveSTBLauncherTheme {
        ResetApp()
    }
}

// Scaffold body: the reset screen, inset by the scaffold's padding.
internal val resetScaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
    ResetApp(
        Modifier.padding(innerPadding)
    )
}

/**
 * Same screen as resetScaffoldContent but with no padding, for hosts that pass no PaddingValues.
 */
internal val resetAppContent: @Composable () -> Unit = {
    ResetApp()
}
