/*
 * Connects a dropdown menu's items and an export action to shared Compose state and
 * activity-result launchers. The aspect item collapses the menu and shows an aspect picker, and
 * choosing an option stores it and hides that picker. The picture item collapses the menu before
 * launching an image picker. The caller owns the MutableState holders, and these helpers share
 * them, so each change drives recomposition.
 */
package com.melletor.autoanim

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CropRotate
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Public so other files can use the same label colour; the leading FF byte gives full opacity.
 */
val StudioText = Color(0xFFF1F5F9)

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

private fun exportVideo(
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
private fun ColumnScope.DropdownMenuContent(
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
