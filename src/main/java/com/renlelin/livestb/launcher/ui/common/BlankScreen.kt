/*
 * Draws a full-screen black backdrop with optional centered text, and writes a debug log line each
 * time it is composed.
 */
package com.renlelin.livestb.launcher.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.zIndex
import com.renlelin.livestb.launcher.util.LiveLog

@Composable
fun BlankScreen(
    modifier: Modifier = Modifier,
    text: String = "",
) {
    LiveLog.debug("BlankScreen", "Showing BlankScreen ... for non state")
    // The outer box uses a fresh Modifier and sits at zIndex -1, so siblings in the same parent
    // draw above it. The caller's modifier is applied to the column and the text instead.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(-1.0f)
            .background(
                Color.Black,
                RectangleShape
            )
    ) {
        Column(
            modifier = modifier.align(Alignment.Center)
        ) {
            Text(
                text = text,
                modifier = modifier
            )
        }

    }
}
