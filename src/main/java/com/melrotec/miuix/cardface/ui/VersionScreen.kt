/*
 * Builds the version and update screen as one lazy list: a header with a back action, a card with
 * the app name and installed version, an update group, a project link and a footer. Tapping the
 * check row or switching on auto-check starts a coroutine that calls Updates.checkLatest. The
 * result lands in remembered state that the list and the two dialogs after it both read. A found
 * release opens an overlay dialog, and a failed check opens an info dialog.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.Updates
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.BankCards
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun VersionScreen(model: AppModel, innerPadding: PaddingValues, onBack: () -> Unit, onOpenChangelog: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = model.prefs
    // Read once and kept across recompositions. The same string is shown in the version card, sent
    // to the update check and shown as the current version in the release dialog.
    val versionName = remember { DeviceBridge.versionName(ctx) }

    var checking by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Seeded once from prefs. After that the switch handler writes both this local copy and prefs,
    // so the two stay in step.
    var autoUpdate by remember { mutableStateOf(prefs.autoCheckUpdate) }
    // The state object is kept as its own value, not only through the delegate below.
    // VersionDialogContent can then receive it and read or write the same release that controls
    // whether the dialog shows.
    val updateResultState = remember { mutableStateOf<Updates.Release?>(null) }
    var updateResult by updateResultState
    // Starts at -1 and is set back to -1 when the release dialog is dismissed. The holder is
    // passed whole to VersionDialogContent, like the release state.
    val downloadProgressState = remember { mutableStateOf(-1) }
    var downloadProgress by downloadProgressState

    // Lets the list items open a link with just a URL. It forwards to the three-argument openUrl
    // and adds this screen's context and model.
    fun openUrl(url: String) {
        openUrl(ctx, model, url)
    }

    // 每个分组一个 LazyColumn item
    LazyColumn(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(
        top = innerPadding.calculateTopPadding(),
        bottom = innerPadding.calculateBottomPadding() + 28.dp)
    ) {
        item(key = "header") { BackHeader("版本与更新", onBack) }

        item(key = "version") {
            // 版本卡：图标 + 应用名 + 版本号
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircleIcon(MiuixIcons.BankCards, MiuixTheme.colorScheme.primaryContainer, MiuixTheme.colorScheme.onPrimaryContainer, outer = 56.dp, inner = 30.dp)
                    Spacer(Modifier.size(14.dp))
                    Column {
                        Text("卡面工坊", style = MiuixTheme.textStyles.headline2, fontWeight = FontWeight.Bold, color = MiuixTheme.colorScheme.onSurface)
                        Text("v$versionName · 内部 2.0.0.20", style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                    }
                }
            }
        }

        item(key = "update") {
            Column {
                SmallTitle("更新")
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(vertical = 4.dp)) {
                    ArrowPreference(title = "金丝雀迭代日志", onClick = onOpenChangelog)
                    // Shared by the check row and the auto-check switch. It sets checking before
                    // launching, so the row shows its busy label right away. The network call then
                    // runs in the screen's coroutine scope.
                    val checkUpdate: () -> Unit = {
                        checking = true
                        scope.launch {
                            // Three outcomes. Available stores the release, which opens the dialog
                            // below. UpToDate changes nothing, so the row just drops back to its
                            // idle label. Error stores a title and message pair, which opens the
                            // info dialog.
                            when (val r = Updates.checkLatest(versionName)) {
                                is Updates.UpdateResult.Available -> {
                                    updateResult = r.release
                                }
                                is Updates.UpdateResult.UpToDate -> Unit
                                is Updates.UpdateResult.Error -> {
                                    updateError = "检查更新失败" to "网络错误：${r.message}"
                                }
                            }
                            // Cleared after every outcome, so the label and the fetching hint go
                            // away whatever the result was.
                            checking = false
                        }
                    }
                    // Checking takes priority over a found release. If a release is still pending
                    // and a new check starts, the label reads 检查中 until the check finishes, then
                    // 有新版本 again if a release is still held.
                    val updateLabel = if (checking) "检查中" else if (updateResult != null) "有新版本" else "检查更新"
                    Row(modifier = Modifier.fillMaxWidth().height(58.dp).clickable(onClick = checkUpdate), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f).padding(start = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("检查更新", style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurface)
                            if (checking) Text("正在获取...", style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                        }
                        Text(updateLabel, style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                        Text(" ›", modifier = Modifier.padding(end = 16.dp), style = MiuixTheme.textStyles.body1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                    }
                    // Switching on saves the choice and runs a check at once. Switching off only
                    // saves it.
                    SwitchPreference(title = "自动检查更新", checked = autoUpdate, onCheckedChange = {
                            autoUpdate = it
                            prefs.autoCheckUpdate = it
                            if (it) checkUpdate()
                        })
                }
            }
        }

        item(key = "project") {
            Column {
                SmallTitle("项目")
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(0.dp)) {
                    ArrowPreference(title = "项目地址", summary = "code.example/cardface", onClick = { openUrl("https://code.example/cardface") })
                }
            }
        }

        item(key = "footer") {
            Text("Vibe Coding · 卡面工坊", modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp), style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, textAlign = TextAlign.Center)
        }
    }

    // Shown while a release is held. Dismissing it clears the release and resets the download
    // progress to -1, so a later check starts from a clean state.
    updateResult?.let { release ->
        OverlayDialog(
            show = true,
            title = "发现新版本 v${release.versionName}",
            summary = "当前 v$versionName",
            onDismissRequest = { updateResult = null; downloadProgress = -1 }
        ) {
            // Gets the state holders, the scope, the context and the model. The dialog body works
            // on the same state this screen observes.
            VersionDialogContent(release, downloadProgressState, scope, ctx, model, updateResultState)
        }
    }

    // Shown while an error pair is held. The pair's first and second parts become the title and
    // summary, and dismissing clears it.
    updateError?.let { info ->
        InfoDialog(show = true, title = info.first, summary = info.second, onDismiss = { updateError = null })
    }
}
