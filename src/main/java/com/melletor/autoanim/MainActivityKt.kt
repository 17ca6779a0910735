/*
 * Provides the app's shared dark color palette, fixed catalogs of aspect ratios and character
 * presets, a connectivity check, and a composable that embeds a camera TextureView. The composable
 * creates one CameraFaceHolder per view, stores it in the view's tag, and passes it to a
 * LiveFaceSurfaceListener with the camera side and a state-wrapped onBox callback.
 */
package com.melletor.autoanim

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CropRotate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay

val StudioDark = Color(0xFF0A0D18)

val StudioCard = Color(0xFF141929)

internal val StudioSurface = Color(0xFF1B2238)

private val StudioBorder = Color(0xFF263252)

val StudioAccent = Color(0xFF7A52FC)

val StudioCyan = Color(0xFF00E5FF)

val StudioText = Color(0xFFF1F5F9)

val StudioMuted = Color(0xFF8E9BAE)

private val StudioRed = Color(0xFFFF2A55)

internal val StudioGreen = Color(0xFF10B981)

private const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"

private const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"

/**
 * Each option pairs a display label with width divided by height, so portrait entries fall below
 * 1; for example, 9:16 gives 0.5625.
 */
internal val aspectOptions = listOf(
    AspectOption("16:9", 16f / 9f),

    AspectOption("9:16", 9f / 16f),

    AspectOption("1:1", 1f),

    AspectOption("4:5", 4f / 5f),

    AspectOption("4:3", 4f / 3f)
)

/**
 * Ten presets carry ids 1 to 10 in list order. The four colors and the trailing label are passed
 * positionally, so each slot's meaning depends on CharacterPreset's parameter order.
 */
private val characterPresets = listOf(
    CharacterPreset(
        1,
        "Alex",
        Color(0xFFE7B98A),
        Color(0xFF38251C),
        Color(0xFF4776C5),
        Color(0xFF26364E),
        "Man"
    ),

    CharacterPreset(
        2,
        "Maya",
        Color(0xFFC98B62),
        Color(0xFF201713),
        Color(0xFFB94E68),
        Color(0xFF37324A),
        "Woman"
    ),

    CharacterPreset(
        3,
        "Ravi",
        Color(0xFFB8754B),
        Color(0xFF211A17),
        Color(0xFF398A72),
        Color(0xFF3D4656),
        "Man"
    ),

    CharacterPreset(
        4,
        "Zara",
        Color(0xFFF0C8A0),
        Color(0xFF8B5738),
        Color(0xFF8C64C9),
        Color(0xFF292D45),
        "Woman"
    ),

    CharacterPreset(
        5,
        "Coach",
        Color(0xFFD4A078),
        Color(0xFF4B3327),
        Color(0xFF4C9A57),
        Color(0xFF283D35),
        "Man"
    ),

    CharacterPreset(
        6,
        "Nina",
        Color(0xFF9D6245),
        Color(0xFF171313),
        Color(0xFFE4A33C),
        Color(0xFF503D67),
        "Woman"
    ),

    CharacterPreset(
        7,
        "Sir Jazz",
        Color(0xFFE6B98E),
        Color(0xFF3C2B25),
        Color(0xFF4169A1),
        Color(0xFF252D42),
        "Funny man"
    ),

    CharacterPreset(
        8,
        "Alien Bloop",
        Color(0xFF8DE0A1),
        Color(0xFF225C4A),
        Color(0xFF805AD5),
        Color(0xFF34315D),
        "Funny alien"
    ),

    CharacterPreset(
        9,
        "Clown Coco",
        Color(0xFFFFD0A6),
        Color(0xFF472B5B),
        Color(0xFFFF5B6E),
        Color(0xFF35A7A0),
        "Funny clown"
    ),

    CharacterPreset(
        10,
        "Robot Buddy",
        Color(0xFFB8C4D6),
        Color(0xFF536579),
        Color(0xFF5E9FE8),
        Color(0xFF46546A),
        "Funny robot"
    )
)

