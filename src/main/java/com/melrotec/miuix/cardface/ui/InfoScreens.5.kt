package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
private fun AboutLine(title: String, content: String) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(title, style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
        Text(content, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }
}

// ===== 卡面黑名单 =====
@Composable
fun BlacklistScreen(model: AppModel, innerPadding: PaddingValues, onBack: () -> Unit) {
    val prefs = model.prefs
    // This scope is cancelled when the screen leaves composition, so a tap's write and refresh can
    // be cut short if the user navigates away at once.
    val scope = rememberCoroutineScope()
    // 黑名单列表随 prefs.revision 重新读取,读取失败时显示为空列表
    val revision = prefs.revision
    val list = remember(revision) { runCatching { prefs.blacklistedCardFaces() }.getOrElse { emptyList() } }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "header") { BackHeader("卡面黑名单", onBack) }
        if (list.isEmpty()) {
            item(key = "empty") { EmptyHint("还没有被除名的卡面\n在「应用管理」里给卡面点「屏蔽」后会出现在这里", Modifier.padding(32.dp)) }
        } else {
            // Keys are the card URLs, and LazyColumn throws on duplicate keys, so two entries with
            // the same url would crash the list. A url equal to "header" would also clash with the
            // header item.
            items(list.size, key = { list[it].url }) { index ->
                val item = list[index]
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), insideMargin = PaddingValues(16.dp)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The weighted name takes the leftover width and ellipsizes, so the
                            // tag keeps its full size.
                            Text(item.name, style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = true))
                            // The tag appears whenever any of the three fields is non-null,
                            // whatever its value, so a stored false still shows it.
                            if (item.nsfw != null || item.sensitive != null || item.potentiallySensitive != null) ExclusionTag("敏感")
                        }
                        // A blank uploader is skipped, so the card gets no empty line.
                        if (item.uploader.isNotBlank()) {
                            Text(item.uploader, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The failure is only logged and the refresh still runs,
                                        // so the list always re-reads whatever the store now
                                        // holds.
                                        runCatching { prefs.removeRecentBlacklist(item.identity, prefs.settings().maxRecentBlacklist) }
                                            .onFailure { android.util.Log.w("BlacklistScreen", "上移黑名单项失败", it) }
                                        model.onRefresh()
                                    }
                                },
                                insideMargin = PaddingValues(horizontal = 8.dp, vertical = 3.dp),
                                colors = ButtonDefaults.buttonColors(),
                            ) { Text("上移", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                            // The spacer pushes the remove button to the far end, away from
                            // move-up.
                            Spacer(Modifier.weight(1f))
                            Button(
                                onClick = {
                                    scope.launch {
                                        // As with the move-up action, failure is logged and the
                                        // refresh runs regardless, so an item that could not be
                                        // removed simply stays listed.
                                        runCatching { prefs.removeBlacklist(item.identity) }
                                            .onFailure { android.util.Log.w("BlacklistScreen", "移除黑名单项失败", it) }
                                        model.onRefresh()
                                    }
                                },
                                insideMargin = PaddingValues(horizontal = 8.dp, vertical = 3.dp),
                                colors = ButtonDefaults.buttonColors(),
                            ) { Text("移出", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
}
