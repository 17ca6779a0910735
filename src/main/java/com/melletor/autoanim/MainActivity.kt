/*
 * Keeps an online flag in Compose state, starts the Mobile Ads SDK, keeps at most one interstitial
 * preloaded and hosts the dark-themed app UI. onCreate seeds the flag from a one-off check, then
 * registers a network callback that flips it and re-runs ads setup whenever a network appears;
 * onDestroy unregisters that callback. loadInterstitialAd stores a loaded ad that
 * showInterstitialAfterExport consumes once, then clears and reloads it. The caller's onClosed
 * runs on every path, so the export flow always continues.
 */
package com.melletor.autoanim

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.io.File
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The internet-capable networks that are up, so that losing one leaves the flag set while another remains.
     */
    private val onlineNetworks = mutableSetOf<android.net.Network>()
    /**
     * Reading this inside setContent makes the UI recompose whenever the callbacks change it.
     */
    var isOnlineState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Null until a load succeeds, and reset after each show or show failure, so each ad is shown
     * at most once.
     */
    private var interstitialAd: InterstitialAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager

        // Seeds the flag before any callback fires, so the first composition and the ads check
        // below see the current state.
        isOnlineState.value = isNetworkAvailable(this)

        connectivityManager?.let { manager ->
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // Connectivity callbacks do not arrive on the main thread, so each state write is
            // posted with runOnUiThread.
            connectivityCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    runOnUiThread {
                        onlineNetworks += network
                        isOnlineState.value = true
                        // Every regained network initializes the SDK again and loads a fresh
                        // interstitial once initialization completes.
                        MobileAds.initialize(this@MainActivity){
                            loadInterstitialAd()
                        }
                    }
                }
                override fun onLost(network: android.net.Network) {
                    runOnUiThread { onlineNetworks -= network; isOnlineState.value = onlineNetworks.isNotEmpty() }
                }
            }

            manager.registerNetworkCallback(request, connectivityCallback!!)
        }

        // Covers the case of starting already online, alongside the callback path.
        if (isOnlineState.value) {
            MobileAds.initialize(this){
                loadInterstitialAd()
            }
        }

        setContent {
            MaterialTheme(
                colorScheme = androidx.compose.material3.darkColorScheme(
                    primary = StudioAccent,
                    secondary = StudioCyan,
                    background = StudioDark,
                    onBackground = StudioText,
                    surface = StudioCard,
                    onSurface = StudioText
                )
            ) {
                AutoAnimApp(isOnlineState.value)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Null when no ConnectivityManager existed, in which case nothing was registered.
        connectivityCallback?.let { callback ->
            val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
            manager?.unregisterNetworkCallback(callback)
        }
    }
    private fun loadInterstitialAd() {
        // Offline requests are skipped; the onAvailable callback retries later.
        if (!isNetworkAvailable(this)) return

        val request = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            request,
            object : InterstitialAdLoadCallback() {

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                // Leaving this null makes showInterstitialAfterExport go straight to onClosed.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            }
        )
    }
    /**
     * onClosed runs once on every path: immediately when there is no ad or no network, otherwise
     * after dismissal or a failed show.
     */
    fun showInterstitialAfterExport(onClosed: () -> Unit) {
        val ad = interstitialAd

        if (ad == null || !isNetworkAvailable(this)) {
            onClosed()
            return
        }

        // Set before show so both dismissal and show failure are caught.
        ad.fullScreenContentCallback =
            object : FullScreenContentCallback() {

                // Drops the used ad and starts loading the next one before resuming the caller, so
                // a later export can show another.
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd()
                    onClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    loadInterstitialAd()
                    onClosed()
                }
            }

        ad.show(this)
    }
}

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

internal fun readRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Uses longValue on a MutableLongState, which holds a primitive Long without boxing.
 */
internal fun readStartTime(state: MutableLongState): Long = state.longValue

private fun readOutputPath(state: MutableState<String?>): String? = state.value