/**
 * Returns true only when an active network exists and advertises the internet capability. A
 * missing ConnectivityManager, no active network, or null capabilities all give false. The
 * capability shows what the network claims, not that it has been validated.
 */
fun isNetworkAvailable(context: android.content.Context): Boolean {
    val connectivityManager = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val network = connectivityManager?.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

@Composable
internal fun LiveFaceTrackingCameraPip(
    modifier: Modifier = Modifier,
    frontCamera: Boolean = true,
    onBox: (Float, Float, Float, Float) -> Unit
) {
    // The listener is built once in the factory. Wrapping onBox in updated state lets it call the
    // newest lambda from later recompositions instead of the first one it captured.
    val latestOnBox = rememberUpdatedState(onBox)

    // There is no update block, so frontCamera is read only when the view is first created.
    // Changing it later does not reach the existing listener.
    AndroidView(
        factory = { context ->
            TextureView(context).apply {
                val holder = CameraFaceHolder()
                // Keeping the holder in the view's tag ties its lifetime to this TextureView.
                tag = holder
                surfaceTextureListener = LiveFaceSurfaceListener(holder, frontCamera, latestOnBox)
            }
        },
        modifier = modifier
    )
}

/*
 * Connects a dropdown menu's items and an export action to shared Compose state and
 * activity-result launchers. The aspect item collapses the menu and shows an aspect picker, and
 * choosing an option stores it and hides that picker. The picture item collapses the menu before
 * launching an image picker. The caller owns the MutableState holders, and these helpers share
 * them, so each change drives recomposition.
 */
private fun setDropdownExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setSelectedAspect(state: MutableState<AspectOption>, value: AspectOption) { state.value = value }

private fun isRendering(state: MutableState<Boolean>): Boolean = state.value

private fun selectedAspect(state: MutableState<AspectOption>): AspectOption = state.value

private fun pickImageFromGallery(
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    dropdownExpanded: MutableState<Boolean>
) {
    setDropdownExpanded(dropdownExpanded, false)
    // The launcher's String input is a MIME pattern that accepts any image type, and its result
    // Uri is nullable.
    imagePicker.launch("image/*")
}

private fun selectAspect(
    option: AspectOption,
    selectedAspect: MutableState<AspectOption>,
    aspectPickerVisible: MutableState<Boolean>
) {
    setSelectedAspect(selectedAspect, option)
    setPickerVisible(aspectPickerVisible, false)
}

internal fun exportVideo(
    context: Context,
    videoSaver: ManagedActivityResultLauncher<String, android.net.Uri?>,
    renderBusyState: MutableState<Boolean>
) {
    // While a render is running, only tell the user instead of starting another export.
    if (isRendering(renderBusyState)) {
        Toast.makeText(context, "Rendering video in background...", Toast.LENGTH_SHORT).show()
        return
    }
    // The argument is the suggested file name for the saved video.
    videoSaver.launch("AutoAnim_Production.mp4")
}

@Composable
internal fun ColumnScope.DropdownMenuContent(
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    dropdownExpanded: MutableState<Boolean>,
    aspectPickerVisible: MutableState<Boolean>,
    selectedAspect: MutableState<AspectOption>
) {
    DropdownMenuItem(
        text = { Text(text = "Aspect Ratio (${selectedAspect(selectedAspect).label})", color = StudioText) },
        onClick = {
            setDropdownExpanded(dropdownExpanded, false)
            setPickerVisible(aspectPickerVisible, true)
        },
        leadingIcon = { Icon(Icons.Default.CropRotate, null) }
    )
    DropdownMenuItem(
        text = { Text("Add Picture (1-12)", color = StudioText) },
        onClick = { pickImageFromGallery(imagePicker, dropdownExpanded) },
        leadingIcon = { Icon(Icons.Default.AddPhotoAlternate, null) }
    )
}

/*
 * Builds the recording card of the studio screen (a title, a running timer, a record or stop
 * button and a status line) and holds a helper that eases a tracked head pose onto the first scene
 * character. All state lives in Compose state holders passed in by the caller and read or written
 * through property delegates. Reads during composition subscribe the card to changes, so writes
 * made elsewhere redraw it. The button passes the same holders on to onRecordClick, which can
 * therefore change what the card shows.
 */
/**
 * Writing through the delegate stores the value in the snapshot state, so any composable that
 * reads the index recomposes.
 */
private fun setSelectedIndex(value: Int, selectedIndexState: MutableIntState) {
    var selectedIndex by selectedIndexState
    selectedIndex = value
}

// Eases the tracked pose toward the new reading and applies it to the first character.
internal fun animateCharacter(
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
    micPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    isRecordingState: MutableState<Boolean>,
    elapsedMillisState: MutableLongState,
    frames: SnapshotStateList<Any>,
    videoUriState: MutableState<Uri?>,
    recorderState: MutableState<MediaRecorder?>,
    audioPathState: MutableState<String?>,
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

        // Passes the raw state holders so that onRecordClick can write to them.
        Button(
            onClick = {
                onRecordClick(
                    onRecord,
                    context,
                    micPermissionLauncher,
                    isRecordingState,
                    frames,
                    videoUriState,
                    recorderState,
                    audioPathState,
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

        // Shows whatever text the caller or onRecordClick last wrote into statusTextState.
        Text(
            text = statusText,
            color = StudioMuted,
            fontSize = 11.sp
        )
    }
}

/*
 * Holds the top-level helpers for the studio screen. These are click handlers that only read
 * permissions and write the Compose state objects the caller passes in, plus two small
 * composables. The record handler toggles recording. While recording, it hands control to the
 * caller's stop callback. Otherwise it needs both camera and microphone permission, then clears
 * the previous take and starts a MediaRecorder that writes an AAC voice track to the cache
 * directory. The preset handler swaps the first scene character for a new one and keeps its
 * position and scale.
 */
/**
 * Runs the record card as ControlColumnContent's body, with the Composer that class hands in; the
 * ten values arrive in RecordCard's parameter order.
 */
@Suppress("UNCHECKED_CAST")
internal fun controlColumnContent(
    onRecord: () -> Unit,
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    isRecordingState: MutableState<*>,
    elapsedMillisState: MutableLongState,
    frames: SnapshotStateList<*>,
    videoUriState: MutableState<*>,
    recorderState: MutableState<*>,
    audioPathState: MutableState<*>,
    statusTextState: MutableState<*>,
    scope: ColumnScope,
    composer: Composer,
    changed: Int
) {
    val content: @Composable ColumnScope.() -> Unit = {
        RecordCard(
            onRecord, context, micPermissionLauncher, isRecordingState as MutableState<Boolean>, elapsedMillisState,
            frames as SnapshotStateList<Any>, videoUriState as MutableState<Uri?>,
            recorderState as MutableState<MediaRecorder?>, audioPathState as MutableState<String?>,
            statusTextState as MutableState<String>
        )
    }
    (content as ComposableLambda).invoke(scope, composer, changed)
}

private fun onRecordClick(
  onStopRecording: () -> Unit,
  context: android.content.Context,
  microphonePermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  isRecording: MutableState<Boolean>,
  frames: SnapshotStateList<Any>,
  selectedVideoUri: MutableState<Uri?>,
  mediaRecorder: MutableState<android.media.MediaRecorder?>,
  currentAudioPath: MutableState<String?>,
  performanceTips: MutableState<String>
) {
  // On the stop path this function never touches mediaRecorder or currentAudioPath; stopping is
  // left entirely to onStopRecording.
  if (isRecording.value) {
    onStopRecording()
  } else {
    val hasCamera = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
    val hasMic = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
    
    // Both permissions are required. If either is missing, both are requested and the function
    // returns with no state changed, so the user must tap again after granting.
    if (!hasCamera || !hasMic) {
      microphonePermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
      return
    }
    
    // The reset sits inside the try. If the recorder then fails, the video and the previous take's
    // frames are already cleared while isRecording stays false.
    try {
      // Reset the previous take
      selectedVideoUri.value = null
      frames.clear()

      // Start recording M4A voice track via MediaRecorder
      val fileName = "autoanim-mocap-voice-${System.currentTimeMillis()}.m4a"
      // The millisecond timestamp gives each take its own file name in the app cache directory.
      val outputFile = File(context.cacheDir, fileName)
      
      // API 31 (S) and later use the Context constructor, and older versions fall back to the
      // deprecated no-argument one.
      mediaRecorder.value = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        android.media.MediaRecorder(context)
      } else {
        @Suppress("DEPRECATION")
        android.media.MediaRecorder()
      }).apply {
        // MediaRecorder requires this order: source, format, encoder, parameters and output file,
        // then prepare and start. Calling them out of order throws IllegalStateException, which
        // the catch below turns into a tip message.
        setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
        setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
        // Requests 44.1 kHz mono-source audio encoded at 128 kbps.
        setAudioSamplingRate(44100)
        setAudioEncodingBitRate(128000)
        setOutputFile(outputFile.absolutePath)
        
        prepare()
        start()
      }
      
      // The path and the flag are set only after start() returns, so a failed start leaves them
      // unchanged.
      currentAudioPath.value = outputFile.absolutePath
      isRecording.value = true
      performanceTips.value = "Recording live performance... Move your head and speak to the camera!"
    } catch (e: Throwable) {
      performanceTips.value = "Could not start audio recorder: ${e.localizedMessage}"
    }
  }
}

private fun onCameraToggle(
  context: android.content.Context,
  microphonePermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  isCameraOpen: MutableState<Boolean>
) {
  // Toggling the preview checks only the camera permission. When that permission is missing, the
  // flag stays as it is and both camera and microphone are requested.
  val hasCamera = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
  if (hasCamera) {
    isCameraOpen.value = !isCameraOpen.value
  } else {
    microphonePermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
  }
}

private fun onPresetClick(
  preset: CharacterPreset,
  characters: SnapshotStateList<SceneCharacter>,
  rigChoice: MutableIntState
) {
  // The chosen preset id is stored even when the scene has no characters to update.
  rigChoice.intValue = preset.id
  if (characters.isNotEmpty()) {
    // A new SceneCharacter is assigned at index 0, which lets the SnapshotStateList notify
    // observers. Only x, y and scale are copied from the old character.
    characters[0] = SceneCharacter(
      preset = preset,
      x = characters[0].x,
      y = characters[0].y,
      scale = characters[0].scale
    )
  }
}

/**
 * Builds a centred tile showing a 44×60 dp character preview, the preset name in bold on one line,
 * and the gender in muted text.
 */
@Composable
private fun ColumnScope.CharacterCard(preset: CharacterPreset, isAnimating: Boolean) {
  Column(
    modifier = Modifier
      .padding(8.dp)
      .fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    ProHumanCharacter(
      preset,
      Modifier.size(44.dp, 60.dp),
      isAnimating
    )
    Text(
      text = preset.name,
      color = StudioText,
      fontSize = 10.sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1
    )
    Text(
      text = preset.gender,
      color = StudioMuted,
      fontSize = 8.sp
    )
  }
}

/**
 * The AndroidView factory runs when the view is created, so the banner ad is built and loaded
 * there rather than on every recomposition.
 */
@Composable
private fun AdMobStudioBanner(showAds: Boolean) {
  if (showAds) {
    AndroidView(
      factory = { ctx ->
        val adView = AdView(ctx)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        adView
      },
      modifier = Modifier
        .fillMaxWidth()
        .height(50.dp)
    )
  } else {
    // When ads are off, a 38 dp bordered strip with a status label takes the place of the 50 dp ad
    // slot.
    Surface(
      modifier = Modifier
        .fillMaxWidth()
        .height(38.dp),
      color = StudioCard,
      border = androidx.compose.foundation.BorderStroke(1.dp, StudioBorder)
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          text = "ELITE PRO MODE: Native Advertising Disabled",
          color = Color(0xFF00D468),
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold
        )
      }
    }
  }
}

