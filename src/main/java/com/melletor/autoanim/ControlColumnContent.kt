/*
 * Packages the click handler, context, script launcher and the shared duration, character, audio,
 * recording, playing and status states so that controlColumnContent can run as a three-argument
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
    private val onClick: () -> Unit,
    private val context: Context,
    private val scriptsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scriptState: MutableState<*>,
    private val durationMs: MutableLongState,
    private val characters: SnapshotStateList<*>,
    private val audioUriState: MutableState<*>,
    private val recordingState: MutableState<*>,
    private val playingState: MutableState<*>,
    private val statusState: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Captured values come first, in constructor order, followed by the column scope, composer and
     * Int. With several MutableState<*> fields side by side, reordering either list would compile
     * but mix up the states.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) =
        controlColumnContent(
            onClick, context, scriptsLauncher, scriptState, durationMs, characters, audioUriState, recordingState, playingState, statusState, p1, p2, p3
        )
}
