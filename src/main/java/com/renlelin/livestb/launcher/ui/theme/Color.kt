/*
 * Theme colour constants: Material purple and pink pairs in light and dark tones, plus white text
 * and grey dividers.
 */
package com.renlelin.livestb.launcher.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)

val TextColor = Color.White
val DividerColor = Color.Gray
