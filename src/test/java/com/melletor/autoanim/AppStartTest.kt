/*
 * Launches MainActivity under Robolectric with native rendering on a 400 × 1200 dp screen. It
 * checks that the title, the export and record buttons and two character names are displayed, then
 * saves the drawn window as a PNG and prints every text in the semantics tree.
 */
package com.melletor.autoanim

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app starts: MainActivity shows the studio screen. Also the README's start command: it saves
 * the drawn screen as target/autoanim-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheStudioScreen() {
        rule.onNodeWithText("AutoAnim").assertIsDisplayed()
        rule.onNodeWithText("Export MP4").assertIsDisplayed()
        rule.onNodeWithText("RECORD ANIMATION WITH VOICE").assertIsDisplayed()
        // A character name can match more than one node, which onNodeWithText would reject, so
        // only the first match is checked.
        rule.onAllNodesWithText("Alex")[0].assertIsDisplayed()
        rule.onAllNodesWithText("Maya")[0].assertIsDisplayed()

        val screen = rule.activity.window.decorView.drawToBitmap()
        // The path is relative to the working directory, and the stream throws if the target
        // directory does not exist.
        File("target/autoanim-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An empty substring matches every node with any text. The unmerged tree keeps texts
        // inside merged controls as nodes of their own, and each node's list of texts is flattened
        // into one list.
        val texts = rule.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("Screen saved to target/autoanim-screen.png; visible texts:\n" + texts.joinToString("\n"))
    }
}
