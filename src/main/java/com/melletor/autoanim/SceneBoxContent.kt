/*
 * Bundles the context and sixteen shared states so that sceneBoxContent can be handed around as
 * one three-argument function taking a BoxWithConstraintsScope, a Composer and an Int.
 */
package com.melletor.autoanim

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SceneBoxContent(
    private val aspectState: MutableState<*>,
    private val backdropState: MutableState<*>,
    private val characters: SnapshotStateList<*>,
    private val backgroundUriState: MutableState<*>,
    private val context: Context,
    private val isNudgingState: MutableState<*>,
    private val mocapLockState: MutableState<*>,
    private val hintState: MutableState<*>,
    private val faceXState: MutableFloatState,
    private val faceYState: MutableFloatState,
    private val faceScaleState: MutableFloatState,
    private val faceRotationState: MutableFloatState,
    private val activeIndexState: MutableIntState,
    private val voiceLoudState: MutableState<*>,
    private val playingState: MutableState<*>,
    private val showPipState: MutableState<*>,
    private val frontCameraState: MutableState<*>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Passes the captured values first, in constructor order, then the scope, composer and Int
     * unchanged. The order must match sceneBoxContent's parameter list: many neighbouring fields
     * share the MutableState<*> or MutableFloatState type, so a swap would still compile but would
     * cross the states.
     */
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) =
        sceneBoxContent(
            aspectState, backdropState, characters, backgroundUriState, context, isNudgingState, mocapLockState, hintState, faceXState, faceYState, faceScaleState, faceRotationState, activeIndexState, voiceLoudState, playingState, showPipState, frontCameraState, p1, p2, p3
        )
}
