/*
 * Character position, scale, Z rotation and mouth state at one time.
 */
package com.melletor.autoanim

data class CharacterPoseSample(
    val timeUs: Long,
    val x: Float,
    val y: Float,
    val scale: Float,
    val rotationZ: Float,
    val mouthOpen: Boolean
)
