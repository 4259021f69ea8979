/*
 * Wraps content in a Material theme that always uses the dark color scheme. Outside edit mode, it
 * also colors the host activity's status bar with the scheme's primary color after each
 * composition. The darkTheme flag only sets whether the status bar uses its light appearance.
 */
package com.renlelin.livestb.launcher.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Black onBackground and onSurface make text drawn on background and surface colors black.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80,
    onBackground = Color.Black,
    onSurface = Color.Black
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun LiveSTBLauncherTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The scheme is fixed here, so darkTheme does not change the colors passed to MaterialTheme.
    val colorScheme = DarkColorScheme
    val view = LocalView.current
    // A layout preview runs in edit mode, where the view's context is not a real Activity, so the
    // cast below is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window is re-synced whenever
        // this theme recomposes.
        SideEffect {
            // Throws ClassCastException if the view is hosted by a context that is not an
            // Activity.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.primary.toArgb()
            // status bar appearance follows darkTheme
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
