/*
 * Builds the recording card of the studio screen (a title, a running timer, a record or stop
 * button and a status line) and holds a helper that eases a tracked head pose onto the first scene
 * character. All state lives in Compose state holders passed in by the caller and read or written
 * through property delegates. Reads during composition subscribe the card to changes, so writes
 * made elsewhere redraw it. The button passes the same holders on to toggleRecording, which can
 * therefore change what the card shows.
 */
package com.melletor.autoanim

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

internal val StudioAccent = Color(0xFF7A52FC)

internal val StudioText = Color(0xFFF1F5F9)

internal val StudioMuted = Color(0xFF8E9BAE)

private val StudioRed = Color(0xFFFF2A55)

/**
 * Writing through the delegate stores the value in the snapshot state, so any composable that
 * reads the index recomposes.
 */
private fun setSelectedIndex(value: Int, selectedIndexState: MutableIntState) {
    var selectedIndex by selectedIndexState
    selectedIndex = value
}

// Eases the tracked pose toward the new reading and applies it to the first character.
private fun animateCharacter(
    characters: SnapshotStateList<SceneCharacter>,
    trackingState: MutableState<Boolean>,
    xState: MutableFloatState,
    yState: MutableFloatState,
    scaleState: MutableFloatState,
    tiltState: MutableFloatState,
    x: Float,
    y: Float,
    scale: Float,
    tilt: Float
) {
    var isTracking by trackingState
    var xValue by xState
    var yValue by yState
    var scaleValue by scaleState
    var tiltValue by tiltState

    // Set to true on every call; nothing in this method sets it back to false.
    isTracking = true
    // Each call closes 35% of the remaining gap, for example a value of 0 with a target of 10
    // becomes 3.5 and then 5.775 on the next call. Scale uses 25%, so it settles more slowly.
    xValue += (x - xValue) * 0.35f
    yValue += (y - yValue) * 0.35f
    scaleValue += (scale - scaleValue) * 0.25f
    // Tilt is smoothed only into its state holder; just x, y and scale are copied onto the
    // character below.
    tiltValue += (tilt - tiltValue) * 0.35f

    // The guard keeps characters[0] from throwing when the scene has no characters; the smoothed
    // values are still kept in state either way.
    if (characters.isNotEmpty()) {
        characters[0].x = xValue
        characters[0].y = yValue
        characters[0].scale = scaleValue
    }
}

@Composable
private fun ColumnScope.RecordCard(
    onRecord: () -> Unit,
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isRecordingState: MutableState<Boolean>,
    elapsedMillisState: MutableLongState,
    characters: SnapshotStateList<SceneCharacter>,
    recorderState: MutableState<*>,
    speechState: MutableState<*>,
    videoState: MutableState<*>,
    statusTextState: MutableState<String>
) {
    // These delegated reads tie the card's recomposition to the caller's state holders.
    val isRecording by isRecordingState
    val elapsedMillis by elapsedMillisState
    val statusText by statusTextState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    text = "LIVE PERFORMANCE RECORDING",
                    color = StudioText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Characters copy your head motion, angle & voice in real-time",
                    color = StudioMuted,
                    fontSize = 10.sp
                )
            }

            if (isRecording) {
                // For 125000 ms, sec is 125 % 60 = 5 and min is 2, which shows as "02:05". Minutes
                // never wrap, so 61 minutes shows as "61:…". Locale.US keeps the digits ASCII on
                // every device locale.
                val sec = (elapsedMillis / 1000) % 60
                val min = elapsedMillis / 60000
                val elapsedDisplay = String.format(Locale.US, "%02d:%02d", min, sec)

                Text(
                    text = elapsedDisplay,
                    color = StudioRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // Passes this@Column, the inner Column's scope rather than the outer receiver, together
        // with the raw state holders so that toggleRecording can write to them.
        Button(
            onClick = {
                toggleRecording(
                    onRecord,
                    context,
                    micPermissionLauncher,
                    this@Column,
                    isRecordingState,
                    characters,
                    recorderState,
                    speechState,
                    videoState,
                    statusTextState
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isRecording) StudioRed else StudioAccent
            )
        ) {
            // The white marker is a small rounded square while recording and a circle otherwise,
            // matching the stop and record labels.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(if (isRecording) RoundedCornerShape(2.dp) else CircleShape)
                    .background(Color.White)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (isRecording) {
                    "STOP & RENDER MP4 VIDEO"
                } else {
                    "RECORD ANIMATION WITH VOICE"
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Shows whatever text the caller or toggleRecording last wrote into statusTextState.
        Text(
            text = statusText,
            color = StudioMuted,
            fontSize = 11.sp
        )
    }
}
