/*
 * Builds the launcher screen in Compose: launcherContent applies LiveSTBLauncherTheme around a
 * full-size Scaffold, whose body shows a greeting inset by the scaffold's padding. The preview
 * shows the same greeting under the theme, but without the Scaffold.
 */
package com.renlelin.livestb.launcher

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme

@Composable
public fun Greeting(name: String, modifier: Modifier = Modifier) {
  // For name "Android" this shows "Hello Android!", and the caller's modifier is applied as given.
  Text(
    text= "Hello $name!",
    modifier= modifier
  )
}

@Composable
public fun GreetingPreview() {
  // With no Scaffold here, the previewed greeting gets no inner padding.
  LiveSTBLauncherTheme(
    content= greetingPreviewContent

  )
}

// Scaffold body: the greeting, inset by the scaffold's padding.
internal val greetingScaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
  Greeting(
    name= "Android",
    modifier= Modifier.padding(innerPadding)
  )
}

/**
 * The Scaffold fills the screen and hands its body the padding that body must apply.
 */
internal val launcherScaffoldContent: @Composable () -> Unit = {
  Scaffold(
    modifier= Modifier.fillMaxSize(),
    content= greetingScaffoldContent
  )
}

// Screen content of the launcher activity.
internal val launcherContent: @Composable () -> Unit = {
  LiveSTBLauncherTheme(
    content= launcherScaffoldContent
  )
}

internal val greetingPreviewContent: @Composable () -> Unit = {
  Greeting(
    name= "Android"
  )
}
