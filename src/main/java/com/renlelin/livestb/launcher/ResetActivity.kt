package com.renlelin.livestb.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.DeviceUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen black activity that shows the reset message and then resets the device through
 * DeviceUtil.
 */
class ResetActivity : ComponentActivity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        enableEdgeToEdge()
        setContent {

            LiveSTBLauncherTheme {

                val coroutineScope = rememberCoroutineScope()
                // Keyed on Unit, so the reset is scheduled once per composition entry, not on
                // every recomposition.
                LaunchedEffect(Unit) {

                    // Launched in the remembered scope, so the job is cancelled if this content
                    // leaves composition before the delay ends, and no reset happens.
                    coroutineScope.launch {

                        // Give the message time to show before the device is reset
                        delay(2000)
                        // Application context is used so the reset call does not depend on this
                        // activity still being alive.
                        DeviceUtil.reset(applicationContext)
                    }
                }

                Scaffold(modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                    content = { ResetApp() }
                )
            }
        }
    }
}
