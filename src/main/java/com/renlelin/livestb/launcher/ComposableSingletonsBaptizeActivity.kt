package com.renlelin.livestb.launcher

import androidx.compose.runtime.Composable
import com.renlelin.livestb.launcher.ui.screen.baptize.BaptizeScreen
import com.renlelin.livestb.launcher.ui.screen.baptize.BaptizeViewModel

// Screen content of the baptize activity.
internal val baptizeContent: @Composable () -> Unit = {
    BaptizeScreen(
      BaptizeViewModel()
    )
  }
