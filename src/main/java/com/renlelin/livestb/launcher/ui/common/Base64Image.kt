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
    // decodeBase64 returns null when the bytes are not a decodable image; nothing is drawn then.
    val bitmap = decodeBase64(base64) ?: return
    Image(
        painter = BitmapPainter(
            bitmapToImageBitmap(bitmap)
        ), contentDescription = "Description of the image"
    )
}

fun bitmapToImageBitmap(bitmap: Bitmap): ImageBitmap = bitmap.asImageBitmap()

fun decodeBase64(base64String: String): Bitmap? {
    // Strips a data URI prefix of any image type.
    val encoded = base64String.substringAfter("base64,")
    // Malformed input gives no image.
    val decodedBytes = try { Base64.decode(encoded, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
}
