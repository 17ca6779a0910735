/*
 * Runs inside a pointer input scope. Each drag event selects the character at index and shifts its
 * stored position by the drag distance divided by the canvas size in pixels.
 */
package com.melletor.autoanim

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Moves a scene character by drag, in canvas-relative coordinates, and selects it.
 */
internal class CharacterDragHandler(
    private val index: Int,
    private val character: SceneCharacter,
    private val canvasWidth: Dp,
    private val canvasHeight: Dp,
    private val selectedCharacterIndex: MutableIntState,
    private val liveCharX: MutableFloatState,
    private val liveCharY: MutableFloatState,
) {
    suspend fun invoke(scope: PointerInputScope) {
        with(scope) {
            detectDragGestures { change, drag ->
                change.consume()
                selectedCharacterIndex.intValue = index
                // A 30 px horizontal drag on a 300 px canvas adds 0.1. coerceAtLeast(1) prevents
                // division by zero on a zero-size canvas, and the clamps keep x within 0.05..0.95
                // and y within 0.15..0.95.
                character.x = (character.x + drag.x / canvasWidth.roundToPx().coerceAtLeast(1)).coerceIn(0.05f, 0.95f)
                character.y = (character.y + drag.y / canvasHeight.roundToPx().coerceAtLeast(1)).coerceIn(0.15f, 0.95f)
                // Only the first character is mirrored into the live X and Y states.
                if (index == 0) {
                    liveCharX.floatValue = character.x
                    liveCharY.floatValue = character.y
                }
            }
        }
    }
}
