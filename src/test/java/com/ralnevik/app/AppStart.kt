package com.ralnevik.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Start of the program on the host: the backend replacement from stubs/ runs, the base-URL setting points
 * at it, MainActivity starts, and the first screen's texts are printed (and drawn to target/app-start.png).
 * Not a test (surefire's default includes skip it); run it with
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.demo=true]
 * -Dstart.demo=true first stores the session of a new demo account, so the main tabs show instead of sign-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        println("Backend replacement: ${TestBackend.use().baseUrl}")
        if (System.getProperty("start.demo") == "true") signIn(newAccount("演示")) else signOut()
        launchApp().use {
            compose.waitUntil(20_000) { texts().isNotEmpty() }
            Thread.sleep(1_000)     // let the first screen's data arrive over HTTP
            compose.waitForIdle()
            println("Screen texts:")
            texts().forEach { println("  $it") }
            runCatching {
                val image = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
                val file = File("target/app-start.png").absoluteFile
                file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }.onFailure { println("No screenshot (Robolectric's native graphics did not run here): $it") }
        }
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        }
}
