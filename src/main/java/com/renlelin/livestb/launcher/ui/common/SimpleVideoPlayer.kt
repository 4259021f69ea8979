/*
 * Composable that builds an ExoPlayer for a uri, shows it in a bare PlayerView and ties the
 * player's life to the composition. Playback starts as soon as the player is prepared. A listener
 * turns both the end of the media and any playback error into the same onFinished call.
 */
package com.renlelin.livestb.launcher.ui.common

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Plays the clip at uri once, without controls. onFinished runs when the clip ends, and also when
 * it cannot be played, so the caller always goes on.
 */
@Composable
fun SimpleVideoPlayer(
    modifier: Modifier = Modifier,
    uri: Uri,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    // The listener is made once per player, so it reads onFinished through this state to call the
    // latest lambda the caller passed.
    val finished by rememberUpdatedState(onFinished)
    // Keyed on uri: a new uri builds a new player, while recompositions with the same uri keep the
    // existing one.
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            playWhenReady = true
            prepare()
        }
    }

    // Keyed on the player, so when the uri changes or the composable leaves, the old player's
    // listener is removed and that player is released.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) finished()
            }

            override fun onPlayerError(error: PlaybackException) {
                finished()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // The view only draws the player; playback is driven by the remembered ExoPlayer, not by the
    // view.
    AndroidView(
        modifier = modifier,
        factory = {
            PlayerView(it).apply {
                useController = false
                this.player = player
            }
        }
    )
}
