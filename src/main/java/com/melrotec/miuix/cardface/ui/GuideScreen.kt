/*
 * Renders a scrollable usage guide: a back header, an intro line, a card of setup steps with an
 * LSPosed help button, and a finish button above a privacy note. Wallet-app status and the saved
 * card count are read once per prefs revision and passed to GuideSteps with the context, coroutine
 * scope and model. The help dialog's visibility is one remembered boolean shared by the help
 * button, the dialog's dismiss action and GuideSteps.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.WalletApps
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun GuideScreen(model: AppModel, innerPadding: PaddingValues, onBack: () -> Unit, onFinish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = model.prefs
    // Recomputed only when prefs.revision changes, so saved pref edits refresh the steps.
    // Any exception from the lookup becomes null and leaves the steps not done instead of breaking the
    // screen.
    val status = remember(prefs.revision) { runCatching { WalletApps.status(context, prefs) }.getOrNull() }
    // Uses the same revision key as status, so a failing read shows zero cards instead of throwing
    // out of composition.
    val cardCount = remember(prefs.revision) { runCatching { prefs.cardFaces().size }.getOrDefault(0) }
    // The MutableState object is kept, not only delegated, so GuideSteps can also open the dialog.
    // The delegate below reads and writes this same state. It has no key, so a prefs revision
    // change does not reset it.
    val lsposedHelp = remember { mutableStateOf(false) }
    var showLsposedHelp by lsposedHelp
    // Only the top and bottom insets of innerPadding are applied; horizontal insets are ignored.
    // An extra 24.dp is added below the last item.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            top = innerPadding.calculateTopPadding(),
            bottom = innerPadding.calculateBottomPadding() + 24.dp,
        ),
    ) {
        item(key = "header") { BackHeader("使用说明", onBack = onBack) }
        item(key = "intro") {
            Text(
                text = "把支持自定义卡面的卡片分享到小米卡工坊，挑选喜欢的样式，挂载模块，点「开始」即可自动执行。",
                color = MiuixTheme.colorScheme.onBackgroundVariant,
                style = MiuixTheme.textStyles.body2,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        item(key = "steps") {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                insideMargin = PaddingValues(20.dp),
            ) {
                // status may be null here, meaning the lookup failed.
                GuideSteps(status, context, scope, model, cardCount, lsposedHelp)
                Spacer(Modifier.height(12.dp))
                PrimaryButton("如何打开 LSPosed", { showLsposedHelp = true }, Modifier.fillMaxWidth())
            }
        }
        item(key = "finish") {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                // onFinish is passed straight through, so this screen does no work of its own
                // before it runs.
                PrimaryButton("开始使用", onFinish, Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "本应用不收集任何数据；替换图只存在本机。",
                    modifier = Modifier.fillMaxWidth(),
                    color = MiuixTheme.colorScheme.onBackgroundVariant,
                    textAlign = TextAlign.Center,
                    style = MiuixTheme.textStyles.footnote2,
                )
            }
        }
    }
    // Explains how to reach a hidden/parasitic LSPosed manager that has no launcher icon.
    InfoDialog(
        showLsposedHelp,
        "本机 LSPosed 是隐藏/寄生管理器",
        "这种模式没有桌面图标，也没有能被第三方 App 打开的入口。\n\n打开方式：\n1. 下拉通知栏；\n2. 点「Android 系统 · Xposed 模块已更新」或「LSPosed」通知；\n3. 在模块列表里启用「卡面工坊」，勾选作用域（小米智能卡）；\n4. 强行停止卡包，再打开卡包把卡面浏览一遍。",
        onDismiss = { showLsposedHelp = false },
    )
}
