/*
 * Builds the about page as one lazily composed column: an app header card, an update section, a
 * help section and four fixed sections, with a result dialog drawn after the list. The update
 * state (a checking flag, a title and summary pair for the dialog, and the auto-check toggle) is
 * created here and passed down as MutableState objects to AboutCardContent, which can write them.
 * This screen only reads the dialog pair, to show InfoDialog or to clear it. Navigation goes
 * entirely through the callbacks, and the optional ones do nothing by default.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.BankCards
import top.yukonga.miuix.kmp.icon.extended.Info
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

// About page: app card, version and update section, help section, static info items and a result dialog.
@Composable
fun AboutScreen(
    model: AppModel, innerPadding: PaddingValues, onBack: () -> Unit,
    onOpenGuide: () -> Unit = {}, onOpenFaq: () -> Unit = {}, onOpenChangelog: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // The scope is bound to this composable, so coroutines launched through it in AboutCardContent
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val prefs = model.prefs
    // remember has no keys, so the version name is read once for as long as this composable stays
    // in composition. The same string feeds both the header line and AboutCardContent.
    val version = remember { DeviceBridge.versionName(ctx) }
    val checking = remember { mutableStateOf(false) }
    // Holds a title and summary pair, and null means no dialog. The State object itself goes to
    // AboutCardContent so the child can set it, while dialog is a delegate over the same state for
    // reading and clearing it here.
    val dialogState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var dialog by dialogState
    // Seeded from prefs only on first composition, so a later change to prefs.autoCheckUpdate made
    // elsewhere does not reach this state while the screen stays composed.
    val autoCheck = remember { mutableStateOf(prefs.autoCheckUpdate) }

    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding() + 28.dp),
    ) {
        // The fixed string keys keep each item's identity stable across recompositions, and they
        // must stay unique within this list because LazyColumn rejects duplicate keys.
        item(key = "header") { BackHeader("关于", onBack) }

        // 头部卡片：图标 + 名称 + 版本
        item(key = "app") {
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircleIcon(MiuixIcons.BankCards, MiuixTheme.colorScheme.primaryContainer, MiuixTheme.colorScheme.onPrimaryContainer, 60.dp, 32.dp)
                    Spacer(Modifier.size(14.dp))
                    Column {
                        Text("卡面工坊", style = MiuixTheme.textStyles.headline2, color = MiuixTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                        // Only the part after "v" comes from the runtime version, and the rest of
                        // the line is fixed text.
                        Text("v$version · 内部 2.0.0.20 · Miuix 重制版", style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "把小米智能卡里千篇一律的卡面换成你喜欢的图片。\n" +
                        "基于原版「DIY NFC卡面图片」v2.4 重写：界面换成 Miuix（HyperOS 风格），图片缩放换成 Lanczos3（不再有锯齿），替换图通过 file:// 直接交给卡包加载。",
                    style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                )
                Spacer(Modifier.height(12.dp))
                // 标签
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MiniTag("LSPosed 模块"); MiniTag("Kotlin + Compose"); MiniTag("Miuix 0.9.4")
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "重构者：Example Maker（示例作者）", style = MiuixTheme.textStyles.footnote1,
                    color = MiuixTheme.colorScheme.primary, fontWeight = FontWeight.Medium,
                )
            }
        }

        // 版本与更新（设置 / 检查更新 / 最近更新记录）
        item(key = "project") {
            Column {
                SmallTitle("版本与更新")
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(vertical = 4.dp)) {
                    // The state holders are passed instead of their values, so the update logic
                    // can change checking, the dialog pair and the toggle, and this screen
                    // recomposes when it does.
                    AboutCardContent(ctx, model, version, scope, onOpenChangelog, prefs, checking, dialogState, autoCheck)
                }
            }
        }

        // 帮助与反馈
        item(key = "help") {
            Column {
                SmallTitle("帮助与反馈")
                // Zero inner margin lets the preference rows span the full card, and the divider
                // is inset 16dp instead.
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(0.dp)) {
                    ArrowPreference(
                        title = "使用说明", summary = "从启用模块到换卡面的完整步骤",
                        onClick = onOpenGuide,
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MiuixTheme.colorScheme.dividerLine)
                    ArrowPreference(
                        title = "常见问题", summary = "不生效、卡面不刷新、权限问题",
                        onClick = onOpenFaq,
                    )
                }
            }
        }

        // These four sections take prebuilt content lambdas from ComposableSingletons and receive
        // no state or callbacks from this function.
        item(key = "features", content = ComposableSingletons.featureItem)

        item(key = "oss", content = ComposableSingletons.openSourceItem)

        item(key = "compat", content = ComposableSingletons.compatibilityItem)

        item(key = "footer", content = ComposableSingletons.footerItem)
    }

    // When dialog is null, show is false and orEmpty passes empty strings. Dismissing sets the
    // pair back to null, which hides the dialog on the next recomposition.
    InfoDialog(show = dialog != null, title = dialog?.first.orEmpty(), summary = dialog?.second.orEmpty(), onDismiss = { dialog = null })
}
