/*
 * Renders the body of an update dialog and parses release notes into grouped sections. The text
 * and the download button both read one shared progress state, where -1 means idle and 0 to 100 is
 * a download percentage. Clicking the download button runs startDownload, which sets that state to
 * 0 before launching the download coroutine, so later clicks fall through its guard. The changelog
 * parser is separate from the dialog and returns ordered ChangelogGroup values.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.Updates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun VersionDialogContent(
    release: Updates.Release,
    progress: MutableState<Int>,
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    pendingRelease: MutableState<Updates.Release?>
) {
    // A non-negative progress is the download percentage; -1 means no download is running.
    Text(
        text = if (progress.value >= 0) "正在下载… ${progress.value}%" else release.body.ifBlank { "暂无更新说明" },
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        style = MiuixTheme.textStyles.footnote1
    )
    Spacer(Modifier.height(12.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        TextButton(
            text = "取消",
            onClick = {
                pendingRelease.value = null
                progress.value = -1
            },
            modifier = Modifier.weight(1f)
        )
        // A blank URL is checked first, so its label wins even while progress is non-negative.
        val label = when {
            release.downloadUrl.isBlank() -> "打不开下载地址"
            progress.value >= 0 -> "下载中…"
            else -> "下载并安装"
        }
        TextButton(
            text = label,
            onClick = { startDownload(release, scope, progress, model, context, pendingRelease) },
            modifier = Modifier.weight(1f)
        )
    }
}

private fun startDownload(
    release: Updates.Release,
    scope: CoroutineScope,
    progress: MutableState<Int>,
    model: AppModel,
    context: Context,
    pendingRelease: MutableState<Updates.Release?>
) {
    // Ignore the click when there is no URL or a download is already running
    if (release.downloadUrl.isBlank() || progress.value >= 0) {
        return
    }
    // Progress is set before the coroutine starts, so a quick second click already meets the guard
    // above.
    progress.value = 0
    scope.launch { VersionDownloadAndInstall(model, context, release, progress, pendingRelease)() }
}

/**
 * Each "##" heading opens a group, and every other non-blank line not starting with "#" becomes an
 * item, with a leading "- " or "* " removed; items before any heading go to "更新内容".
 */
internal fun parseChangelog(body: String): List<ChangelogGroup> {
    val groups = LinkedHashMap<String, MutableList<String>>()
    var current: String? = null
    for (line in body.lineSequence()) {
        val trimmed = line.trim()
        if (trimmed.startsWith("##")) {
            val title = trimmed.removePrefix("##").trim()
            current = when {
                // The checks run in order, so "修复新增" maps to "新增功能"; "### 新增" also lands here,
                // since only "##" is stripped.
                title.contains("新增") || title.contains("功能") -> "新增功能"
                title.contains("修复") || title.contains("修改") || title.contains("Bug") || title.contains("bug") || title.contains("问题") -> "修改问题"
                title.contains("更新") -> "更新内容"
                title.isNotBlank() -> title
                else -> "更新内容"
            }
            // The group is created even when empty, so the LinkedHashMap keeps headings in
            // first-seen order; empty groups are dropped at the end.
            current?.let { groups.getOrPut(it) { mutableListOf() } }
        } else if (trimmed.isNotBlank() && !trimmed.startsWith("#")) {
            val item = trimmed.removePrefix("- ").removePrefix("* ").trim()
            if (item.isNotEmpty()) {
                val key = current ?: "更新内容"
                groups.getOrPut(key) { mutableListOf() }.add(item)
            }
        }
    }
    // The three known titles rank 0 to 2 and any other title ranks 3, so ["其他", "修改问题"] sorts to
    // ["修改问题", "其他"]; sortedBy is stable, so unknown titles keep their first-seen order.
    fun sortKey(title: String): Int {
        val rank = listOf("新增功能", "修改问题", "更新内容")
        return rank.indexOf(title).takeIf { it >= 0 } ?: rank.size
    }
    return groups.entries.sortedBy { sortKey(it.key) }
        .map { ChangelogGroup(it.key, it.value) }
        .filter { it.lines.isNotEmpty() }
}
