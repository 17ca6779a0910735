/*
 * Holds the top-level helpers for the studio screen. These are click handlers that only read
 * permissions and write the Compose state objects the caller passes in, plus two small
 * composables. The record handler toggles recording. While recording, it hands control to the
 * caller's stop callback. Otherwise it needs both camera and microphone permission, then clears
 * the scene and starts a MediaRecorder that writes an AAC voice track to the cache directory. The
 * preset handler swaps the first scene character for a new one and keeps its position and scale.
 */
package com.melletor.autoanim

import android.Manifest
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.io.File

private val StudioCard = Color(0xFF141929)

private val StudioBorder = Color(0xFF263252)

private val StudioText = Color(0xFFF1F5F9)

private val StudioMuted = Color(0xFF8E9BAE)

private fun onRecordClick(
  onStopRecording: () -> Unit,
  context: android.content.Context,
  microphonePermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  isRecording: MutableState<Boolean>,
  characters: SnapshotStateList<SceneCharacter>,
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
    
    // The reset sits inside the try. If the recorder then fails, the video and characters are
    // already cleared while isRecording stays false.
    try {
      // Reset scene actors
      selectedVideoUri.value = null
      characters.clear()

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
