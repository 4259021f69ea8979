package com.renlelin.livestb.launcher

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme

/**
 * Shows "Hello <name>!"; for name "Android" the text is "Hello Android!".
 */
@Composable
public fun Greeting(name: String, modifier: Modifier = Modifier) {
  Text(
    text= "Hello $name!",
    modifier= modifier
  )
}

/**
 * Renders the greeting inside the launcher theme.
 */
@Composable
public fun GreetingPreview() {
  LiveSTBLauncherTheme(
    content= greetingPreviewContent

  )
}
