/*
 * Draws a cartoon person on a Compose Canvas, with every position and stroke width taken as a
 * fraction of the canvas size and the colours taken from a CharacterPreset. The remaining
 * functions each write one value into a Compose state holder, or read the callback a State
 * currently holds.
 */
package com.melletor.autoanim

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap

@Composable
private fun ProHumanCharacter(preset: CharacterPreset, modifier: Modifier = Modifier, smiling: Boolean = false) {
    // Legs, shoes, arms and neck are drawn first so the shirt and head cover their ends.
    Canvas(modifier = modifier) {
        // All coordinates scale with the canvas; for a 100×200 canvas, cx = 50, headR = 42 and
        // headTop = 16.
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        // headR is used as the head oval's full width, not as a radius; with w = 100 the head
        // spans x 29 to 71.
        val headR = w * 0.42f
        val headTop = h * 0.08f

        // Legs run from hip height 0.68h to ankle height 0.92h and splay outward by 0.03w, drawn
        // as thick round-capped strokes.
        drawLine(preset.pants, Offset(cx - w * 0.11f, h * 0.68f), Offset(cx - w * 0.14f, h * 0.92f), w * 0.13f, cap = StrokeCap.Round)
        drawLine(preset.pants, Offset(cx + w * 0.11f, h * 0.68f), Offset(cx + w * 0.14f, h * 0.92f), w * 0.13f, cap = StrokeCap.Round)
        // Both shoes extend toward larger x (left from cx−0.14w to cx−0.02w, right from cx+0.14w
        // to cx+0.25w), so the feet point the same way.
        drawLine(Color(0xFF1E222D), Offset(cx - w * 0.14f, h * 0.93f), Offset(cx - w * 0.02f, h * 0.94f), w * 0.11f, cap = StrokeCap.Round)
        drawLine(Color(0xFF1E222D), Offset(cx + w * 0.14f, h * 0.93f), Offset(cx + w * 0.25f, h * 0.94f), w * 0.11f, cap = StrokeCap.Round)

        drawLine(preset.skin, Offset(cx - w * 0.18f, h * 0.38f), Offset(cx - w * 0.29f, h * 0.60f), w * 0.10f, cap = StrokeCap.Round)
        drawLine(preset.skin, Offset(cx + w * 0.18f, h * 0.38f), Offset(cx + w * 0.29f, h * 0.60f), w * 0.10f, cap = StrokeCap.Round)

        // The neck oval reaches down to 0.40h, so the shirt, whose top is at 0.33h, hides its
        // lower part.
        drawOval(preset.skin, topLeft = Offset(cx - w * 0.07f, h * 0.26f), size = Size(w * 0.14f, h * 0.14f))

        drawOval(preset.shirt, topLeft = Offset(cx - w * 0.24f, h * 0.33f), size = Size(w * 0.48f, h * 0.37f))
        // The head's height comes from h while its width comes from w, so its shape follows the
        // canvas aspect ratio.
        drawOval(preset.skin, topLeft = Offset(cx - headR * 0.5f, headTop), size = Size(headR, h * 0.32f))
        // The hair is 4% wider than the head and raised 0.02h, so it covers the crown and the
        // sides of the head's top.
        drawOval(preset.hair, topLeft = Offset(cx - headR * 0.52f, headTop - h * 0.02f), size = Size(headR * 1.04f, h * 0.14f))
        // The eyes mirror each other around cx, spanning −0.26 to −0.15 and +0.15 to +0.26 of
        // headR.
        drawOval(Color(0xFF1C1816), topLeft = Offset(cx - headR * 0.26f, headTop + h * 0.14f), size = Size(headR * 0.11f, h * 0.04f))
        drawOval(Color(0xFF1C1816), topLeft = Offset(cx + headR * 0.15f, headTop + h * 0.14f), size = Size(headR * 0.11f, h * 0.04f))

        // Both mouth shapes sit at about 0.22–0.27h below the head top; smiling swaps the flat
        // line for a filled oval.
        if (smiling) {
            drawOval(Color(0xFF7A1C2E), topLeft = Offset(cx - headR * 0.15f, headTop + h * 0.22f), size = Size(headR * 0.30f, h * 0.05f))
        } else {
            drawLine(Color(0xFF8C3E43), Offset(cx - headR * 0.12f, headTop + h * 0.245f), Offset(cx + headR * 0.12f, headTop + h * 0.245f), w * 0.03f, cap = StrokeCap.Round)
        }
    }
}

/**
 * This returns the callback held at call time; a later change to the state is not seen by the
 * returned function.
 */
fun liveFaceTrackingCameraPipOnUpdate(state: State<(Float, Float, Float, Float) -> Unit>): (Float, Float, Float, Float) -> Unit {
    return state.value
}

/**
 * Each setter replaces the state's value, so composables that read that state recompose.
 */
private fun autoAnimAppLambda2(state: MutableState<String>, s: String) { state.value = s }

private fun autoAnimAppLambda14(state: MutableLongState, l: Long) { state.longValue = l }

private fun autoAnimAppLambda18(state: MutableState<String>, s: String) { state.value = s }

/**
 * A null uri is stored as well, which clears the held value.
 */
private fun autoAnimAppLambda21(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

private fun autoAnimAppLambda24(state: MutableState<String?>, s: String) { state.value = s }

private fun autoAnimAppLambda30(stateOf: MutableState<MediaRecorder?>, mediaRecorder: MediaRecorder) { stateOf.value = mediaRecorder }

private fun autoAnimAppLambda33(stateOf: MutableState<MediaPlayer>, mediaPlayer: MediaPlayer) { stateOf.value = mediaPlayer }

fun autoAnimAppLambda39(state: MutableFloatState, f: Float) { state.floatValue = f }

fun autoAnimAppLambda42(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun autoAnimAppLambda45(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun autoAnimAppLambda48(state: MutableFloatState, f: Float) { state.floatValue = f }

fun autoAnimAppLambda51(state: MutableIntState, i: Int) { state.intValue = i }

private fun autoAnimAppLambda66(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

private fun autoAnimAppLambda72(state: MutableState<String>, aspectRatio: String) { state.value = aspectRatio }

private fun autoAnimAppLambda75(canvasPreset: MutableState<AspectOption>, aspectOption: AspectOption) { canvasPreset.value = aspectOption }

private fun autoAnimAppLambda78(frameDuration: MutableIntState, i: Int) { frameDuration.intValue = i }
