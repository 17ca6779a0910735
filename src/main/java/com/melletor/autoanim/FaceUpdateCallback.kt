/*
 * Adapts animateCharacter to a four-float function. The character list, tracking state and four live
 * float states are captured once, and each call passes its four arguments after them, in order.
 */
package com.melletor.autoanim

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FaceUpdateCallback(
    private val characters: SnapshotStateList<SceneCharacter>,
    private val trackingState: MutableState<Boolean>,
    private val liveCharX: MutableFloatState,
    private val liveCharY: MutableFloatState,
    private val liveScale: MutableFloatState,
    private val liveTilt: MutableFloatState,
) : Function4<Float, Float, Float, Float, Unit> {
    override fun invoke(p1: Float, p2: Float, p3: Float, p4: Float) =
        animateCharacter(characters, trackingState, liveCharX, liveCharY, liveScale, liveTilt, p1, p2, p3, p4)
}