/**
 * Backdrop colours offered by "Change Background", each with the label its menu item shows.
 */
private val backdropOptions = listOf(
    "Studio" to StudioSurface,
    "Ocean" to Color(0xFF0E4D64),
    "Forest" to Color(0xFF1E5631),
    "Sunset" to Color(0xFF8E3B46)
)

/**
 * Steady tick of the motion capture while recording, one sample per exported video frame.
 */
private const val SAMPLE_INTERVAL_MS = 1000L / Mp4Exporter.FRAME_RATE

/**
 * The studio screen. It owns the screen's state, launchers and effects and hands them to the top
 * bar (ActionsContent), the stage (SceneBoxContent) and the record card (ControlColumnContent).
 */
@Composable
fun AutoAnimApp(isOnline: Boolean) {
    val context = LocalContext.current
    val characters = remember {
        mutableStateListOf(SceneCharacter(characterPresets[0], 0.3f, 0.72f), SceneCharacter(characterPresets[1], 0.7f, 0.72f))
    }
    val frames = remember { mutableStateListOf<Any>() }
    val exporting = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val aspect = remember { mutableStateOf(aspectOptions[0]) }
    val backdrop = remember { mutableStateOf(backdropOptions[0].second) }
    val pictureUri = remember { mutableStateOf<Uri?>(null) }
    val caption = remember { mutableStateOf("") }
    val characterName = remember { mutableStateOf(characterPresets[0].name) }
    val audioUri = remember { mutableStateOf<Uri?>(null) }
    val voicePath = remember { mutableStateOf<String?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val recording = remember { mutableStateOf(false) }
    val capturing = remember { mutableStateOf(false) }
    val startTime = remember { mutableLongStateOf(0L) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val faceTracked = remember { mutableStateOf(false) }
    val cameraOn = remember { mutableStateOf(false) }
    val frontCamera = remember { mutableStateOf(true) }
    val idleMotion = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf(false) }
    val voiceLoud = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showAspectMenu = remember { mutableStateOf(false) }
    val showBackdrops = remember { mutableStateOf(false) }
    val liveX = remember { mutableFloatStateOf(characters[0].x) }
    val liveY = remember { mutableFloatStateOf(characters[0].y) }
    val liveScale = remember { mutableFloatStateOf(1f) }
    val liveTilt = remember { mutableFloatStateOf(0f) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    val presetChoice = remember { mutableIntStateOf(characterPresets[0].id) }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) writePictureUri(pictureUri, uri)
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            writeAudioUri(audioUri, uri)
            readPlayer(player)?.release()
            MediaPlayer.create(context, uri)?.let { mediaPlayer ->
                writePlayer(player, mediaPlayer)
                mediaPlayer.setOnCompletionListener { playing.value = false }
                mediaPlayer.start()
                playing.value = true
            }
        }
    }
    // Both the top bar's export and a finished take save through this dialog; the export then
    // shows the interstitial and opens the player screen.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        exportAnimation(
            characters, context, frames, exporting, status, aspect, backdrop, pictureUri, caption, characterName,
            audioUri, voicePath, { output ->
                (context as MainActivity).showInterstitialAfterExport {
                    context.startActivity(Intent(context, VideoExportActivity::class.java).putExtra("video_uri", output.toString()))
                }
            }, uri
        )
    }

    DisposableEffect(Unit) { RecorderPlayerDisposable(this, recorder, player) }

    // While recording: the timer, and one motion sample of the lead per tick, its mouth open
    // while the voice is loud.
    LaunchedEffect(recording.value) {
        if (!readRecording(recording)) return@LaunchedEffect
        writeTime(startTime, withFrameMillis { it })
        writeCapturing(capturing, true)
        while (readRecording(recording)) {
            val time = withFrameMillis { it } - readStartTime(startTime)
            writeTime(elapsed, time)
            voiceLoud.value = (runCatching { readRecorder(recorder)?.maxAmplitude }.getOrNull() ?: 0) > 2000
            frames.add(CharacterPoseSample(time * 1000, liveX.floatValue, liveY.floatValue, liveScale.floatValue, liveTilt.floatValue, voiceLoud.value))
            delay(SAMPLE_INTERVAL_MS)
        }
        voiceLoud.value = false
    }

    Scaffold(
        containerColor = StudioDark,
        topBar = remember {
            ActionsContent(faceTracked, cameraOn, context, saveLauncher, exporting, showMenu, imagePicker, aspect, showAspectMenu)
        } as @Composable () -> Unit
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (!isOnline) {
                Surface(modifier = Modifier.fillMaxWidth(), color = StudioCard, content = `ComposableSingletons$MainActivityKt`.offlineBanner)
            }
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().height(260.dp).testTag("stage"),
                contentAlignment = Alignment.Center,
                content = remember {
                    SceneBoxContent(
                        aspect, backdrop, characters, pictureUri, context, idleMotion, faceTracked, caption, liveX, liveY,
                        liveScale, liveTilt, selectedIndex, voiceLoud, playing, cameraOn, frontCamera
                    )
                } as @Composable BoxWithConstraintsScope.() -> Unit
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = { onCameraToggle(context, permissionLauncher, cameraOn) },
                    modifier = Modifier.testTag("camera"),
                    colors = ButtonDefaults.buttonColors(containerColor = if (cameraOn.value) StudioGreen else StudioAccent),
                    content = `ComposableSingletons$MainActivityKt`.cameraButtonIcon
                )
                OutlinedButton(
                    onClick = { audioPicker.launch("audio/*") },
                    modifier = Modifier.weight(1f),
                    content = `ComposableSingletons$MainActivityKt`.importAudioButtonContent
                )
            }
            Box {
                DropdownMenuItem(
                    text = `ComposableSingletons$MainActivityKt`.changeBackgroundLabel,
                    onClick = { showBackdrops.value = true },
                    leadingIcon = `ComposableSingletons$MainActivityKt`.backgroundIcon,
                    trailingIcon = `ComposableSingletons$MainActivityKt`.pictureIcon
                )
                DropdownMenu(
                    expanded = showBackdrops.value,
                    onDismissRequest = { showBackdrops.value = false },
                    modifier = Modifier.background(StudioCard)
                ) {
                    backdropOptions.forEach { (label, color) ->
                        DropdownMenuItem(
                            text = { Text(label, color = StudioText) },
                            onClick = {
                                writeBackgroundColor(backdrop, color)
                                showBackdrops.value = false
                            },
                            leadingIcon = { Box(Modifier.size(16.dp).clip(CircleShape).background(color)) },
                            trailingIcon = if (readBackgroundColor(backdrop) == color) `ComposableSingletons$MainActivityKt`.selectedCheck else null
                        )
                    }
                }
            }
            OutlinedTextField(
                value = caption.value,
                onValueChange = { writeCaption(caption, it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = `ComposableSingletons$MainActivityKt`.captionPlaceholder,
                singleLine = true
            )
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                characterPresets.forEach { preset ->
                    Column(
                        modifier = Modifier.width(76.dp).clickable {
                            onPresetClick(preset, characters, presetChoice)
                            writeName(characterName, preset.name)
                        }
                    ) {
                        CharacterCard(preset, preset.id == presetChoice.intValue)
                    }
                }
            }
            Surface(color = StudioCard, shape = RoundedCornerShape(16.dp), border = BorderStroke(1.dp, StudioBorder)) {
                Column(
                    content = remember {
                        ControlColumnContent(
                            { stopRecording(frames, saveLauncher, recorder, recording, capturing, voicePath, status) },
                            context, permissionLauncher, recording, elapsed, frames, audioUri, recorder, voicePath, status
                        )
                    } as @Composable ColumnScope.() -> Unit
                )
            }
            AdMobStudioBanner(isOnline)
        }
    }
}
