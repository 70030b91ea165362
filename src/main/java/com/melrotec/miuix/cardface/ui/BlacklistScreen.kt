/*
 * Shows a blacklist of card faces as one scrolling column: a back header first, then either a
 * single empty-state item or one card per entry, each card handing the entry, preferences, a
 * shared coroutine scope and the model to BlacklistEntry. AboutLine is a separate two-line title
 * and summary pair.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
internal fun AboutLine(title: String, content: String) {
    // Vertical padding of 6 dp separates stacked AboutLine rows.
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(title, style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
        Text(content, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }
}

// ===== 卡面黑名单 =====
@Composable
fun BlacklistScreen(model: AppModel, innerPadding: PaddingValues, onBack: () -> Unit) {
    val prefs = model.prefs
    // This scope is cancelled when the screen leaves composition, so work that entries launch on
    // it stops then too.
    val scope = rememberCoroutineScope()
    // 黑名单列表随 prefs.revision 重新读取,读取失败时显示为空列表
    val list = remember(prefs.revision) { runCatching { prefs.blacklistedCardFaces() }.getOrElse { emptyList() } }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "header") { BackHeader("卡面黑名单", onBack) }
        if (list.isEmpty()) {
            item(key = "empty", content = ComposableSingletons.emptyBlocklistItem)
        } else {
            // Keys must be unique within the list, so two entries with the same url would make
            // LazyColumn throw.
            items(list.size, key = { list[it].url }) { index ->
                val item = list[index]
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), insideMargin = PaddingValues(16.dp)) {
                    BlacklistEntry(item, prefs, scope, model)
                }
            }
        }
    }
}
