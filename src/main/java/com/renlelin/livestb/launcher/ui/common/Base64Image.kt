package com.renlelin.livestb.launcher.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter

@Composable
fun Base64Image(base64: String) {
    // decodeBase64 returns null when the bytes are not a decodable image, and the !! below then
    // throws.
    val bitmap = decodeBase64(base64)
    Image(
        painter = BitmapPainter(
            bitmapToImageBitmap(bitmap!!)
        ), contentDescription = "Description of the image"
    )
}

fun bitmapToImageBitmap(bitmap: Bitmap): ImageBitmap = bitmap.asImageBitmap()

fun decodeBase64(base64String: String): Bitmap? {
    // Strips only a PNG data URI prefix; other prefixes stay in the string and are passed to the
    // decoder.
    val encode64 = base64String.replace("data:image/png;base64,", "")
    // Base64.decode throws IllegalArgumentException on malformed input.
    val decodedString = Base64.decode(encode64, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
}
