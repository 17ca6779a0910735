/*
 * Named character look with Compose colors for skin, hair, shirt and pants; gender defaults to
 * "Person".
 */
package com.melletor.autoanim

import androidx.compose.ui.graphics.Color

data class CharacterPreset(
    val id: Int,
    val name: String,
    val skin: Color,
    val hair: Color,
    val shirt: Color,
    val pants: Color,
    val gender: String = "Person"
)
