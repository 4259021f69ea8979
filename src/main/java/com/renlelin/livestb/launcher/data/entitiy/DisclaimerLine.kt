/*
 * One disclaimer text line paired with a float width value.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

@Keep
data class DisclaimerLine(val text: String, val width: Float)
