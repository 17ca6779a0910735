/*
 * Draws an aspect-locked stage with a background, a hint banner, every scene character and an
 * optional camera picture-in-picture. All state comes in as hoisted holders. The stage reads them,
 * and the only write it makes itself is the active index on a click. Frames from the
 * picture-in-picture go through the callback from pipFrameRenderer. That callback stores face
 * position, scale and rotation, and the stage reads those values for the first character while
 * mocap lock is on. When the lock is off, the callback instead copies the face values into the
 * first list entry.
 */
package com.melletor.autoanim

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Studio palette: the internal colours are visible across the module, the private ones only in
 * this file.
 */
internal val StudioCard = Color(0xFF141929)
private val StudioSurface = Color(0xFF1B2238)
internal val StudioCyan = Color(0xFF00E5FF)
internal val StudioText = Color(0xFFF1F5F9)
private val StudioGreen = Color(0xFF10B981)

/**
 * Sizes the stage from the scope's maxWidth and maxHeight. Because every value is read from a
 * state holder during composition, changing any holder recomposes the part of the stage that uses
 * it.
 */
@Composable
private fun BoxWithConstraintsScope.autoAnimAppBoxConstraints(aspectState: MutableState<ScreenAspect>, backdropState: MutableState<Color>, characters: SnapshotStateList<SceneCharacter>, backgroundUriState: MutableState<Uri?>, context: Context, isNudgingState: MutableState<Boolean>, mocapLockState: MutableState<Boolean>, hintState: MutableState<String>, faceXState: MutableFloatState, faceYState: MutableFloatState, faceScaleState: MutableFloatState, faceRotationState: MutableFloatState, activeIndexState: MutableIntState, hideFaceState: MutableState<Boolean>, hideOverlayState: MutableState<Boolean>, showPipState: MutableState<Boolean>, pipVisibleState: MutableState<Boolean>) {
    // Largest stage that fits the available space while keeping the chosen aspect ratio
    val stageW = minOf(maxWidth, maxHeight * aspectOf(aspectState).ratio)
    // Example: maxWidth 400dp, maxHeight 300dp and ratio 16/9 give 300 × 1.778 ≈ 533, so stageW is
    // 400dp and stageH is 225dp; a taller ratio would make height the limit instead.
    val stageH = stageW / aspectOf(aspectState).ratio

    val bgUri = backgroundUriState.value
    // Keyed on the URI, so the image is decoded once per chosen background rather than on every
    // recomposition.
    val bgBitmap: ImageBitmap? = remember(bgUri) {
        bgUri?.let {
            // Any failure to open or decode, or a null stream, leaves the bitmap null, and the
            // stage then falls back to the plain floor band.
            runCatching {
                context.contentResolver.openInputStream(it)?.use { s ->
                    BitmapFactory.decodeStream(s)?.asImageBitmap()
                }
            }.getOrNull()
        }
    }

    Box(
        modifier = Modifier
            .width(stageW)
            .height(stageH)
            .clip(RoundedCornerShape(16.dp))
            .background(backdropColorOf(backdropState)),
    ) {
        if (bgBitmap != null) {
            Image(
                bitmap = bgBitmap,
                contentDescription = "Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without an image, a darker band covering the bottom quarter of the stage sits over
            // the backdrop colour as a floor.
            Box(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(stageH * 0.25f)
                        .background(Color(0xFF131B32)),
                )
            }
        }

        val infTransition = rememberInfiniteTransition(label = "motion")
        // One shared value runs from 0 to 1 and back every 700ms, so all characters bob in step.
        val nudgeAmount by infTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(700, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "anim",
        )

        // The bob lifts characters by up to 12 pixels. It is forced to zero while mocap lock is
        // on, so tracked motion is not mixed with the bob.
        val nudgeOffsetY = if (isNudgingState.value && !mocapLockState.value) nudgeAmount * -12f else 0f

        // The banner appears only for non-blank text and wraps to at most two lines.
        if (hintState.value.isNotBlank()) {
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
                shape = RoundedCornerShape(12.dp),
                color = StudioCard.copy(alpha = 0.88f),
                border = BorderStroke(1.dp, StudioCyan.copy(alpha = 0.5f)),
            ) {
                Text(
                    text = hintState.value,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = StudioText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
        }

        characters.forEachIndexed { index, character ->
            // With mocap lock on, the first character follows the tracked face
            val isLead = index == 0 && mocapLockState.value
            // Only the lead takes rotation from tracking; other characters are always drawn
            // unrotated.
            val charX = if (isLead) faceXState.floatValue else character.x
            val charY = if (isLead) faceYState.floatValue else character.y
            val charScale = if (isLead) faceScaleState.floatValue else character.scale
            val charRot = if (isLead) faceRotationState.floatValue else 0f

            // Clamping keeps characters inside the stage. For example, x = 1.0 on a 400dp stage
            // becomes 0.94 × 400 = 376dp, and y = 0.05 is raised to 0.12 of the height.
            val cx = (charX.coerceIn(0.06f, 0.94f) * stageW)
            val cy = (charY.coerceIn(0.12f, 0.92f) * stageH)
            val isActive = index == activeIndexState.intValue

            // Offset comes first, so the highlight, border and hit area all move with the
            // character. The fixed 34dp and 54dp shift places the box up and left of the computed
            // point.
            val modifier = Modifier
                .offset { IntOffset(cx.roundToPx() - 34.dp.roundToPx(), cy.roundToPx() - 54.dp.roundToPx() + nudgeOffsetY.roundToInt()) }
                .graphicsLayer { rotationZ = charRot }
                .pointerInput(index, stageW, stageH) {
                    faceDragGesture(index, character, stageW, stageH, activeIndexState, faceXState, faceYState)
                }
                .clickable { activeIndexState.intValue = index }
                .clip(RoundedCornerShape(14.dp))
                .background(if (isActive) StudioSurface.copy(alpha = 0.9f) else Color.Transparent)
                .border(BorderStroke(1.5.dp, if (isActive) StudioCyan else Color.Transparent), RoundedCornerShape(14.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp)

            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The figure's base size is scaled, so scale 1.5 gives 96 by 132dp. The third
                // argument is true when either hide flag is set.
                ProHumanCharacter(
                    character.preset,
                    Modifier.size((64 * charScale).dp, (88 * charScale).dp),
                    hideFaceState.value || hideOverlayState.value,
                )
                Text(text = character.preset.name, color = StudioText, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The border and label turn green under mocap lock and cyan otherwise.
        if (showPipState.value) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(86.dp, 114.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(BorderStroke(1.5.dp, if (mocapLockState.value) StudioGreen else StudioCyan), RoundedCornerShape(12.dp))
                    .background(Color.Black),
            ) {
                // The camera preview is rebuilt whenever its visibility flag changes
                key(pipVisibleState.value) {
                    // The callback is remembered inside the key block, so it is recreated whenever
                    // the visibility flag flips. It captures state holders rather than their
                    // values, so each frame sees the current lock and list.
                    LiveFaceTrackingCameraPip(
                        Modifier.fillMaxSize(),
                        pipVisibleState.value,
                        remember { pipFrameRenderer(characters, mocapLockState, faceXState, faceYState, faceScaleState, faceRotationState) },
                    )
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The bottom strip names the mode the stage is in, tied to the same lock flag
                    // as the border colour.
                    Text(
                        text = if (mocapLockState.value) "MOCAP LOCK" else "TRACKING",
                        color = if (mocapLockState.value) StudioGreen else StudioCyan,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Returns the per-frame callback for the picture-in-picture. It always stores all four face
 * values, which drive the lead character while the lock is on.
 */
private fun pipFrameRenderer(characters: SnapshotStateList<SceneCharacter>, mocapLockState: MutableState<Boolean>, faceXState: MutableFloatState, faceYState: MutableFloatState, faceScaleState: MutableFloatState, faceRotationState: MutableFloatState): (Float, Float, Float, Float) -> Unit =
    { x, y, scale, rotation ->
        faceXState.floatValue = x
        faceYState.floatValue = y
        faceScaleState.floatValue = scale
        faceRotationState.floatValue = rotation
        if (!mocapLockState.value && characters.isNotEmpty()) {
            // Replacing the element with a copy, rather than mutating it, is what makes the
            // snapshot list notify the stage to recompose.
            characters[0] = characters[0].copy(
                x = x,
                y = y,
                scale = scale,
            )
        }
    }
