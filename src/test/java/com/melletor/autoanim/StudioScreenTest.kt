/*
 * Drives MainActivity's studio screen the way a user would, under Robolectric with native graphics
 * on a 400x1200dp screen, and checks the results by node bounds, node counts and drawn pixels.
 * Each test measures something first, acts through clicks, swipes, text input or faked system
 * answers, then measures again. The bounds helper locates figures by their name text, the networks
 * helper feeds connectivity changes to the screen, and the pixel helper renders the window. After
 * any change posted off the UI path, the main looper is drained before Compose is waited on, so
 * the screen has recomposed before anything is read.
 */
package com.melletor.autoanim

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.Uri
import android.view.TextureView
import androidx.compose.ui.geometry.Rect as BoundsRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.allViews
import androidx.core.view.drawToBitmap
import com.google.android.gms.ads.AdView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

/** The studio screen's jobs, each driven through MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class StudioScreenTest {
    /**
     * Launches a fresh MainActivity for each test, so no test sees another's stage, selection or
     * network state.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A name can show both on the stage and in the preset list, so the index picks among matches
     * in tree order; the tests treat index 0 as the figure on the stage. The unmerged tree is
     * searched so that text inside merged nodes is still found.
     */
    private fun bounds(text: String, index: Int = 0): BoundsRect =
        rule.onAllNodesWithText(text, useUnmergedTree = true)[index].fetchSemanticsNode().boundsInRoot

    /** Passes a network change to the screen's connectivity callbacks and lets the screen redraw. */
    private fun networks(change: ConnectivityManager.NetworkCallback.() -> Unit) {
        // Every registered callback gets the same change, so the screen sees it however many
        // callbacks it registered.
        shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java)!!).networkCallbacks.forEach(change)
        // The callbacks post their state changes to the main looper; draining it first and then
        // waiting on Compose means the banners have recomposed before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /**
     * Renders the whole window on each call; boundsInRoot values are pixels, truncated here to
     * whole coordinates.
     */
    private fun pixel(x: Float, y: Float): Int = rule.activity.window.decorView.drawToBitmap().getPixel(x.toInt(), y.toInt())

    @Test
    fun aspectMenuResizesTheStageAndMovesTheCheck() {
        // Measured on the default 16:9 stage.
        val wideStage = bounds("Maya")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Aspect Ratio (16:9)").performClick()
        rule.onNodeWithText("9:16").performClick()
        // The stage is now portrait, so Maya (at 70% of its width) stands nearer the centre.
        assertTrue(bounds("Maya").center.x < wideStage.center.x - 30)
        rule.onNodeWithContentDescription("Menu").performClick()
        // Reopening the menu shows both labels again, so the check mark's position can be
        // compared.
        rule.onNodeWithText("Aspect Ratio (9:16)").performClick()
        // The check sits before the chosen label, which pushes that label to the right.
        assertTrue(bounds("9:16").left > bounds("16:9").left)
    }

    @Test
    fun addPictureShowsItBehindTheStage() {
        val picture = File(rule.activity.cacheDir, "picture.png")
        // A real 8x8 PNG gives the picker result a file that can be decoded.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Add Picture (1-12)").performClick()
        // Replies to the picker request the screen just started, with the file's Uri as its data.
        rule.answer(Intent().setData(Uri.fromFile(picture)))
        rule.onNodeWithContentDescription("Background").assertExists()
    }

    @Test
    fun changeBackgroundPaintsTheStage() {
        rule.onNodeWithText("Change Background").performClick()
        rule.onNodeWithText("Ocean").performClick()
        val stage = rule.onNodeWithTag("stage").fetchSemanticsNode().boundsInRoot
        // Reads the pixel at the stage's centre and expects exactly this ARGB value.
        assertEquals(0xFF0E4D64.toInt(), pixel(stage.center.x, stage.center.y))
    }

    @Test
    fun presetReplacesTheFirstCharacterInPlace() {
        val lead = bounds("Alex")
        // The preset has to be scrolled into view before it can be tapped.
        rule.onNodeWithText("Zara").performScrollTo().performClick()
        rule.onAllNodesWithText("Alex").assertCountEquals(1)
        // Alex leaves the stage and remains only in the list, while Zara now shows both in the
        // list and on the stage.
        rule.onAllNodesWithText("Zara").assertCountEquals(2)
        // Within one pixel, the new figure keeps the old one's centre and its bottom edge.
        assertEquals(lead.center.x, bounds("Zara").center.x, 1f)
        assertEquals(lead.bottom, bounds("Zara").bottom, 1f)
    }

    @Test
    fun dragMovesACharacterAndSelectsIt() {
        val before = bounds("Maya")
        // Swipes 80 px left from the figure's centre.
        rule.onAllNodesWithText("Maya")[0].performTouchInput { swipe(center, center.copy(x = center.x - 80f)) }
        // The dragged character is selected: framed in cyan.
        val dragged = rule.onAllNodesWithText("Maya")[0].fetchSemanticsNode().boundsInRoot
        // Samples one pixel inside the left edge, where the selection frame is drawn.
        assertEquals(StudioCyan, Color(pixel(dragged.left + 1, dragged.center.y)))
        // The stage draws the whole move on its next frame, here the one after selecting Alex.
        rule.onAllNodesWithText("Alex")[0].performClick()
        // The 50 px threshold leaves slack against the 80 px swipe.
        assertTrue(bounds("Maya").center.x < before.center.x - 50)
    }

    @Test
    fun cameraAsksForPermissionThenTracksTheFace() {
        rule.onNodeWithTag("camera").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        // The first tap only asks for the two permissions, camera first.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked)

        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Registers a front-facing camera at index 0, sets a hardware face-detection limit of one
        // on it, and releases it so the screen can open the camera itself.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        Camera.open(0).apply { parameters.set("max-num-detected-faces-hw", "1"); release() }
        rule.onNodeWithTag("camera").performClick()
        rule.onNodeWithText("TRACKING").assertExists()

        val texture = rule.activity.window.decorView.allViews.filterIsInstance<TextureView>().single()
        // The test fires the surface callback itself, at 100x100, to stand for the preview surface
        // becoming ready.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 100, 100)
        // The preview view's tag carries the holder of the camera that the screen opened.
        val camera = (texture.tag as CameraFaceHolder).camera!!
        // Reflection reads the face listener the screen registered on that camera, so faces can be
        // delivered to it directly.
        val listener = Camera::class.java.getDeclaredField("mFaceListener").apply { isAccessible = true }.get(camera) as Camera.FaceDetectionListener
        val lead = bounds("Alex")
        // A face far along the sensor's y shows on the left of the portrait preview.
        listener.onFaceDetection(arrayOf(Camera.Face().apply { rect = Rect(-300, 200, 340, 840) }), camera)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        rule.waitForIdle()
        rule.onNodeWithText("\u25cf Face Tracked").assertExists()
        rule.onNodeWithText("MOCAP LOCK").assertExists()
        assertTrue(bounds("Alex").center.x < lead.center.x)
    }

    @Test
    fun captionShowsAsTheStageBanner() {
        rule.onNodeWithText("Enter words for caption banner...").performTextInput("Hello studio")
        rule.onAllNodesWithText("Hello studio").assertCountEquals(2)
    }

    @Test
    fun offlineShowsTheOfflineBannerAndOnlineTheAdBanner() {
        // At launch no network is available, so the screen starts offline with no ad view.
        rule.onNodeWithText("ELITE PRO MODE: Native Advertising Disabled").assertExists()
        rule.onNodeWithText("\u26a1 OFFLINE STUDIO \u00b7 Camera MoCap active \u00b7 Ads paused").assertExists()
        assertTrue(rule.activity.window.decorView.allViews.none { it is AdView })

        val wifi = org.robolectric.shadows.ShadowNetwork.newInstance(1)
        val mobile = org.robolectric.shadows.ShadowNetwork.newInstance(2)
        // Two networks become available at once.
        networks { onAvailable(wifi); onAvailable(mobile) }
        rule.onNodeWithText("ELITE PRO MODE: Native Advertising Disabled").assertDoesNotExist()
        rule.onAllNodesWithText("\u26a1 OFFLINE STUDIO", substring = true).assertCountEquals(0)
        // Once online, an AdView is part of the view tree.
        assertTrue(rule.activity.window.decorView.allViews.any { it is AdView })

        // Losing one of two networks keeps the studio online; losing the last takes it offline.
        networks { onLost(wifi) }
        rule.onAllNodesWithText("\u26a1 OFFLINE STUDIO", substring = true).assertCountEquals(0)
        // With the last network lost, the offline banner comes back.
        networks { onLost(mobile) }
        rule.onNodeWithText("\u26a1 OFFLINE STUDIO \u00b7 Camera MoCap active \u00b7 Ads paused").assertExists()
    }
}
