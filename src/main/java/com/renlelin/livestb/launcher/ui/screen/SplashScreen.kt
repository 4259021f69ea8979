package com.renlelin.livestb.launcher.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.ui.common.AppUpdate
import com.renlelin.livestb.launcher.util.Store

/**
 * Full-screen black splash: the white label's logo, as AppUpdate shows it, above the status text.
 */
@Composable
fun SplashScreen(text: String = "") {
    val context = LocalContext.current
    // The splash can show before anything else has initialised Store, so it is initialised here
    // on demand.
    val whiteLabel = remember {
        // Inside remember, so the store set-up and the white label load run once per entry into
        // composition. A white label that changes later is not shown here.
        if (!Store.initialized) Store.init(context)
        WhiteLabel.load()
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // With the default text "", only the logo shows.
        AppUpdate(whiteLabel = whiteLabel, title = text, subTitle = "")
    }
}
