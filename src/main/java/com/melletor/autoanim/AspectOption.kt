/*
 * Pairs a display label with a floating-point aspect ratio.
 */
package com.melletor.autoanim

data class AspectOption(
    val label: String,
    val ratio: Float
)
