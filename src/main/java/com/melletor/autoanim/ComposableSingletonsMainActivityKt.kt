/*
 * Holds ready-made composable lambdas as object fields, each drawing a small icon, a text label or
 * both in the Studio colours. Every field is built once when the object is first used, and each
 * read returns that same instance. None of the lambdas reads parameters or state, so the shared
 * instances always draw the same content. The RowScope fields can only be invoked inside a Row's
 * content slot.
 */
package com.melletor.autoanim

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$MainActivityKt` {

    /**
     * Only this icon has a content description; the others pass null, which marks them as
     * decorative for accessibility services.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Menu",
            tint = StudioText
        )
    }

    internal val backgroundIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            tint = StudioCyan
        )
    }

    /**
     * No font size is set, so the label takes the surrounding text style.
     */
    internal val changeBackgroundLabel: @Composable () -> Unit = {
        Text(
            text = "Change Background",
            color = StudioText
        )
    }

    internal val pictureIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Image,
            contentDescription = null,
            tint = StudioCyan
        )
    }

    internal val selectedCheck: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = StudioCyan
        )
    }

    /**
     * Sized to 16 dp; the other icons keep Icon's default 24 dp.
     */
    internal val cameraButtonIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Camera,
            contentDescription = null,
            modifier = Modifier.size(16f.dp),
            tint = StudioText
        )
    }

    /**
     * The icon, the 6 dp spacer and the 11 sp label sit side by side because the enclosing Row
     * lays out RowScope content horizontally.
     */
    internal val importAudioButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AudioFile,
            contentDescription = null,
            tint = StudioCyan
        )
        Spacer(Modifier.width(6f.dp))
        Text(
            text = "Import Audio",
            color = StudioText,
            fontSize = 11f.sp
        )
    }

    /**
     * Drawn in the muted colour so the hint reads weaker than entered text.
     */
    internal val captionPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Enter words for caption banner...",
            color = StudioMuted
        )
    }

    /**
     * Centering has an effect only when the parent's minimum constraints make the Box larger than
     * the text.
     */
    internal val offlineBanner: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = "⚡ OFFLINE STUDIO · Camera MoCap active · Ads paused",
                color = StudioCyan,
                fontSize = 10f.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
