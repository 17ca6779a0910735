/*
 * Opens VideoExportActivity as an export would, taps its Share button and checks what gets shared.
 * Each call to the share helper launches and then closes its own activity, and an empty compose
 * rule attaches to whatever that launch shows. The helper passes the video Uri as the "video_uri"
 * extra, runs an optional check on the live activity, then pulls EXTRA_STREAM out of the chooser's
 * wrapped EXTRA_INTENT. The tests cover a cached file Uri, a content Uri and a missing extra.
 */
package com.melletor.autoanim

import android.content.Intent
import android.net.Uri
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** The player screen that an export opens: it plays the video and shares it. */
@RunWith(RobolectricTestRunner::class)
class VideoExportScreenTest {
    /**
     * Has no activity of its own; the screens come from ActivityScenario.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Opens the player as an export does, taps Share and returns the shared Uri, if any. */
    private fun share(videoUri: String?, check: (VideoExportActivity) -> Unit = {}): Uri? {
        // A null Uri leaves the extra out altogether rather than setting it empty.
        val intent = Intent(context, VideoExportActivity::class.java).apply { videoUri?.let { putExtra("video_uri", it) } }
        var shared: Uri? = null
        ActivityScenario.launch<VideoExportActivity>(intent).use { scenario ->
            rule.onNodeWithText("Share").performClick()
            scenario.onActivity { activity ->
                check(activity)
                // The chooser wraps the share intent in EXTRA_INTENT; if no activity was started,
                // the result stays null.
                shadowOf(activity).nextStartedActivity?.let { chooser ->
                    @Suppress("DEPRECATION")
                    shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)
                }
            }
        }
        return shared
    }

    @Test
    fun playsTheExportedFileAndSharesItThroughTheFileProvider() {
        // Gives the player an existing, non-empty file in the cache directory.
        val video = File(context.cacheDir, "export.mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        val shared = share(Uri.fromFile(video).toString()) { activity ->
            val player = activity.window.decorView.allViews.filterIsInstance<VideoView>().single()
            val shadow = org.robolectric.shadow.api.Shadow.extract<ShadowVideoView>(player)
            assertEquals(video.absolutePath, shadow.videoPath)
            // The player gets the file's absolute path and has been started.
            assertEquals(ShadowVideoView.START, shadow.currentVideoState)
        }
        // A file in the cache is shared as a content Uri under the app's fileprovider authority,
        // with the path segment "cache".
        assertEquals(Uri.parse("content://com.melletor.autoanim.fileprovider/cache/export.mp4"), shared)
    }

    @Test
    fun sharesAContentUriAsItIs() {
        // A content Uri is shared unchanged.
        assertEquals(Uri.parse("content://media/external/video/7"), share("content://media/external/video/7"))
    }

    @Test
    fun saysSoWhenThereIsNothingToShare() {
        // Without a Uri the screen shows a message and starts no chooser, so the result is null.
        assertEquals(null, share(null) { rule.onNodeWithText("No video to play.").assertExists() })
        assertEquals("Video file unavailable to share.", ShadowToast.getTextOfLatestToast())
    }
}
