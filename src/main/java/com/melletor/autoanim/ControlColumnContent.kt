/*
 * Packages the record handler, context, permission launcher and the recording, timer, frame, video,
 * recorder, audio path and status states so that controlColumnContent can run as a three-argument
 * function over a ColumnScope.
 */
package com.melletor.autoanim

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ControlColumnContent(
    private val onRecord: () -> Unit,
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val isRecordingState: MutableState<*>,
    private val elapsedMillisState: MutableLongState,
    private val frames: SnapshotStateList<*>,
    private val videoUriState: MutableState<*>,
    private val recorderState: MutableState<*>,
    private val audioPathState: MutableState<*>,
    private val statusTextState: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Captured values come first, in constructor order, followed by the column scope, composer and
     * Int. With several MutableState<*> fields side by side, reordering either list would compile
     * but mix up the states.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) =
        controlColumnContent(
            onRecord, context, micPermissionLauncher, isRecordingState, elapsedMillisState, frames, videoUriState, recorderState, audioPathState, statusTextState, p1, p2, p3
        )
}
