/*
 * Defines the module's shared color palette and the fixed list of aspect ratio choices, and draws
 * the main screen's top bar from MutableState holders that the caller owns. Because faceTracked,
 * liveCamOn, isExporting and the menu flags are read during composition, the bar recomposes
 * whenever the caller changes them. The export button hands off to startExport with the export
 * launcher. The main menu content is delegated to MainMenuItems, which receives the same
 * selectedAspect and menu flags that the aspect menu here uses.
 */
package com.melletor.autoanim

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The internal palette colors are shared with other files in the module; in this bar StudioDark
 * fills the app bar and StudioCard backs both dropdown menus.
 */
internal val StudioDark = Color(0xFF0A0D18)

internal val StudioCard = Color(0xFF141929)

internal val StudioAccent = Color(0xFF7A52FC)

internal val StudioCyan = Color(0xFF00E5FF)

internal val StudioText = Color(0xFFF1F5F9)

internal val StudioMuted = Color(0xFF8E9BAE)

/**
 * Private to this file and used only to color the status line while a face is tracked.
 */
private val StudioGreen = Color(0xFF10B981)

/**
 * Each ratio is the label's first number divided by its second, so "4:5" gives 0.8 and "9:16"
 * gives 0.5625; the list order is the order shown in the aspect menu.
 */
private val aspectOptions = listOf(
    AspectOption("16:9", 16f / 9f),
    AspectOption("9:16", 9f / 16f),
    AspectOption("1:1", 1f),
    AspectOption("4:5", 4f / 5f),
    AspectOption("4:3", 4f / 3f)
)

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
                onClick = { startExport(context, exportLauncher, isExporting) },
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
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = null, tint = StudioText)
                }
                // Tapping outside the menu closes it by clearing showMenu; MainMenuItems is also
                // given showMenu and showAspectMenu, so its items can change either flag.
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false },
                    modifier = Modifier.background(StudioCard)
                ) {
                    MainMenuItems(menuLauncher, selectedAspect, showMenu, showAspectMenu)
                }
                // Nothing in this function sets showAspectMenu to true, so this menu opens only
                // when that flag is changed elsewhere, such as by code that receives it through
                // MainMenuItems.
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
                                { Icon(Icons.Default.Check, contentDescription = null, tint = StudioCyan) }
                            } else null
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = StudioDark)
    )
}
