/*
 * Provides the app's shared dark color palette, fixed catalogs of aspect ratios and character
 * presets, a connectivity check, and a composable that embeds a camera TextureView. The composable
 * creates one CameraFaceHolder per view, stores it in the view's tag, and passes it to a
 * CameraFaceSurfaceListener with the camera side and a state-wrapped onBox callback.
 */
package com.melletor.autoanim

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

val StudioDark = Color(0xFF0A0D18)

val StudioCard = Color(0xFF141929)

private val StudioSurface = Color(0xFF1B2238)

private val StudioBorder = Color(0xFF263252)

val StudioAccent = Color(0xFF7A52FC)

val StudioCyan = Color(0xFF00E5FF)

val StudioText = Color(0xFFF1F5F9)

val StudioMuted = Color(0xFF8E9BAE)

private val StudioRed = Color(0xFFFF2A55)

private val StudioGreen = Color(0xFF10B981)

private const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"

private const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"

/**
 * Each option pairs a display label with width divided by height, so portrait entries fall below
 * 1; for example, 9:16 gives 0.5625.
 */
private val aspectOptions = listOf(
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
private fun LiveFaceTrackingCameraPip(
    modifier: Modifier = Modifier,
    backCamera: Boolean = true,
    onBox: (Float, Float, Float, Float) -> Unit
) {
    // The listener is built once in the factory. Wrapping onBox in updated state lets it call the
    // newest lambda from later recompositions instead of the first one it captured.
    val latestOnBox = rememberUpdatedState(onBox)

    // There is no update block, so backCamera is read only when the view is first created.
    // Changing it later does not reach the existing listener.
    AndroidView(
        factory = { context ->
            TextureView(context).apply {
                val holder = CameraFaceHolder()
                // Keeping the holder in the view's tag ties its lifetime to this TextureView.
                tag = holder
                surfaceTextureListener = CameraFaceSurfaceListener(holder, backCamera, latestOnBox)
            }
        },
        modifier = modifier
    )
}