private fun readVideoUri(state: MutableState<Uri?>): Uri? = state.value

private fun readStatusText(state: MutableState<String>): String = state.value

private fun writeStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCapturing(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCapturing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * readRecorder and readPlayer are internal rather than private, so other files in this module can
 * call them.
 */
internal fun readRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value

internal fun readPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value

private fun writeRecorder(state: MutableState<MediaRecorder?>, value: MediaRecorder?) {
    state.value = value
}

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

internal fun readBackgroundColor(state: MutableState<Color>): Color = state.value

internal fun writeBackgroundColor(state: MutableState<Color>, color: Color) {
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
internal fun exportAnimation(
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
internal fun stopRecording(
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

/*
 * Defines the module's shared color palette and the fixed list of aspect ratio choices, and draws
 * the main screen's top bar from MutableState holders that the caller owns. Because faceTracked,
 * liveCamOn, isExporting and the menu flags are read during composition, the bar recomposes
 * whenever the caller changes them. The export button hands off to exportVideo with the export
 * launcher. The main menu content is delegated to DropdownMenuContent, which receives the same
 * selectedAspect and menu flags that the aspect menu here uses.
 */
/**
 * Runs the top bar as ActionsContent's body, with the Composer that class hands in; the nine values
 * arrive in AutoAnimTopBar's parameter order.
 */
@Suppress("UNCHECKED_CAST")
internal fun actionsContent(
    faceTracked: MutableState<*>,
    liveCamOn: MutableState<*>,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isExporting: MutableState<*>,
    showMenu: MutableState<*>,
    menuLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedAspect: MutableState<*>,
    showAspectMenu: MutableState<*>,
    composer: Composer,
    changed: Int
) {
    val content: @Composable () -> Unit = {
        AutoAnimTopBar(
            faceTracked as MutableState<Boolean>, liveCamOn as MutableState<Boolean>, context, exportLauncher,
            isExporting as MutableState<Boolean>, showMenu as MutableState<Boolean>, menuLauncher,
            selectedAspect as MutableState<AspectOption>, showAspectMenu as MutableState<Boolean>
        )
    }
    (content as ComposableLambda).invoke(composer, changed)
}

// Top app bar of the main screen: logo and title, tracking status,
// the export button, the main menu and the aspect ratio menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AutoAnimTopBar(
    faceTracked: MutableState<Boolean>,
    liveCamOn: MutableState<Boolean>,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isExporting: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    menuLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedAspect: MutableState<AspectOption>,
    showAspectMenu: MutableState<Boolean>
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo tile is a 36dp rounded square filled with an accent-to-cyan gradient,
                // with a single letter centered on it.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.linearGradient(listOf(StudioAccent, StudioCyan))),
                    contentAlignment = Alignment.Center
                ) {
                    Text("A", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("AutoAnim", color = StudioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        Text("CAMERA MOCAP", color = StudioCyan, fontSize = 9.sp, fontWeight = FontWeight.Black)
                    }
                    // The when branches are checked in order, so a tracked face wins even when
                    // liveCamOn is false. The text turns green only in that first case and stays
                    // muted both while searching and when the camera is off.
                    Text(
                        when {
                            faceTracked.value -> "\u25cf Face Tracked"
                            liveCamOn.value -> "\u25cb Looking for face..."
                            else -> "Live Cam OFF"
                        },
                        color = if (faceTracked.value) StudioGreen else StudioMuted,
                        fontSize = 10.sp
                    )
                }
            }
        },
        actions = {
            Button(
                onClick = { exportVideo(context, exportLauncher, isExporting) },
                modifier = Modifier.padding(end = 6.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StudioAccent)
            ) {
                // This bar only reads isExporting and never sets it, so the spinner replaces the
                // icon and label until the flag is set back to false elsewhere.
                if (isExporting.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(Icons.Default.FileDownload, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Export MP4", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box {
                // Both dropdowns sit in this Box, so each one anchors its popup to this
                // more-options button.
                IconButton(onClick = { showMenu.value = true }, content = `ComposableSingletons$MainActivityKt`.menuIcon)
                // Tapping outside the menu closes it by clearing showMenu; DropdownMenuContent is also
                // given showMenu and showAspectMenu, so its items can change either flag.
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false },
                    modifier = Modifier.background(StudioCard)
                ) {
                    DropdownMenuContent(menuLauncher, showMenu, showAspectMenu, selectedAspect)
                }
                // Nothing in this function sets showAspectMenu to true, so this menu opens only
                // when that flag is changed elsewhere, such as by code that receives it through
                // DropdownMenuContent.
                DropdownMenu(
                    expanded = showAspectMenu.value,
                    onDismissRequest = { showAspectMenu.value = false },
                    modifier = Modifier.background(StudioCard)
                ) {
                    // The check mark matches by label rather than by object identity, so any
                    // AspectOption whose label equals a list entry shows as selected. Picking an
                    // option stores it in selectedAspect and closes this menu.
                    aspectOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label, color = StudioText) },
                            onClick = {
                                selectedAspect.value = option
                                showAspectMenu.value = false
                            },
                            leadingIcon = if (selectedAspect.value.label == option.label) {
                                `ComposableSingletons$MainActivityKt`.selectedCheck
                            } else null
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = StudioDark)
    )
}

