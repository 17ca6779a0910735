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
    val skinColorArgb: Int,
    val hairColorArgb: Int,
    val shirtColorArgb: Int,
    val pantsColorArgb: Int
)
