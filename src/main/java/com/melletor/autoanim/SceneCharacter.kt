/*
 * Pairs a preset with a mutable canvas-fraction position and scale.
 */
package com.melletor.autoanim

internal data class SceneCharacter(
    val preset: CharacterPreset,
    var x: Float,
    var y: Float,
    var scale: Float = 1f,
)
