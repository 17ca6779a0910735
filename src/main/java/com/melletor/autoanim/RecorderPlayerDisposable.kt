/*
 * Acts as the result of a disposable effect. dispose reads whatever recorder and player the states
 * hold at that moment, so instances swapped in later are still released.
 */
package com.melletor.autoanim

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Releases the audio recorder and player when the effect leaves the composition.
 */
class RecorderPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val audioRecorder: MutableState<MediaRecorder?>,
    private val audioPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Each release has its own runCatching, so a failure on the recorder does not stop the
        // player from being released.
        runCatching { audioRecorder.value?.release() }
        runCatching { audioPlayer.value?.release() }
    }
}
