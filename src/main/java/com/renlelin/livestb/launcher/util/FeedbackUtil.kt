/*
 * Both public calls go through play, which asks the AudioManager for one of its standard sound
 * effects.
 */
package com.renlelin.livestb.launcher.util

import android.content.Context
import android.media.AudioManager

/**
 * The remote's key sounds.
 */
object FeedbackUtil {

    fun keyFeedback(context: Context) {
        play(context, AudioManager.FX_KEY_CLICK)
    }

    fun confirm(context: Context) {
        play(context, AudioManager.FX_KEYPRESS_RETURN)
    }

    private fun play(context: Context, effect: Int) {
        // playSoundEffect plays only when the user has enabled sound effects in the system
        // settings.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.playSoundEffect(effect)
    }
}
