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
    private val backgroundState: MutableState<*>,
    private val playbackState: MutableState<*>,
    private val characters: SnapshotStateList<*>,
    private val scriptState: MutableState<*>,
    private val context: Context,
    private val audioUriState: MutableState<*>,
    private val recordingState: MutableState<*>,
    private val statusState: MutableState<*>,
    private val liveCharX: MutableFloatState,
    private val liveCharY: MutableFloatState,
    private val liveScale: MutableFloatState,
    private val liveTilt: MutableFloatState,
    private val selectedCharacterIndex: MutableIntState,
    private val cameraEnabled: MutableState<*>,
    private val frontCamera: MutableState<*>,
    private val faceTracking: MutableState<*>,
    private val dialogState: MutableState<*>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Passes the captured values first, in constructor order, then the scope, composer and Int
     * unchanged. The order must match sceneBoxContent's parameter list: many neighbouring fields
     * share the MutableState<*> or MutableFloatState type, so a swap would still compile but would
     * cross the states.
     */
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) =
        sceneBoxContent(
            backgroundState, playbackState, characters, scriptState, context, audioUriState, recordingState, statusState, liveCharX, liveCharY, liveScale, liveTilt, selectedCharacterIndex, cameraEnabled, frontCamera, faceTracking, dialogState, p1, p2, p3
        )
}
