/*
 * Shows the baptize screen in Compose, initialises its view model with the context, and on
 * completion returns RESULT_OK and removes the whole task.
 */
package com.renlelin.livestb.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.renlelin.livestb.launcher.ui.screen.baptize.BaptizeScreen
import com.renlelin.livestb.launcher.ui.screen.baptize.BaptizeViewModel
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import androidx.compose.ui.platform.LocalContext

class BaptizeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LiveSTBLauncherTheme {
                val context = LocalContext.current
                // The view model is constructed directly rather than through viewModel(), so the
                // activity's ViewModelStore does not keep it.
                val viewModel = BaptizeViewModel()
                viewModel.init(context)
                // finishAndRemoveTask closes the activity and also drops its task from recents,
                // unlike plain finish.
                BaptizeScreen(viewModel, onCompleted = {
                    setResult(RESULT_OK)
                    finishAndRemoveTask()
                })
            }
        }
    }
}

// Screen content of the baptize activity.
internal val baptizeContent: @Composable () -> Unit = {
    BaptizeScreen(
        BaptizeViewModel()
    )
}

/**
 * The preview renders only the theme with empty content.
 */
@Preview(showBackground = true)
@Composable
fun ThemeBackgroundPreview() {
    LiveSTBLauncherTheme {
    }
}
