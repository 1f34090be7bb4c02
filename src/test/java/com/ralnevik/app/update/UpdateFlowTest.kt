/*
 * Tests the in-app update flow against the test backend's update manifest. With no release, no
 * prompt appears. A newer release is downloaded into cacheDir/updates, checked against its SHA-256
 * and handed to the package installer, passing through the unknown-apps settings page when install
 * permission is missing. Every test starts with no release, an empty updates folder, no signed-in
 * user, unmetered network and install permission granted, then changes one of these. Prompts are
 * awaited by advancing the main looper, so the flow's delays pass in fake time.
 */
package com.ralnevik.app.update

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.ralnevik.app.TestBackend
import com.ralnevik.app.app
import com.ralnevik.app.launchApp
import com.ralnevik.app.signOut
import com.ralnevik.app.waitForText
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * 6000 bytes of repeated text. The tests compare staged files with it byte for byte.
     */
    private val apk = "PK-fake-apk-".repeat(500).toByteArray()
    /**
     * The staging folder, where files are named mojito-<versionCode>.apk.
     */
    private val updates get() = File(app().cacheDir, "updates")

    @Before fun start() {
        TestBackend.use().clearRelease()
        // Removing earlier staged files keeps one test's download from satisfying the next.
        updates.deleteRecursively()
        signOut()
        // Wi-Fi stands for unmetered and mobile for metered. Only the forced-release test switches
        // to mobile.
        network(metered = false)
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
    }

    /**
     * Clears the published release again after the test, so it cannot leak into the next one.
     */
    @After fun clear() = TestBackend.server.clearRelease()

    private fun network(metered: Boolean) {
        val type = if (metered) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
        shadowOf(app().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
    }

    /** Waits for [text], letting the main looper's clock run past the flow's retry delays. */
    private fun await(text: String) = compose.run {
        // Each poll advances the main looper by one second, letting scheduled retries fire.
        // useUnmergedTree finds text inside merged nodes.
        waitUntil(20_000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        waitForText(text)
    }

    private fun absent(text: String) =
        assertTrue(text, compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty())

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun withoutReleaseNoPromptShows() {
        launchApp().use {
            compose.waitForText("立即注册")
            // Three seconds of looper time are advanced first, so a prompt that is going to appear
            // has had a chance to do so before absence is asserted.
            repeat(3) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); compose.waitForIdle() }
            // The trailing space matches the title prefix seen elsewhere as "酒志 3.0.0".
            absent("酒志 ")
            absent("新版本已准备好")
            absent("发现新版本")
        }
    }

    @Test fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        TestBackend.server.publishRelease(30, "3.0.0", apk, changelog = "更快的统计")
        // Withdrawn so that tapping install must first open the settings page.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
        launchApp().use {
            await("新版本已准备好")
            compose.waitForText("酒志 3.0.0")
            compose.waitForText("更快的统计")
            // The staged file must match the published bytes exactly.
            assertEquals(apk.toList(), File(updates, "mojito-30.apk").readBytes().toList())

            // Without the permission the unknown-apps settings page opens first.
            compose.waitForText("立即更新").performClick()
            await("还差一步")
            // nextStartedActivity returns the earliest activity started since the last call, here
            // the settings page.
            val settings = shadowOf(app()).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.ralnevik.app", settings.dataString)

            // Acts as if the user allowed installs in settings, so continuing now starts the
            // installer.
            shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
            compose.waitForText("继续安装").performClick()
            compose.waitForIdle()
            val install = shadowOf(app()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The APK is passed as a content URI from the app's FileProvider, with a read grant,
            // not as a file path.
            assertEquals("content", install.data!!.scheme)
            assertEquals("com.ralnevik.app.fileprovider", install.data!!.authority)
            assertTrue(install.data!!.path!!.endsWith("mojito-30.apk"))
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun forcedReleaseOnMeteredNetworkAsksConsentAndOffersOnlyInstallOrQuit() {
        // Set before launch, so the first check already sees a metered network.
        network(metered = true)
        TestBackend.server.publishRelease(31, "3.1.0", apk, force = true)
        launchApp().use {
            await("发现新版本")
            // On a metered network nothing is downloaded until the user agrees.
            assertFalse(File(updates, "mojito-31.apk").exists())
            compose.waitForText("继续下载").performClick()
            await("新版本已准备好")
            compose.waitForText("立即更新")
            compose.waitForText("退出应用")
            // A forced release offers no "later" button and no close icon, only install or quit.
            absent("稍后")
            assertTrue(compose.onAllNodesWithContentDescription("关闭更新提示").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun releaseNotMatchingItsSha256IsNotOfferedAndItsFileIsDeleted() {
        // The manifest's hash is of other bytes, so the downloaded APK fails verification.
        TestBackend.server.publishRelease(32, "3.2.0", apk, sha256 = sha("other".toByteArray()))
        launchApp().use {
            await("更新下载失败")
            compose.waitForText("安装包校验失败", substring = true)
            compose.waitForText("重试下载")
            absent("立即更新")
            // The failed file is deleted. listFiles() giving null counts as empty.
            assertTrue(updates.listFiles().orEmpty().isEmpty())
        }
    }

    @Test fun stagedApkIsUsedOnlyWhileItStillMatchesTheManifest() {
        // A staged file matching the manifest is offered without downloading (the server's bytes differ).
        val staged = "staged-apk".toByteArray()
        updates.mkdirs()
        File(updates, "mojito-33.apk").writeBytes(staged)
        TestBackend.server.publishRelease(33, "3.3.0", apk, sha256 = sha(staged))
        // The staged file's hash matches, so the prompt appears although the server would serve
        // different bytes.
        launchApp().use { await("新版本已准备好") }

        // A staged file that no longer matches is downloaded again.
        TestBackend.server.publishRelease(33, "3.3.0", apk)
        launchApp().use {
            await("新版本已准备好")
            assertEquals(apk.toList(), File(updates, "mojito-33.apk").readBytes().toList())
        }
    }

    @Test fun missingStagedApkIsDownloadedAgainInsteadOfInstalled() {
        TestBackend.server.publishRelease(34, "3.4.0", apk)
        launchApp().use {
            await("新版本已准备好")
            // The staged file is deleted after the prompt, so install finds it missing.
            File(updates, "mojito-34.apk").delete()
            compose.waitForText("立即更新").performClick()
            await("安装包已失效")
            // No installer activity is started for a missing file.
            assertEquals(null, shadowOf(app()).nextStartedActivity)
            compose.waitForText("重新下载").performClick()
            await("新版本已准备好")
            // The retry stages the file again.
            assertTrue(File(updates, "mojito-34.apk").isFile)
        }
    }
}
