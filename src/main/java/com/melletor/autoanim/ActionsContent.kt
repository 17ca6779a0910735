/*
 * Binds the menu, status, audio, script and dialog states and two pickers to actionsContent,
 * exposing it as a function of only a Composer and an Int.
 */
package com.melletor.autoanim

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class ActionsContent(
    private val showMenu: MutableState<*>,
    private val statusMessage: MutableState<*>,
    private val context: Context,
    private val audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val audioUri: MutableState<*>,
    private val scriptText: MutableState<*>,
    private val scriptImport: ManagedActivityResultLauncher<String, Uri?>,
    private val exportDialog: MutableState<*>,
    private val importDialog: MutableState<*>,
) : Function2<Composer, Int, Unit> {
    /**
     * No layout scope is involved here; the nine captured values come before the composer and Int,
     * in constructor order.
     */
    override fun invoke(p1: Composer, p2: Int) =
        actionsContent(
            showMenu, statusMessage, context, audioPicker, audioUri, scriptText, scriptImport, exportDialog, importDialog, p1, p2
        )
}
