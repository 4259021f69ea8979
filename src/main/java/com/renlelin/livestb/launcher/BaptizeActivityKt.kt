@file:JvmName("BaptizeActivityKt")

package com.renlelin.livestb.launcher

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme

/**
 * Preview-only entry with an empty theme body; it renders just the theme background.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview2() {
    LiveSTBLauncherTheme {
    }
}