/*
 * Draws an aspect-locked stage with a background, a hint banner, every scene character and an
 * optional camera picture-in-picture. All state comes in as hoisted holders. The stage reads them,
 * and the only write it makes itself is the active index on a click. Frames from the
 * picture-in-picture go through FaceUpdateCallback, which turns mocap lock on and eases the face
 * position, scale and rotation into the live states; the stage reads those values for the first
 * character while mocap lock is on.
 */
private fun aspectOf(state: MutableState<AspectOption>): AspectOption = state.value

private fun backdropColorOf(state: MutableState<Color>): Color = state.value

/**
 * Runs the stage as SceneBoxContent's body: that class hands in the Composer, so the stage is
 * invoked through its composable lambda. The values arrive in the stage's parameter order.
 */
@Suppress("UNCHECKED_CAST")
internal fun sceneBoxContent(aspectState: MutableState<*>, backdropState: MutableState<*>, characters: SnapshotStateList<*>, backgroundUriState: MutableState<*>, context: Context, isNudgingState: MutableState<*>, mocapLockState: MutableState<*>, hintState: MutableState<*>, faceXState: MutableFloatState, faceYState: MutableFloatState, faceScaleState: MutableFloatState, faceRotationState: MutableFloatState, activeIndexState: MutableIntState, voiceLoudState: MutableState<*>, playingState: MutableState<*>, showPipState: MutableState<*>, frontCameraState: MutableState<*>, scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
    val content: @Composable BoxWithConstraintsScope.() -> Unit = {
        StudioStage(aspectState as MutableState<AspectOption>, backdropState as MutableState<Color>, characters as SnapshotStateList<SceneCharacter>, backgroundUriState as MutableState<Uri?>, context, isNudgingState as MutableState<Boolean>, mocapLockState as MutableState<Boolean>, hintState as MutableState<String>, faceXState, faceYState, faceScaleState, faceRotationState, activeIndexState, voiceLoudState as MutableState<Boolean>, playingState as MutableState<Boolean>, showPipState as MutableState<Boolean>, frontCameraState as MutableState<Boolean>)
    }
    (content as ComposableLambda).invoke(scope, composer, changed)
}
/**
 * Sizes the stage from the scope's maxWidth and maxHeight. Because every value is read from a
 * state holder during composition, changing any holder recomposes the part of the stage that uses
 * it.
 */
