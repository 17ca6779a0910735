/*
 * Character placement and scale with its four colors as plain Int values.
 */
package com.melletor.autoanim

data class ExportCharacter(
    val id: Int,
    val name: String,
    val x: Float,
    val y: Float,
    val scale: Float,
    val skin: Int,
    val hair: Int,
    val shirt: Int,
    val pants: Int
)
