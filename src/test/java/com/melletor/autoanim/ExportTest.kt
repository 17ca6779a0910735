/*
 * Drives export from the top bar the way a user would: rule.answer supplies what each picker
 * returns, and the checks read the written file, the toast and the started activity. A render is
 * always preceded by passThroughEncoder, and the size checks expect each frame to take FRAME_BYTES
 * in the file, followed by the audio bytes as given. Rendering runs on a background thread, so
 * completion is awaited through the status text rather than asserted at once.
 */
package com.melletor.autoanim

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Export MP4 from the top bar: the rendered file, the messages and the player screen it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class ExportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter because the activity exists only after the rule has launched it, which is
     * later than field initialisation.
     */
    private val cache get() = rule.activity.cacheDir

    @Test
    fun exportRendersTheSceneWithItsAudioAndOpensThePlayer() {
        passThroughEncoder()
        val picture = File(cache, "picture.png")
        // An 8 × 8 PNG is enough to be a decodable picture for the picker to return.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Add Picture (1-12)").performClick()
        rule.answer(Intent().setData(Uri.fromFile(picture)))
        rule.onNodeWithText("Enter words for caption banner...").performTextInput("Hello studio")
        val voice = Uri.parse("content://media/voice.m4a")
        val audio = ByteArray(3000) { (it % 251).toByte() }
        // A 1_000_000 µs track makes the still picture last (1_000_000 × 24 + 999_999) / 1_000_000
        // = 24 frames.
        audioTrack(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), voice, null), audio, 1_000_000L)
        rule.onNodeWithText("Import Audio").performClick()
        rule.answer(Intent().setData(voice))

        rule.onNodeWithText("Export MP4").performClick()
        val out = File(cache, "export.mp4")
        // The returned intent is the save dialog's request, and its title extra is the suggested
        // file name.
        assertEquals("AutoAnim_Production.mp4", rule.answer(Intent().setData(Uri.fromFile(out))).getStringExtra(Intent.EXTRA_TITLE))
        rule.awaitText("Video Export Complete!")

        assertEquals("MP4 Created with Voice & Camera Motion!", ShadowToast.getTextOfLatestToast())
        // One second of audio gives 24 frames, then the audio samples as they were.
        val bytes = out.readBytes()
        assertEquals(24 * FRAME_BYTES + audio.size, bytes.size)
        // The audio comes after all the frames because it is copied only once the video stream has
        // ended.
        assertArrayEquals(audio, bytes.copyOfRange(24 * FRAME_BYTES, bytes.size))
        val player = shadowOf(rule.activity).nextStartedActivity
        assertEquals(VideoExportActivity::class.java.name, player.component!!.className)
        assertEquals(Uri.fromFile(out).toString(), player.getStringExtra("video_uri"))

    }

    @Test
    fun anExportThatCannotBeWrittenFails() {
        passThroughEncoder()
        rule.onNodeWithText("Export MP4").performClick()
        // No provider answers this authority, so opening the output fails and the error reaches
        // the status text.
        rule.answer(Intent().setData(Uri.parse("content://nowhere/out.mp4")))
        rule.awaitText("Export failed: ", substring = true)
    }

    @Test
    fun aSecondPressWhileRenderingOnlySaysSo() {
        val release = CountDownLatch(1)
        // The block waits on the latch, which holds the export in its rendering state until
        // release counts down.
        passThroughEncoder { release.await() }
        // The spinner narrows the button towards the menu, so its right end stays under the finger.
        val button = rule.onNodeWithText("Export MP4").fetchSemanticsNode().boundsInRoot.let { Offset(it.right - 12f, it.center.y) }
        rule.onNodeWithText("Export MP4").performClick()
        rule.answer(Intent().setData(Uri.fromFile(File(cache, "slow.mp4"))))
        rule.onRoot().performTouchInput { click(button) }
        assertEquals("Rendering video in background...", ShadowToast.getTextOfLatestToast())
        // Releasing the latch lets the export finish, so the export thread is not left blocked
        // after the test.
        release.countDown()
        rule.awaitText("Video Export Complete!")
    }

    @Test
    fun cancellingTheSaveDialogExportsNothing() {
        rule.onNodeWithText("Export MP4").performClick()
        // A cancelled picker returns no data, which must leave the button idle and start no
        // render.
        rule.answer(null, Activity.RESULT_CANCELED)
        rule.onNodeWithText("Export MP4").assertExists()
        rule.onNodeWithText("Rendering", substring = true).assertDoesNotExist()
    }
}
