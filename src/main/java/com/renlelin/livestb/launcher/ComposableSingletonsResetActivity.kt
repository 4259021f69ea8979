package com.renlelin.livestb.launcher

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Scaffold body: the reset screen, inset by the scaffold's padding.
internal val resetScaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
      ResetApp(
        Modifier.padding(innerPadding)
      )
    }

/**
 * Reset screen with its default modifier, so no scaffold padding is applied here, unlike
 * resetScaffoldContent.
 */
internal val resetAppContent: @Composable () -> Unit = {
        ResetApp()
    }
