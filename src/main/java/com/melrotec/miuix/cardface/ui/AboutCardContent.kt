/*
 * Builds the rows of the about card and the update actions behind them. Checking for updates and
 * showing the announcement both fetch the latest release on the IO dispatcher, then write a
 * title-and-body pair into the shared `info` state. The `checking` flag is shared between
 * `checkUpdate` and the update row's summary, so the row shows progress while a fetch runs. The
 * auto-check switch writes both its state and the stored preference.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.Updates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 检查更新：在 IO 线程获取最新发布，与当前版本比较后把「标题 → 内容」写入弹窗状态。
 * 正在检查时忽略重复调用。
 */
private fun checkUpdate(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    currentVersion: String,
    info: MutableState<Pair<String, String>?>,
) {
    // The flag is set before the coroutine is launched, so a second tap, even before the fetch
    // starts, is dropped until the result arrives.
    if (checking.value) return
    checking.value = true
    scope.launch {
        val release = withContext(Dispatchers.IO) { Updates.fetchLatest() }
        // The flag is cleared before the outcome is handled, so the failure path also re-enables
        // checking.
        checking.value = false
        if (release == null) {
            info.value = "检查更新" to "检查失败，请检查网络后重试。"
            return@launch
        }
        // A blank version name counts as up to date. For example, with release "1.2.0", current
        // "1.1.0" and `isNewer` true, the title becomes "发现新版本 v1.2.0".
        info.value = if (release.versionName.isNotBlank() && Updates.isNewer(
                release.versionName,
                currentVersion
            )
        ) {
            "发现新版本 v${release.versionName}" to
                "当前版本：v$currentVersion\n最新版本：v${release.versionName}\n\n" +
                "${release.body.ifBlank { "暂无更新说明" }}\n\n" +
                "项目地址：${release.htmlUrl}"
        } else {
            "已是最新版本" to
                "当前 v$currentVersion 已经是最新版本。"
        }
    }
}

/**
 * 「更新公告」：在 IO 线程获取最新发布的更新说明并写入弹窗状态；取不到时给出提示。
 */
private fun showAnnouncement(
    scope: CoroutineScope,
    info: MutableState<Pair<String, String>?>,
) {
    scope.launch {
        val release = withContext(Dispatchers.IO) { Updates.fetchLatest() }
        if (release == null) {
            info.value = "更新公告" to "获取失败，请检查网络后重试。"
        } else {
            // A blank release body is replaced by a placeholder so the dialog never shows empty
            // text.
            info.value = "更新公告 · v${release.versionName}" to (release.body.ifBlank { "暂无更新说明" })
        }
    }
}

/** 圆角小标签。 */
@Composable
internal fun MiniTag(text: String) {
    // `RoundedCornerShape(50)` takes a percentage, which gives a pill shape. Clip comes before
    // background so the fill follows the rounded corners.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(MiuixTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        style = MiuixTheme.textStyles.footnote2,
    )
}

/** 「关于」卡片内容：项目地址 / 检查更新 / 更新公告 / 自动检查开关。 */
@Composable
internal fun ColumnScope.AboutCardContent(
    context: Context,
    model: AppModel,
    currentVersion: String,
    scope: CoroutineScope,
    onShowAnnouncement: () -> Unit,
    preferences: AppPrefs,
    checking: MutableState<Boolean>,
    info: MutableState<Pair<String, String>?>,
    autoCheck: MutableState<Boolean>,
) {
    ArrowPreference(
        title = "项目地址",
        summary = "git.example/author/project",
        onClick = { openUrl(context, model, "https://git.example/author/project") },
    )
    HorizontalDivider()
    ArrowPreference(
        title = "检查更新",
        summary = if (checking.value) "正在检查…" else "当前版本 v$currentVersion",
        onClick = { checkUpdate(scope, checking, currentVersion, info) },
    )
    HorizontalDivider()
    ArrowPreference(
        title = "更新公告",
        summary = "查看历史版本的更新日志",
        onClick = onShowAnnouncement,
    )
    HorizontalDivider()
    SwitchPreference(
        title = "自动检查更新",
        summary = "启动时检查 GitHub 最新版本",
        checked = autoCheck.value,
        onCheckedChange = {
            autoCheck.value = it
            preferences.autoCheckUpdate = it
        },
    )
}
