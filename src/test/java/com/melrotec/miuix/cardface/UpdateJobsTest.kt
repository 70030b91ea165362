/*
 * Drives MainActivity under Robolectric against ReleaseStandIn, which serves app version 2.0.0 a
 * newest release of 2.1.0 by default. The tests cover the update check at launch, the checks on
 * the About and Version pages, download and install, and the changelog. start writes the prefs and
 * then builds the activity. tap finds a clickable node by its text prefix and scrolls to reach it.
 * settleUntil keeps settling until a condition holds. Each test wraps the server in use, so the
 * URL property is restored even when an assertion fails.
 */
package com.melrotec.miuix.cardface

import android.app.Activity
import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import com.melrotec.miuix.cardface.ComposeProbe.click
import com.melrotec.miuix.cardface.ComposeProbe.dump
import com.melrotec.miuix.cardface.ComposeProbe.nodes
import com.melrotec.miuix.cardface.ComposeProbe.settle
import com.melrotec.miuix.cardface.ComposeProbe.settleUntil
import com.melrotec.miuix.cardface.ComposeProbe.text
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.Updates
import com.melrotec.miuix.cardface.ui.AppModel
import com.melrotec.miuix.cardface.ui.VersionDownloadAndInstall
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update jobs from the app's start against the stand-in release server (app 2.0.0, stand-in newest 2.1.0). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UpdateJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The prefs are written before the activity is built, so the activity starts with them. Only
     * the launch test turns autoCheckUpdate on.
     */
    private fun start(autoCheck: Boolean = false): Activity {
        AppPrefs(app).apply { firstRun = false; autoCheckUpdate = autoCheck }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(120) }
    }

    private fun has(a: Activity, prefix: String) = nodes(a).any { text(it).startsWith(prefix) }

    /** Clicks the first clickable node whose text starts with [prefix], scrolling the page down to find it. */
    private fun tap(a: Activity, prefix: String) {
        // Makes up to 15 attempts. Each attempt that finds no match scrolls by 500 px and settles,
        // then looks again.
        repeat(15) {
            nodes(a).firstOrNull { text(it).startsWith(prefix) && it.config.contains(SemanticsActions.OnClick) }
                ?.let { click(it); settle(); return }
            // Scrolls the last node in the tree that offers ScrollBy.
            nodes(a).last { it.config.contains(SemanticsActions.ScrollBy) }.config[SemanticsActions.ScrollBy].action!!(0f, 500f)
            settle(10)
        }
        // Reached only after all 15 scrolls fail, and dumps the screen so the failure shows what
        // was there.
        error("nothing to click starting '$prefix':\n" + dump(a))
    }

    /** From the app's start: 设置 → [page] → 检查更新. */
    private fun checkOn(page: String): Activity = start().also { tap(it, "设置"); tap(it, page); tap(it, "检查更新") }

    @Test
    fun launchCheckTellsOfANewerReleaseOnly() {
        // The first block expects the newer-release line for v2.1.0. In the second, absence cannot
        // be awaited. So the test waits until the server has logged a request, then sleeps and
        // settles so the response has been handled before it asserts nothing appeared.
        ReleaseStandIn().use { start(autoCheck = true).let { a -> settleUntil { has(a, "发现新版本 v2.1.0") } } }
        ReleaseStandIn(ReleaseStandIn.UP_TO_DATE).use { s ->
            val a = start(autoCheck = true)
            settleUntil { s.listRequests() > 0 }
            Thread.sleep(300); settle(30)
            assertFalse(has(a, "发现新版本"))
        }
    }

    @Test
    fun aboutCheckShowsNewerReleaseUpToDateOrFailure() {
        ReleaseStandIn().use { s ->
            checkOn("关于应用").let { a -> settleUntil { has(a, "发现新版本 v2.1.0") } }
            // Stopping the server on the same port makes the next check fail to connect, which
            // should show the failure text.
            s.stop()
            checkOn("关于应用").let { a -> settleUntil { has(a, "检查失败") } }
        }
        ReleaseStandIn(ReleaseStandIn.UP_TO_DATE).use {
            checkOn("关于应用").let { a -> settleUntil { has(a, "当前 v2.0.0 已经是最新版本") } }
        }
    }

    @Test
    fun versionCheckShowsNewerReleaseNothingOrFailure() {
        ReleaseStandIn().use { s ->
            val a = checkOn("版本 v")
            settleUntil { has(a, "发现新版本 v2.1.0") }
            // Alongside the newer release, the Version page shows the current version and the
            // in-app download entry.
            assertTrue(has(a, "当前 v2.0.0") && nodes(a).any { "应用内下载并安装更新" in text(it) })
            s.stop()
            checkOn("版本 v").let { b -> settleUntil { has(b, "检查更新失败") } }
        }
        ReleaseStandIn(ReleaseStandIn.UP_TO_DATE).use { s ->
            val a = checkOn("版本 v")
            // Waits until a request was served and the fetching label is gone, so the absence
            // check below runs on a finished check.
            settleUntil { s.listRequests() > 0 && !has(a, "检查更新 正在获取") }
            settle(30)
            assertFalse(has(a, "发现新版本") || has(a, "检查更新失败"))
        }
    }

    @Test
    fun updateNowDownloadsWithProgressThenInstallsThroughTheFileProvider() {
        // runBlocking lets the test call fetchLatest and the download job directly, without going
        // through the UI.
        ReleaseStandIn().use { runBlocking {
            ComposeProbe.resetFileProviderCache()
            val release = Updates.fetchLatest()!!
            val seen = mutableListOf<Int>()
            // A hand-made MutableState records every value written to it. The test can then see
            // that 100 was reached, even though the job leaves the value at -1.
            val progress = object : MutableState<Int> {
                override var value = -1
                    set(v) { field = v; seen += v }
                override fun component1() = value
                override fun component2(): (Int) -> Unit = { value = it }
            }
            val pending = mutableStateOf<Updates.Release?>(release)
            // The first run has no install permission, so the job opens the unknown-sources
            // settings screen instead of installing.
            VersionDownloadAndInstall(AppModel(app), app, release, progress, pending)()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            // With permission granted, a second run starts the APK install intent. Querying its
            // content URI returns columns 0 and 1, which must be update.apk and the cached file's
            // length.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            VersionDownloadAndInstall(AppModel(app), app, release, progress, pending)()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", intent.type)
            val file = File(app.cacheDir, "update.apk")
            app.contentResolver.query(intent.data!!, null, null, null, null)!!.use { c ->
                c.moveToFirst()
                assertEquals("update.apk" to file.length(), c.getString(0) to c.getLong(1))
            }
            val apk = file.readBytes()
            // Reads the first zip entry as text. It must name version 2.1.0, which is the APK the
            // server served.
            val manifest = ZipInputStream(apk.inputStream()).use { z -> z.nextEntry; z.readBytes().decodeToString() }
            assertTrue("versionName=\"2.1.0\"" in manifest)
            // After a finished install, pending must be cleared.
            assertTrue(100 in seen && progress.value == -1)
            assertNull(pending.value)
        } }
    }

    @Test
    @Config(qualifiers = "w360dp-h2400dp-mdpi")
    fun changelogGroupsBodiesNewestFirstAndRetriesAfterFailure() {
        ReleaseStandIn().use { s ->
            s.stop()
            val a = start()
            tap(a, "设置"); tap(a, "版本 v"); tap(a, "金丝雀迭代日志")
            settleUntil { has(a, "获取更新日志失败") }
            s.start()
            tap(a, "重试")
            settleUntil { has(a, "v1.9.0") }
            assertFalse(has(a, "获取更新日志失败"))
            // Sorting by top position checks the on-screen order, newest first.
            val order = nodes(a).filter { text(it) in setOf("v2.1.0", "v2.0.0", "v1.9.0") }.sortedBy { it.boundsInRoot.top }
            assertEquals(listOf("v2.1.0", "v2.0.0", "v1.9.0"), order.map { text(it) })
            val titles = nodes(a).map { text(it) }
            // 2.1.0's "## 修复问题" and "## 其他" sections, grouped under the page's headings
            assertTrue(titles.containsAll(listOf("新增功能", "修改问题", "其他", "更新内容", "应用内下载并安装更新")))
        }
    }
}
