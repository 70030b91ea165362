/*
 * Version-screen actions for a Compose settings page: an update check, an announcement fetch, a
 * link opener and the preference rows that trigger them. The caller owns shared MutableState
 * holders for the in-progress flag, the title/message pair for an info dialog, the release
 * awaiting install and the auto-check switch. Network lookups run on Dispatchers.IO, and their
 * results are written back to those holders inside the caller's scope, which redraws the screen.
 * The rows composable wires the update-check action directly, while the announcement row simply
 * forwards to the caller's callback.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.Updates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

private fun isChecking(state: MutableState<Boolean>): Boolean = state.value

private fun setChecking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun info(state: MutableState<Pair<String, String>?>) = state.value

private fun autoCheckEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoCheckEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingUpdate(state: MutableState<Updates.Release?>) = state.value

private fun selectedIndex(state: MutableState<Int>): Int = state.value

internal fun setSelectedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Any exception thrown while starting the VIEW intent, such as no activity being able to handle
 * the URL, becomes a user notification instead of a crash.
 */
internal fun openUrl(context: Context, model: AppModel, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure { model.notify("没有可打开链接的应用") }
}

private fun checkUpdate(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    versionName: String,
    info: MutableState<Pair<String, String>?>,
    pendingUpdate: MutableState<Updates.Release?>,
) {
    // Ignore repeated requests while a check is already running.
    if (isChecking(checking)) return
    // The flag is set before the coroutine launches, so a second tap arriving before the lookup
    // starts is also ignored.
    checking.value = true
    scope.launch {
        val release = withContext(Dispatchers.IO) { VersionCheckUpdateLatest()() }
        // The flag is cleared before the result is dispatched, so the summary reverts even when
        // the lookup fails.
        checking.value = false
        // A null result means failure. A non-blank version that Updates.isNewer reports as newer
        // goes to pendingUpdate and leaves info untouched. Anything else, including a blank
        // version string, reports that the app is up to date.
        when {
            release == null -> info.value = "检查更新" to "检查失败，请检查网络后重试。"
            release.versionName.isNotBlank() && Updates.isNewer(release.versionName, versionName) ->
                pendingUpdate.value = release

            else -> info.value = "已是最新版本" to "当前 v$versionName 已经是最新版本。"
        }
    }
}

private fun showAnnouncement(scope: CoroutineScope, info: MutableState<Pair<String, String>?>) {
    scope.launch {
        val release = withContext(Dispatchers.IO) { VersionShowAnnouncementLatest()() }
        // A null result shows a failure message. Otherwise the title carries the release version,
        // and a blank body is replaced with a placeholder text.
        info.value = if (release == null) {
            "更新公告" to "获取失败，请检查网络后重试。"
        } else {
            "更新公告 · v${release.versionName}" to release.body.ifBlank { "暂无更新说明" }
        }
    }
}

@Composable
private fun versionScreenItems(
    versionName: String,
    scope: CoroutineScope,
    onAnnouncement: () -> Unit,
    prefs: AppPrefs,
    checking: MutableState<Boolean>,
    info: MutableState<Pair<String, String>?>,
    pendingUpdate: MutableState<Updates.Release?>,
    autoCheck: MutableState<Boolean>,
    card: ColumnScope,
) {
    ArrowPreference(
        title = "检查更新",
        summary = if (isChecking(checking)) "正在检查…" else "当前版本 v$versionName",
        onClick = { checkUpdate(scope, checking, versionName, info, pendingUpdate) },
    )
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MiuixTheme.colorScheme.dividerLine)
    ArrowPreference(
        title = "更新公告",
        summary = "查看历史版本的更新日志",
        onClick = onAnnouncement,
    )
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MiuixTheme.colorScheme.dividerLine)
    SwitchPreference(
        checked = autoCheckEnabled(autoCheck),
        onCheckedChange = {
            setAutoCheckEnabled(autoCheck, it)
            prefs.autoCheckUpdate = it
        },
        title = "自动检查更新",
        summary = "启动时检查 GitHub 最新版本",
    )
}
