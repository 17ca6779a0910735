/*
 * Shows an exported video on a dark-themed Compose screen and lets the user share it. onCreate
 * picks a playable local file: a non-empty file at the "file_path" extra wins, and otherwise the
 * "video_uri" extra is resolved, with non-file URIs copied into the cache. The screen gets both
 * the URI and the file. Sharing prefers the original content URI and falls back to a FileProvider
 * URI for the file.
 */
package com.melletor.autoanim

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

class VideoExportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Blank extras are treated as absent, so an empty string is never parsed into a URI.
        val videoUri = intent.getStringExtra("video_uri")?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        val videoFilePath = intent.getStringExtra("file_path")?.takeIf { it.isNotBlank() }
        val videoFile = when {
            // A path that is missing or points to a zero-byte file falls through to the URI
            // instead.
            !videoFilePath.isNullOrBlank() && File(videoFilePath).exists() && File(videoFilePath).length() > 0L -> File(videoFilePath)
            else -> resolvePlaybackFile(this, videoUri)
        }

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = StudioAccent,
                    secondary = StudioCyan,
                    background = StudioDark,
                    onBackground = StudioText,
                    surface = StudioCard
                )
            ) {
                VideoExportScreen(
                    videoFile = videoFile,
                    videoUri = videoUri,
                    onBack = ::finish,
                    onShare = { shareVideo(videoUri, videoFile) }
                )
            }
        }
    }

    // Non-file URIs are copied into the cache so they can be played from a local file.
    private fun resolvePlaybackFile(context: Context, uri: Uri?): File? {
        if (uri == null) return null
        // Any exception while reading or copying, such as a missing read permission, gives null
        // instead of crashing.
        return runCatching {
            when (uri.scheme) {
                "file" -> File(uri.path ?: return null)
                else -> {
                    // The fixed name means every resolve overwrites the previous preview copy in
                    // the cache.
                    val outputFile = File(context.cacheDir, "autoanim-playback-preview.mp4")
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(outputFile).use { output -> input.copyTo(output) }
                    }
                    outputFile.takeIf { it.exists() && it.length() > 0L }
                }
            }
        }.getOrNull()
    }

    private fun shareVideo(videoUri: Uri?, videoFile: File?) {
        // A file-based URI or cached copy is wrapped with FileProvider under the
        // "$packageName.fileprovider" authority, so other apps can read it.
        val shareUri = when {
            videoUri != null && videoUri.scheme == "content" -> videoUri
            videoFile != null && videoFile.exists() && videoFile.length() > 0L -> FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                videoFile
            )

            else -> null
        }

        if (shareUri == null) {
            Toast.makeText(this, "Video file unavailable to share.", Toast.LENGTH_SHORT).show()
            return
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            // Without this flag, the receiving app could not open the shared URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "Share AutoAnim Video"))
    }
}

/**
 * The exported video loops in a VideoView; videoUri is not read here, since onCreate already
 * resolved it into videoFile when it can be played.
 */
@Composable
fun VideoExportScreen(videoFile: File?, videoUri: Uri?, onBack: () -> Unit, onShare: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(StudioDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Your Video", color = StudioText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(StudioCard),
            contentAlignment = Alignment.Center
        ) {
            if (videoFile != null) {
                // Keyed on the path, so another file gets a fresh view; leaving stops playback.
                key(videoFile.absolutePath) {
                    AndroidView(
                        factory = { context ->
                            VideoView(context).apply {
                                setVideoPath(videoFile.absolutePath)
                                setOnPreparedListener { it.isLooping = true }
                                start()
                            }
                        },
                        onRelease = { it.stopPlayback() }
                    )
                }
            } else {
                Text("No video to play.", color = StudioMuted)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) {
                Text("Back", color = StudioText)
            }
            Button(
                onClick = onShare,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = StudioAccent)
            ) {
                Text("Share", color = StudioText)
            }
        }
    }
}
