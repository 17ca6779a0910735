/*
 * Binds the tracking, camera, export, menu and aspect states and two pickers to actionsContent,
 * exposing it as a function of only a Composer and an Int.
 */
package com.melletor.autoanim

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class ActionsContent(
    private val faceTracked: MutableState<*>,
    private val liveCamOn: MutableState<*>,
    private val context: Context,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val isExporting: MutableState<*>,
    private val showMenu: MutableState<*>,
    private val menuLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedAspect: MutableState<*>,
    private val showAspectMenu: MutableState<*>,
) : Function2<Composer, Int, Unit> {
    /**
     * No layout scope is involved here; the nine captured values come before the composer and Int,
     * in constructor order.
     */
    override fun invoke(p1: Composer, p2: Int) =
        actionsContent(
            faceTracked, liveCamOn, context, exportLauncher, isExporting, showMenu, menuLauncher, selectedAspect, showAspectMenu, p1, p2
        )
}
