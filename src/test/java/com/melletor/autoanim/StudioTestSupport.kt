package com.melletor.autoanim

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

typealias StudioRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Bytes of one NV12 frame at the 16:9 export size (640 x 360). */
const val FRAME_BYTES = 640 * 360 * 3 / 2

/** Robolectric's encoder hands each frame through as it came; [hold] runs before each one. */
fun passThroughEncoder(hold: () -> Unit = {}) = ShadowMediaCodec.addEncoder(
    MediaFormat.MIMETYPE_VIDEO_AVC,
    ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES) { input, output -> hold(); output.put(input) }
)

/** Gives [source] an AAC track of [bytes] lasting [durationUs], as the device's extractor would read it. */
fun audioTrack(source: DataSource, bytes: ByteArray, durationUs: Long) = ShadowMediaExtractor.addTrack(
    source,
    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1).apply { setLong(MediaFormat.KEY_DURATION, durationUs) },
    bytes
)

/** Answers the activity-result request the screen just made with [data] and returns that request. */
fun StudioRule.answer(data: Intent?, result: Int = Activity.RESULT_OK): Intent {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, result, data)
    waitForIdle()
    return request.intent
}

/** Lets the export thread run until [text] shows on the screen. */
fun StudioRule.awaitText(text: String, substring: Boolean = false) {
    val end = System.currentTimeMillis() + 60_000
    while (onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}
