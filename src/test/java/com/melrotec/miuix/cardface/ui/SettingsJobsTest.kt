/*
 * Runs the Settings tab's jobs from MainActivity under Robolectric. The tall screen means tap
 * never has to scroll. settings seeds the prefs, launches the activity and opens the tab. pick
 * answers the document picker the screen just started. Tests check both the row labels and what
 * AppPrefs holds afterwards: clearing, backup and restore through a content URI, the blacklist,
 * the sync mode dialog, the dev pages, and the diagnostics text.
 */
package com.melrotec.miuix.cardface.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import com.melrotec.miuix.cardface.ComposeProbe.byText
import com.melrotec.miuix.cardface.ComposeProbe.click
import com.melrotec.miuix.cardface.ComposeProbe.dump
import com.melrotec.miuix.cardface.ComposeProbe.nodes
import com.melrotec.miuix.cardface.ComposeProbe.settle
import com.melrotec.miuix.cardface.ComposeProbe.settleUntil
import com.melrotec.miuix.cardface.ComposeProbe.text
import com.melrotec.miuix.cardface.MainActivity
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.core.SyncMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings' jobs from the app's start (tab 设置); a tall screen keeps every row composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp-mdpi")
class SettingsJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val card = "http://127.0.0.1:9/face.png"

    private fun settings(): Activity {
        AppPrefs(app).apply { firstRun = false; autoCheckUpdate = false }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(120); tap(it, "设置") }
    }

    private fun has(a: Activity, prefix: String) = nodes(a).any { text(it).startsWith(prefix) }

    /**
     * Does not scroll. A missing row fails at once with a dump of the screen.
     */
    private fun tap(a: Activity, prefix: String) {
        val node = nodes(a).firstOrNull { text(it).startsWith(prefix) && it.config.contains(SemanticsActions.OnClick) }
            ?: error("nothing to click starting '$prefix':\n" + dump(a))
        click(node); settle()
    }

    /** Answers the document picker the screen just launched with [uri]. */
    private fun pick(a: Activity, uri: Uri) {
        val shadow = shadowOf(a)
        // Feeds RESULT_OK with the picked URI back to the last activity started for a result.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)); settle()
    }

    @Test
    fun clearAllCardRecordsKeepsAppearanceSettings() {
        // Clearing must drop the URL and its mapping but keep dark mode, key colour and
        // animations. The row's count must go from 1 to 0.
        AppPrefs(app).apply { addCardUrls(listOf(card)); setReplacement(card, "mine.png"); darkMode = 2; keyColorArgb = Color.RED; animations = false }
        val a = settings()
        tap(a, "清空所有卡面记录 已识别 1 张")
        click(byText(a, "清空")); settle()
        AppPrefs(app).run {
            assertTrue(allCardUrls().isEmpty() && mappingPairs().isEmpty())
            assertEquals(Triple(2, Color.RED, false), Triple(darkMode, keyColorArgb, animations))
        }
        assertTrue(has(a, "清空所有卡面记录 已识别 0 张"))
    }

    @Test
    fun backupThenRestoreShowsTheRestoredValues() {
        AppPrefs(app).apply { addCardUrls(listOf(card)); setReplacement(card, "mine.png"); darkMode = 2 }
        File(ImageStore(app).dir, "mine.png").writeBytes(byteArrayOf(1, 2, 3))
        val a = settings()
        val zip = File(app.cacheDir, "backup.zip")
        val uri = Uri.parse("content://picked/backup.zip")
        // The same zip file backs writes and reads for the picked URI, so the backup written first
        // is the one restored later.
        shadowOf(app.contentResolver).apply { registerOutputStreamSupplier(uri) { zip.outputStream() }; registerInputStreamSupplier(uri) { zip.inputStream() } }
        tap(a, "备份数据"); pick(a, uri)
        settleUntil { has(a, "备份已导出") }

        // Light mode and a cleared list are set in between, so the restore visibly brings back
        // dark mode and one card.
        tap(a, "深色模式"); click(byText(a, "浅色")); settle()
        tap(a, "清空所有卡面记录"); click(byText(a, "清空")); settle()
        assertTrue(has(a, "深色模式 浅色") && has(a, "清空所有卡面记录 已识别 0 张"))

        tap(a, "恢复数据"); pick(a, uri)
        click(byText(a, "恢复"))
        settleUntil { has(a, "清空所有卡面记录 已识别 1 张") }
        assertTrue(has(a, "深色模式 深色"))
        assertEquals("mine.png", AppPrefs(app).replacementFor(card))
    }

    @Test
    fun blacklistRemoveTakesOutTheUrlAndItsRow() {
        AppPrefs(app).addBlacklisted(card)
        val a = settings()
        tap(a, "主界面卡面黑名单 已加入 1 张")
        assertTrue(has(a, card))
        click(byText(a, "移出")); settle()
        assertFalse(card in AppPrefs(app).blacklistedUrls())
        assertFalse(has(a, card))
        assertTrue(has(a, "黑名单是空的"))
    }

    @Test
    fun syncModeDialogOpensAndChangesTheMode() {
        val a = settings()
        // The row shows the current mode's label. AUTO is expected here because the test never
        // sets a sync mode.
        tap(a, "映射同步方式 ${SyncMode.AUTO.label}")
        assertTrue(has(a, "自动：本地 + LSPosed 远程双写"))
        click(byText(a, SyncMode.LOCAL.label)); settle()
        assertEquals(SyncMode.LOCAL, AppPrefs(app).syncMode)
        assertTrue(has(a, "映射同步方式 ${SyncMode.LOCAL.label}"))
    }

    @Test
    fun devPagesOpenFromSettings() {
        val a = settings()
        tap(a, "自定义 hook 点")
        assertTrue(has(a, "保存 hook 点"))
        (a as ComponentActivity).onBackPressedDispatcher.onBackPressed(); settle()
        tap(a, "诊断终端")
        assertTrue(has(a, "su -c 命令"))
    }

    @Test
    fun diagnosticsCountGalleryImagesApartFromCards() {
        AppPrefs(app).addCardUrls(listOf(card))
        listOf("a.png", "b.png").forEach { File(ImageStore(app).dir, it).writeBytes(byteArrayOf(1)) }
        // One recorded card and two files in the gallery directory must be reported as separate
        // counts.
        val text = writeDiagnostics(app, AppPrefs(app), null, "2.0.0").readText()
        assertTrue(text, "卡面数量：1" in text && "图库图片：2" in text)
    }
}