@Composable
private fun BoxWithConstraintsScope.StudioStage(aspectState: MutableState<AspectOption>, backdropState: MutableState<Color>, characters: SnapshotStateList<SceneCharacter>, backgroundUriState: MutableState<Uri?>, context: Context, isNudgingState: MutableState<Boolean>, mocapLockState: MutableState<Boolean>, hintState: MutableState<String>, faceXState: MutableFloatState, faceYState: MutableFloatState, faceScaleState: MutableFloatState, faceRotationState: MutableFloatState, activeIndexState: MutableIntState, voiceLoudState: MutableState<Boolean>, playingState: MutableState<Boolean>, showPipState: MutableState<Boolean>, frontCameraState: MutableState<Boolean>) {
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
                    CharacterDragHandler(index, character, stageW, stageH, activeIndexState, faceXState, faceYState).invoke(this)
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
                // argument is true while the voice is loud or audio plays.
                ProHumanCharacter(
                    character.preset,
                    Modifier.size((64 * charScale).dp, (88 * charScale).dp),
                    voiceLoudState.value || playingState.value,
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
                // The camera preview is rebuilt whenever its camera side changes
                key(frontCameraState.value) {
                    // The callback is remembered inside the key block, so it is recreated whenever
                    // the camera side flips. It captures state holders rather than their
                    // values, so each frame sees the current lock and list.
                    LiveFaceTrackingCameraPip(
                        Modifier.fillMaxSize(),
                        frontCameraState.value,
                        remember { FaceUpdateCallback(characters, mocapLockState, faceXState, faceYState, faceScaleState, faceRotationState) },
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

/*
 * Draws a cartoon person on a Compose Canvas, with every position and stroke width taken as a
 * fraction of the canvas size and the colours taken from a CharacterPreset. The remaining
 * functions each write one value into a Compose state holder, or read the callback a State
 * currently holds.
 */
@Composable
internal fun ProHumanCharacter(preset: CharacterPreset, modifier: Modifier = Modifier, smiling: Boolean = false) {
    // Legs, shoes, arms and neck are drawn first so the shirt and head cover their ends.
    Canvas(modifier = modifier) {
        // All coordinates scale with the canvas; for a 100×200 canvas, cx = 50, headR = 42 and
        // headTop = 16.
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        // headR is used as the head oval's full width, not as a radius; with w = 100 the head
        // spans x 29 to 71.
        val headR = w * 0.42f
        val headTop = h * 0.08f

        // Legs run from hip height 0.68h to ankle height 0.92h and splay outward by 0.03w, drawn
        // as thick round-capped strokes.
        drawLine(preset.pants, Offset(cx - w * 0.11f, h * 0.68f), Offset(cx - w * 0.14f, h * 0.92f), w * 0.13f, cap = StrokeCap.Round)
        drawLine(preset.pants, Offset(cx + w * 0.11f, h * 0.68f), Offset(cx + w * 0.14f, h * 0.92f), w * 0.13f, cap = StrokeCap.Round)
        // Both shoes extend toward larger x (left from cx−0.14w to cx−0.02w, right from cx+0.14w
        // to cx+0.25w), so the feet point the same way.
        drawLine(Color(0xFF1E222D), Offset(cx - w * 0.14f, h * 0.93f), Offset(cx - w * 0.02f, h * 0.94f), w * 0.11f, cap = StrokeCap.Round)
        drawLine(Color(0xFF1E222D), Offset(cx + w * 0.14f, h * 0.93f), Offset(cx + w * 0.25f, h * 0.94f), w * 0.11f, cap = StrokeCap.Round)

        drawLine(preset.skin, Offset(cx - w * 0.18f, h * 0.38f), Offset(cx - w * 0.29f, h * 0.60f), w * 0.10f, cap = StrokeCap.Round)
        drawLine(preset.skin, Offset(cx + w * 0.18f, h * 0.38f), Offset(cx + w * 0.29f, h * 0.60f), w * 0.10f, cap = StrokeCap.Round)

        // The neck oval reaches down to 0.40h, so the shirt, whose top is at 0.33h, hides its
        // lower part.
        drawOval(preset.skin, topLeft = Offset(cx - w * 0.07f, h * 0.26f), size = Size(w * 0.14f, h * 0.14f))

        drawOval(preset.shirt, topLeft = Offset(cx - w * 0.24f, h * 0.33f), size = Size(w * 0.48f, h * 0.37f))
        // The head's height comes from h while its width comes from w, so its shape follows the
        // canvas aspect ratio.
        drawOval(preset.skin, topLeft = Offset(cx - headR * 0.5f, headTop), size = Size(headR, h * 0.32f))
        // The hair is 4% wider than the head and raised 0.02h, so it covers the crown and the
        // sides of the head's top.
        drawOval(preset.hair, topLeft = Offset(cx - headR * 0.52f, headTop - h * 0.02f), size = Size(headR * 1.04f, h * 0.14f))
        // The eyes mirror each other around cx, spanning −0.26 to −0.15 and +0.15 to +0.26 of
        // headR.
        drawOval(Color(0xFF1C1816), topLeft = Offset(cx - headR * 0.26f, headTop + h * 0.14f), size = Size(headR * 0.11f, h * 0.04f))
        drawOval(Color(0xFF1C1816), topLeft = Offset(cx + headR * 0.15f, headTop + h * 0.14f), size = Size(headR * 0.11f, h * 0.04f))

        // Both mouth shapes sit at about 0.22–0.27h below the head top; smiling swaps the flat
        // line for a filled oval.
        if (smiling) {
            drawOval(Color(0xFF7A1C2E), topLeft = Offset(cx - headR * 0.15f, headTop + h * 0.22f), size = Size(headR * 0.30f, h * 0.05f))
        } else {
            drawLine(Color(0xFF8C3E43), Offset(cx - headR * 0.12f, headTop + h * 0.245f), Offset(cx + headR * 0.12f, headTop + h * 0.245f), w * 0.03f, cap = StrokeCap.Round)
        }
    }
}

/**
 * This returns the callback held at call time; a later change to the state is not seen by the
 * returned function.
 */
fun liveFaceTrackingCameraPipOnUpdate(state: State<(Float, Float, Float, Float) -> Unit>): (Float, Float, Float, Float) -> Unit {
    return state.value
}

/**
 * Each setter replaces the state's value, so composables that read that state recompose.
 */
internal fun writeCaption(state: MutableState<String>, s: String) { state.value = s }

internal fun writeTime(state: MutableLongState, l: Long) { state.longValue = l }

internal fun writeName(state: MutableState<String>, s: String) { state.value = s }

/**
 * A null uri is stored as well, which clears the held value.
 */
internal fun writeAudioUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

private fun autoAnimAppLambda24(state: MutableState<String?>, s: String) { state.value = s }

private fun autoAnimAppLambda30(stateOf: MutableState<MediaRecorder?>, mediaRecorder: MediaRecorder) { stateOf.value = mediaRecorder }

internal fun writePlayer(stateOf: MutableState<MediaPlayer?>, mediaPlayer: MediaPlayer) { stateOf.value = mediaPlayer }

fun autoAnimAppLambda39(state: MutableFloatState, f: Float) { state.floatValue = f }

fun autoAnimAppLambda42(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun autoAnimAppLambda45(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun autoAnimAppLambda48(state: MutableFloatState, f: Float) { state.floatValue = f }

fun autoAnimAppLambda51(state: MutableIntState, i: Int) { state.intValue = i }

internal fun writePictureUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

private fun autoAnimAppLambda72(state: MutableState<String>, aspectRatio: String) { state.value = aspectRatio }

private fun autoAnimAppLambda75(canvasPreset: MutableState<AspectOption>, aspectOption: AspectOption) { canvasPreset.value = aspectOption }

private fun autoAnimAppLambda78(frameDuration: MutableIntState, i: Int) { frameDuration.intValue = i }
