/*
 * Turns the main screen's Compose state into MP4 export and recording-stop actions, using small
 * read and write helpers over the state holders. exportAnimation copies the scene characters into
 * ExportCharacter values, gathers the current aspect, background, camera, caption, name and
 * capture sources, and hands everything to Mp4Exporter.export. The exporter's callback is posted
 * to the main looper, where finishExport clears the exporting flag, sets the status text, shows a
 * toast and reports the destination Uri on success. stopRecording shuts down the MediaRecorder,
 * clears the recording and capturing flags, and opens the save launcher only when both audio and
 * motion frames were captured.
 */
package com.melletor.autoanim

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.File

// Accessors for the Compose state holders of the main screen.
private fun readName(state: MutableState<String>): String = state.value

private fun readFirstToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExporting(state: MutableState<Boolean>): Boolean = state.value

private fun writeExporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Uses longValue on a MutableLongState, which holds a primitive Long without boxing.
 */
private fun readStartTime(state: MutableLongState): Long = state.longValue

private fun readOutputPath(state: MutableState<String?>): String? = state.value

private fun readVideoUri(state: MutableState<Uri?>): Uri? = state.value

private fun readStatusText(state: MutableState<String>): String = state.value

private fun readCapturing(state: MutableState<Boolean>): Boolean = state.value

private fun writeCapturing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * readRecorder and readPlayer are internal rather than private, so other files in this module can
 * call them.
 */
internal fun readRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value

internal fun readPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value

private fun readSecondToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFirstSlider(state: MutableFloatState): Float = state.floatValue

private fun readSecondSlider(state: MutableFloatState): Float = state.floatValue

private fun readThirdSlider(state: MutableFloatState): Float = state.floatValue

private fun readFourthSlider(state: MutableFloatState): Float = state.floatValue

private fun readFirstIndex(state: MutableIntState): Int = state.intValue

private fun readThirdToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFourthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFourthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFifthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFifthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSixthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeSixthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCameraUri(state: MutableState<Uri?>): Uri? = state.value

private fun readBackgroundColor(state: MutableState<Color>): Color = state.value

private fun writeBackgroundColor(state: MutableState<Color>, color: Color) {
    state.value = color
}

private fun readCaption(state: MutableState<String>): String = state.value

private fun readAspectOption(state: MutableState<AspectOption>): AspectOption = state.value

private fun readSecondIndex(state: MutableIntState): Int = state.intValue

private fun readSeventhToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeSeventhToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Does nothing when uri is null, so the exporting flag and status text stay unchanged. Otherwise
 * it marks the export as running and sends a snapshot of the current state to the exporter.
 */
private fun exportAnimation(
    characters: SnapshotStateList<SceneCharacter>,
    context: Context,
    extras: SnapshotStateList<Any>,
    exporting: MutableState<Boolean>,
    status: MutableState<String>,
    aspect: MutableState<AspectOption>,
    background: MutableState<Color>,
    cameraUri: MutableState<Uri?>,
    caption: MutableState<String>,
    name: MutableState<String>,
    videoUri: MutableState<Uri?>,
    outputPath: MutableState<String?>,
    onFinished: (Uri) -> Unit,
    uri: Uri?
) {
    if (uri != null) {
        // The flag is set before the exporter starts and stays true until finishExport clears it
        // on the main thread.
        writeExporting(exporting, true)
        writeStatus(status, "Rendering tracked animation + audio to MP4...")

        // Map scene characters to exportable data classes
        val exportChars = characters.map { char ->
            ExportCharacter(
                id = char.preset.id,
                name = char.preset.name,
                x = char.x,
                y = char.y,
                scale = char.scale,
                skinColorArgb = char.preset.skin.toArgb(),
                hairColorArgb = char.preset.hair.toArgb(),
                shirtColorArgb = char.preset.shirt.toArgb(),
                pantsColorArgb = char.preset.pants.toArgb()
            )
        }

        // The recorded file path is passed only when no captured video Uri exists. For example, if
        // videoUri holds a Uri, captureVideoPath is null and the exporter gets only that Uri.
        val activeRecordingPath = if (readVideoUri(videoUri) == null) readOutputPath(outputPath) else null

        Mp4Exporter.export(
            context = context,
            outputUri = uri,
            aspectRatio = readAspectOption(aspect).ratio,
            backgroundColorArgb = readBackgroundColor(background).toArgb(),
            cameraUri = readCameraUri(cameraUri),
            characters = exportChars,
            caption = readCaption(caption),
            characterName = readName(name),
            captureVideoUri = readVideoUri(videoUri),
            captureVideoPath = activeRecordingPath,
            customFrames = if (extras.isNotEmpty()) extras.toList() else null
        ) { result ->
            Handler(Looper.getMainLooper()).post {
                finishExport(result, context, onFinished, uri, exporting, status)
            }
        }
    }
}

/**
 * Runs once per export with the exporter's Result. It clears the exporting flag first, then takes
 * either the success path or the failure path.
 */
private fun finishExport(
    result: Result<Unit>,
    context: Context,
    onFinished: (Uri) -> Unit,
    uri: Uri,
    exporting: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The flag is cleared before branching, so both success and failure end the export state.
    writeExporting(exporting, false)
    if (result.isSuccess) {
        writeStatus(status, "Video Export Complete!")
        Toast.makeText(context, "MP4 Created with Voice & Camera Motion!", Toast.LENGTH_SHORT).show()
        onFinished(uri)
    } else {
        // Uses "Encoding error" when the failure has no exception or no localized message.
        val error = result.exceptionOrNull()?.localizedMessage ?: "Encoding error"
        writeStatus(status, "Export failed: $error")
        // The toast reads back the status just written, so it shows the same "Export failed: ..."
        // text.
        Toast.makeText(context, readStatusText(status), Toast.LENGTH_LONG).show()
    }
}

/**
 * Tears down the recorder and decides whether the capture is worth saving.
 */
private fun stopRecording(
    frames: SnapshotStateList<Any>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    recorderState: MutableState<MediaRecorder?>,
    recordingState: MutableState<Boolean>,
    capturingState: MutableState<Boolean>,
    outputPathState: MutableState<String?>,
    statusState: MutableState<String>
) {
    // Stop and release are wrapped separately, so an exception from stop cannot skip release or
    // the state resets below.
    runCatching { readRecorder(recorderState)?.stop() }
    runCatching { readRecorder(recorderState)?.release() }
    // The state is left holding null, so later readRecorder calls see no recorder.
    writeRecorder(recorderState, null)
    writeRecording(recordingState, false)
    writeCapturing(capturingState, false)

    val finalPath = readOutputPath(outputPathState)
    val audioFile = if (finalPath != null) File(finalPath) else null
    // Audio counts only if the file exists and is larger than 512 bytes. For example, a 300-byte
    // file gives false and a 600-byte file gives true. A null path also gives false.
    val hasAudio = audioFile != null && audioFile.exists() && audioFile.length() > 512L
    
    // Both audio and at least one frame are required. If either is missing, the save launcher is
    // never opened and the user is asked to try again.
    if (hasAudio && frames.isNotEmpty()) {
        writeStatus(statusState, "Captured ${frames.size} motion frames with voice! Choose save location.")
        // Passes the suggested file name to the launcher, whose result is a nullable Uri.
        saveLauncher.launch("AutoAnim_LiveCapture.mp4")
    } else {
        writeStatus(statusState, "Recording too short. Please try again.")
    }
}
