/*
 * Records takes from the record card against a shadowed microphone. Its output path, loudness and
 * prepare failure are set through companion fields. The tests check the timer, the lead's open
 * mouth, the too-short message, the rendered MP4, and that the recorder and player are released
 * when the screen goes. The companion fields are static and shared by every test, so a test that
 * changes busy or amplitude sets it back. A take is started by record, which grants both
 * permissions, presses the button and advances the Compose clock. The recorder's file is known
 * only after the app has called setOutputFile.
 */
package com.melletor.autoanim

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** A take from the record card: the voice, the motion frames, and the MP4 rendered from both. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp", shadows = [RecordingTest.Microphone::class])
class RecordingTest {
    /** Stands for the microphone: Robolectric's recorder writes nothing, so it keeps the file's path for the test. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun setOutputFile(path: String) {
            super.setOutputFile(path)
            output = File(path)
            // Kept so the release test can read this recorder's state after the screen is
            // destroyed.
            recorder = this
        }

        /**
         * Loudness comes from the test, not from real audio: 20_000 counts as a loud voice and 0
         * as silence.
         */
        @Implementation
        fun getMaxAmplitude(): Int = amplitude

        @Implementation
        override fun prepare() {
            // Throwing here makes the app report the exception's message, which is the text the
            // busy test looks for.
            if (busy) throw IOException("microphone busy")
            super.prepare()
        }
    }

    companion object {
        var output: File? = null
        var recorder: ShadowMediaRecorder? = null
        var busy = false
        var amplitude = 0
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are the two permissions the no-permission test sees requested, in that order.
     */
    private fun grant() = shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** Starts a take and records for [millis] of the screen's clock; returns the recorder's file. */
    private fun record(millis: Long): File {
        grant()
        rule.onNodeWithText("RECORD ANIMATION WITH VOICE").performClick()
        // The screen's timer runs on the Compose main clock, so advancing the clock stands in for
        // waiting; 2_100 ms shows as 00:02.
        rule.mainClock.advanceTimeBy(millis)
        return output!!
    }

    @Test
    fun recordingWithoutPermissionAsksForCameraAndMicrophone() {
        rule.onNodeWithText("RECORD ANIMATION WITH VOICE").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked)
        rule.onNodeWithText("RECORD ANIMATION WITH VOICE").assertExists()
    }

    @Test
    fun aTakeRunsTheTimerAndTheTipAndTheVoiceOpensTheLeadsMouth() {
        amplitude = 20_000
        record(2_100)
        // Reset right away so that silence holds for the rest of the test and for later tests that
        // share the companion.
        amplitude = 0
        rule.onNodeWithText("STOP & RENDER MP4 VIDEO").assertExists()
        rule.onNodeWithText("Recording live performance... Move your head and speak to the camera!").assertExists()
        rule.onNodeWithText("00:02").assertExists()
        // A take starts from the scene as it is: its characters stay on the stage.
        rule.onAllNodesWithText("Maya").assertCountEquals(2)
        // A loud voice draws the lead's mouth open (ProHumanCharacter's open-mouth colour).
        val stage = rule.onNodeWithTag("stage").fetchSemanticsNode().boundsInRoot
        val screen = rule.activity.window.decorView.drawToBitmap()
        val pixels = IntArray(stage.width.toInt() * stage.height.toInt())
        // Only the stage's rectangle is copied, so the colour must come from the stage and not
        // from elsewhere on the screen.
        screen.getPixels(pixels, 0, stage.width.toInt(), stage.left.toInt(), stage.top.toInt(), stage.width.toInt(), stage.height.toInt())
        assertTrue(0xFF7A1C2E.toInt() in pixels)
    }

    @Test
    fun stoppingWithoutVoiceAsksForAnotherTake() {
        // Half a second with zero amplitude and a file holding no voice is not enough for a take.
        record(500)
        rule.onNodeWithText("STOP & RENDER MP4 VIDEO").performClick()
        rule.onNodeWithText("Recording too short. Please try again.").assertExists()
        rule.onNodeWithText("RECORD ANIMATION WITH VOICE").assertExists()
    }

    @Test
    fun aTakeWithVoiceIsRenderedFromItsFramesWithThatVoice() {
        passThroughEncoder()
        val voiceFile = record(1_000)
        val voice = ByteArray(2048) { (it % 127).toByte() }
        // The voice bytes go into the recorder's file and are registered by that path with a
        // one-second duration, the source a recording is read from.
        voiceFile.writeBytes(voice)
        audioTrack(DataSource.toDataSource(voiceFile.absolutePath), voice, 1_000_000L)
        rule.onNodeWithText("STOP & RENDER MP4 VIDEO").performClick()

        val status = rule.onNodeWithText("motion frames with voice! Choose save location.", substring = true)
        val frames = Regex("Captured (\\d+) motion").find(status.fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text)!!.groupValues[1].toInt()
        // One second sampled at FRAME_RATE gives about 24 samples, and the range allows for the
        // clock's steps.
        assertTrue("frames: $frames", frames in 10..30)
        val out = File(rule.activity.cacheDir, "take.mp4")
        assertEquals("AutoAnim_LiveCapture.mp4", rule.answer(Intent().setData(Uri.fromFile(out))).getStringExtra(Intent.EXTRA_TITLE))
        rule.awaitText("Video Export Complete!")

        // One frame per captured sample, then the recorded voice.
        val bytes = out.readBytes()
        // With pose samples, the exporter writes one frame per sample instead of filling the
        // audio's length.
        assertEquals(frames * FRAME_BYTES + voice.size, bytes.size)
        assertArrayEquals(voice, bytes.copyOfRange(frames * FRAME_BYTES, bytes.size))
        assertEquals(VideoExportActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aBusyMicrophoneLeavesTheCardReadyAndSaysWhy() {
        busy = true
        try {
            grant()
            rule.onNodeWithText("RECORD ANIMATION WITH VOICE").performClick()
            rule.onNodeWithText("Could not start audio recorder: microphone busy").assertExists()
            rule.onNodeWithText("RECORD ANIMATION WITH VOICE").assertExists()
        } finally {
            busy = false
        }
    }

    @Test
    fun leavingTheScreenReleasesTheRecorderAndThePlayer() {
        val voice = Uri.parse("content://media/voice.m4a")
        // A five-second clip with no preparation delay, so the imported voice is already playing
        // when checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.activity, voice), ShadowMediaPlayer.MediaInfo(5_000, 0))
        var player: MediaPlayer? = null
        // Captures the player the app creates, since the test cannot reach it any other way.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        rule.onNodeWithText("Import Audio").performClick()
        rule.answer(Intent().setData(voice))
        assertTrue(player!!.isPlaying)
        record(100)

        // Destroying the activity must release the running take's recorder and end the player.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder!!.state)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
