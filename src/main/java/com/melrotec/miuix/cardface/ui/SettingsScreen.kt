/*
 * Builds the app's settings screen as a lazy list of grouped preference rows that read and write
 * AppPrefs directly, plus the dialogs those rows open. prefs.revision drives the refresh: the
 * wallet status and LSPosed manager lookups are remembered per revision, and the whole list is
 * rebuilt under key(rev). Clicks either change prefs, start coroutines in the screen's scope, or
 * set one of five local state values (info dialog, pending confirmation, theme, dark mode and sync
 * pickers) that the code after the list turns into overlays. A confirmed action runs only after
 * its ConfirmSpec is cleared. The helpers at the bottom format timestamps, write a plain-text
 * diagnostics file into the cache directory and post fire-and-forget notices through the model.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.DemoCards
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.core.LsposedManager
import com.melrotec.miuix.cardface.core.ModuleStatus
import com.melrotec.miuix.cardface.core.PackageOps
import com.melrotec.miuix.cardface.core.SyncMode
import com.melrotec.miuix.cardface.core.ThemeColors
import com.melrotec.miuix.cardface.core.WalletApps
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Ok
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Pairs each stored darkMode value with its label; darkLabel below uses the same 0/1/2 mapping and
 * treats any value other than 1 or 2 as follow-system.
 */
private val DARK_MODE_OPTIONS = listOf(0 to "跟随系统", 1 to "浅色", 2 to "深色")

@Composable
fun SettingsScreen(
    model: AppModel,
    innerPadding: PaddingValues,
    onOpenBlacklist: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenFaq: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenVersion: () -> Unit,
    onOpenPage: (Page) -> Unit,
) {
    val context = LocalContext.current
    val prefs = model.prefs
    val scope = rememberCoroutineScope()
    val rev = prefs.revision

    // runCatching turns any exception from the lookup into null. The module row then shows "读取失败",
    // and the other rows behave as if no wallet was found and nothing was ever reported.
    val status = remember(rev) { runCatching { WalletApps.status(context, prefs) }.getOrNull() }
    // A null here, whether from failure or from no manager being found, selects the fallback
    // summaries and the fallback text in the scope dialog.
    val info = remember(rev) { runCatching { LsposedManager.find(context) }.getOrNull() }
    val walletKind = status?.walletKind
    // Has no key, so the version name is computed once while this screen stays composed and is not
    // refreshed when rev changes.
    val version = remember { DeviceBridge.versionName(context) }

    // Kept as a State object as well as a delegate so that clearHookCacheAction can be handed
    // dialogState and open an info dialog from its coroutine.
    val dialogState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var dialog by dialogState
    // Holds at most one pending confirmation. Setting it again replaces any earlier one that has
    // not been answered.
    var confirm by remember { mutableStateOf<ConfirmSpec?>(null) }
    var pickTheme by remember { mutableStateOf(false) }
    var pickDark by remember { mutableStateOf(false) }
    var pickSync by remember { mutableStateOf(false) }

    // A null uri means the document picker was cancelled, so nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri ?: return@rememberLauncherForActivityResult; scope.launch { exportBackupAndToast(context, prefs, uri, scope, model) } }
    // The picked file is not restored right away: its uri is captured in a ConfirmSpec, and the
    // import coroutine starts only if the user confirms.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri ?: return@rememberLauncherForActivityResult
        confirm = ConfirmSpec("恢复这份备份？", "会覆盖当前设置、映射和图库替换图，恢复后建议重启卡包。", "恢复") {
            scope.launch { importBackupAndToast(context, uri, model, scope) }
        }
    }

    // The rows read prefs directly, so the list is rebuilt under key(rev) when prefs change; the
    // scroll state lives outside it.
    val listState = rememberLazyListState()
    key(rev) { LazyColumn(
        modifier = Modifier.fillMaxWidth(), state = listState,
        contentPadding = PaddingValues(start = 0.dp, top = innerPadding.calculateTopPadding(), end = 0.dp, bottom = innerPadding.calculateBottomPadding() + 28.dp),
    ) {
        item(key = "header", content = SettingsScreenSlots.headerItem)

        item(key = "module") { SettingsGroup("模块与卡包") {
            // Checked in order. For example, a last report 50 hours ago gives 180,000,000 /
            // 86,400,000 = 2, shown as "2 天前". Anything from 24 up to 48 hours shows "1 天前",
            // because the division floors.
            val moduleSummary = when {
                status == null -> "读取失败"
                status.lastHookAt <= 0L -> "未生效 · 打开卡包浏览卡面后自动上报"
                System.currentTimeMillis() - status.lastHookAt < 24 * 3600_000L -> "已生效"
                else -> "上次生效：${((System.currentTimeMillis() - status.lastHookAt) / 86_400_000L).toInt()} 天前"
            }
            ArrowPreference("模块状态", summary = moduleSummary, startAction = SettingsScreenSlots.moduleStatusIcon,
                onClick = {
                    val text = buildString {
                        // A null status counts as LSPosed not detected.
                        append("LSPosed 管理器：" + (if (status?.lsposedInstalled == true) "已安装" else "未检测到")).append('\n')
                        append("卡包应用：" + DeviceBridge.walletLabel(walletKind)).append("\n\n")
                        // Both branches end with a newline, and the finished text is trimmed
                        // before it is shown.
                        if (status != null && status.lastHookAt > 0L) {
                            append("卡包进程最近一次上报：${formatTime(status.lastHookAt)}").append('\n')
                        } else {
                            append("卡包进程还没有上报过：先在 LSPosed 里启用模块并勾选作用域，再打开卡包浏览一遍卡面。\n")
                        }
                    }
                    dialog = "模块状态" to text.trim()
                })
            RowDivider()
            // With no wallet kind the row explains that the wallet is missing. If openWallet
            // returns false it asks the user to open it by hand. A successful launch shows
            // nothing.
            ArrowPreference("卡包应用", summary = DeviceBridge.walletLabel(walletKind), startAction = SettingsScreenSlots.walletAppIcon,
                onClick = {
                    if (walletKind == null) dialog = "没有找到卡包" to "本机没有安装小米智能卡，安装后才能替换卡面。"
                    else if (!DeviceBridge.openWallet(context, walletKind)) dialog = "打不开卡包" to "系统没有返回 ${walletKind.label} 的启动入口，请手动打开。"
                })
            RowDivider()
            val lsposedSummary = when {
                // Order matters: a found manager plus a hook report means the scope is set, and a
                // found manager without a report prompts for the scope. No launchable manager
                // while status still reports LSPosed installed is read as parasitic or hidden
                // mode.
                info != null && (status?.lastHookAt ?: 0L) > 0L -> "管理器：${info.label} · 作用域已勾选"
                info != null -> "管理器：${info.label} · 请在 LSPosed 里勾选小米智能卡"
                status?.lsposedInstalled == true -> "寄生/隐藏模式 · 从 LSPosed 通知打开管理器"
                else -> "未检测到 LSPosed 管理器"
            }
            ArrowPreference("LSPosed 作用域", summary = lsposedSummary, startAction = SettingsScreenSlots.lsposedScopeIcon,
                onClick = {
                    dialog = "启用模块与作用域" to buildString {
                        append("1. 打开你的 LSPosed 管理器（本机可能是寄生 / 隐藏模式，桌面没有图标）。\n")
                        append("2. 在模块列表里启用「卡面工坊」。\n")
                        append("3. 勾选作用域：小米智能卡（com.miui.tsmclient）。\n")
                        append("4. 强行停止小米智能卡，再打开它把卡面浏览一遍。\n")
                        append("5. 回到卡面工坊下拉刷新，就能看到卡面了。\n\n")
                        append("检测到的管理器：")
                        // Prefers the found manager's label and package. Otherwise it falls back
                        // to the same installed/hidden distinction used in the summary.
                        append(info?.let { "${it.label}（${it.packageName}）" }
                            ?: if (status?.lsposedInstalled == true) "寄生/隐藏模式（没有可直接启动的入口，请从通知进入）" else "未检测到")
                    }
                })
            RowDivider()
            // Only opens the sync picker; the choice is applied in the pickSync dialog further
            // down.
            ArrowPreference("映射同步方式", summary = prefs.syncMode.label, onClick = { pickSync = true })
        } }

        item(key = "display") { SettingsGroup("桌面与卡面") {
            // The switch's checked value comes from prefs.hideIcon. Turning it on only opens a
            // confirmation and writes nothing until that is accepted. Turning it off restores the
            // alias, cancels the hidden-entry notification and needs no confirmation.
            SwitchPreference(prefs.hideIcon, { value ->
                if (value) confirm = ConfirmSpec("隐藏桌面图标？", "隐藏后这个应用会从桌面消失，只能从 LSPosed 管理器里的模块设置进入，避免误触。", "隐藏") {
                    prefs.hideIcon = true
                    // If the launcher alias could not be hidden, the pref is rolled back and
                    // visibility is forced back on, so the stored flag matches what the launcher
                    // shows.
                    if (DeviceBridge.setLauncherAliasVisible(context, false)) {
                        PackageOps.postHiddenEntryNotification(context)
                        toast(scope, model, "已隐藏桌面图标（通知栏有入口）")
                    } else {
                        prefs.hideIcon = false
                        PackageOps.setLauncherVisible(context, true)
                        toast(scope, model, "隐藏失败：组件状态未更新，已恢复显示")
                    }
                }
                else { prefs.hideIcon = false; DeviceBridge.setLauncherAliasVisible(context, true); PackageOps.cancelHiddenEntryNotification(context); toast(scope, model, "已恢复桌面图标") }
            }, title = "隐藏桌面图标", summary = "从桌面隐藏，只能从 LSPosed 模块设置进入", startAction = SettingsScreenSlots.hideFromLauncherIcon)
            RowDivider()
            // The count is read at composition and stays current through the key(rev) rebuild.
            ArrowPreference("主界面卡面黑名单", summary = "已加入 ${prefs.blacklistedCardFaces().size} 张", startAction = SettingsScreenSlots.blacklistIcon, onClick = onOpenBlacklist)
        } }

        item(key = "catalog") { SettingsGroup("卡面库") {
            SwitchPreference(prefs.dataSaver, { prefs.dataSaver = it }, title = "省流量模式", summary = "Wi-Fi 下加载原图；移动网络用压缩缩略图，省流量但稍糊", startAction = SettingsScreenSlots.dataSaverIcon)
        } }

        item(key = "appearance") { SettingsGroup("外观") {
            SwitchPreference(prefs.dynamicColor, { prefs.dynamicColor = it }, "动态取色", summary = "跟随壁纸取色（HyperOS 风格）；关闭后使用主题色", startAction = SettingsScreenSlots.dynamicColorIcon)
            RowDivider()
            // Matches the stored key color against each preset by comparing ARGB ints. If none is
            // equal, the color is labelled "自定义".
            val presetName = ThemeColors.presets.firstOrNull { it.color.toArgb() == prefs.keyColorArgb }?.name ?: "自定义"
            val themeHint = if (prefs.dynamicColor) "已开启动态取色，关闭后才能选主题色" else "当前：$presetName"
            // Disabled while dynamic color is on, since the key color is unused then; the summary
            // explains why.
            ArrowPreference(title = if (prefs.dynamicColor) "主题色" else "主题色 · $presetName",
                summary = themeHint, enabled = !prefs.dynamicColor,
                startAction = { Box(Modifier.size(20.dp).background(Color(prefs.keyColorArgb), RoundedCornerShape(50))) },
                onClick = { pickTheme = true })
            RowDivider()
            val darkLabel = when (prefs.darkMode) { 1 -> "浅色"; 2 -> "深色"; else -> "跟随系统" }
            ArrowPreference("深色模式", summary = darkLabel, startAction = SettingsScreenSlots.darkModeIcon, onClick = { pickDark = true })
            RowDivider()
            SwitchPreference(prefs.animations, { prefs.animations = it }, "界面过渡动画", summary = "关闭后页面切换、列表动画立即失效", startAction = SettingsScreenSlots.animationsIcon)
            RowDivider()
            // Sets all four appearance prefs to fixed defaults in one click, with no confirmation.
            ArrowPreference("恢复默认外观", summary = "澎湃蓝主题 + 跟随系统 + 开启动画", startAction = SettingsScreenSlots.resetAppearanceIcon, onClick = {
                prefs.dynamicColor = false; prefs.keyColorArgb = AppPrefs.DEFAULT_KEY_COLOR; prefs.darkMode = 0; prefs.animations = true
                toast(scope, model, "已恢复默认外观")
            })
        } }

        item(key = "cache") { SettingsGroup("数据与维护") {
            // The suggested file name carries the current time in whole seconds, so repeated
            // exports get distinct default names.
            ArrowPreference("备份数据", summary = "导出设置、映射和图库替换图（zip）", startAction = SettingsScreenSlots.backupIcon, onClick = { exportLauncher.launch("卡面工坊备份-${System.currentTimeMillis() / 1000}.zip") })
            RowDivider()
            // Accepts either MIME type so that a backup labelled as generic binary can still be
            // picked.
            ArrowPreference("恢复数据", summary = "从备份 zip 恢复设置、映射和替换图", startAction = SettingsScreenSlots.restoreIcon, onClick = { importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) })
            RowDivider()
            // walletKind may be null here; the action receives it as is.
            ArrowPreference("一键重启卡包", summary = "强制停止并重新打开卡包，让替换立即生效", startAction = SettingsScreenSlots.restartWalletIcon, onClick = { scope.launch { restartWalletAction(context, walletKind, scope, model) } })
            RowDivider()
            ArrowPreference("导出诊断信息", summary = "生成版本、设备、映射数量等信息并分享", startAction = SettingsScreenSlots.diagnosticsIcon, onClick = { scope.launch { shareDiagnosticsAction(context, prefs, status, version, scope, model) } })
            RowDivider()
            // Goes through a confirmation because it force-stops the wallet and needs root. The
            // action gets dialogState so it can report its result in a dialog rather than only a
            // toast.
            ArrowPreference("清除 hook 点缓存", summary = "重新定位卡包里被混淆的方法（需要重启卡包）", startAction = SettingsScreenSlots.clearHookCacheIcon, onClick = {
                confirm = ConfirmSpec("清除 hook 点缓存？", "会删除卡包进程里的方法定位缓存并强制停止卡包。这一步需要 root 权限。", "清除") {
                    scope.launch { clearHookCacheAction(context, walletKind, scope, model, dialogState) }
                }
            })
            RowDivider()
            ArrowPreference("清除图片缓存", summary = "清掉缩略图缓存，不会删除图库里的替换图", startAction = SettingsScreenSlots.clearImageCachesIcon, onClick = {
                confirm = ConfirmSpec("清除图片缓存？", "只清理缓存文件，图库里保存的替换图不受影响。清理后建议重启本应用。", "清除") {
                    scope.launch { clearImageCachesAction(context, scope, model) }
                }
            })
            RowDivider()
            ArrowPreference("清理未替换的卡面", summary = "清掉打开添加卡片页时带出来的原图，已替换的卡面保留", startAction = SettingsScreenSlots.cleanUnmappedIcon, onClick = {
                val unmapped = prefs.allCardUrls().filter { prefs.replacementFor(it) == null }
                if (unmapped.isEmpty()) toast(scope, model, "没有未替换的卡面")
                else confirm = ConfirmSpec("清理 ${unmapped.size} 张未替换卡面？", "只会从卡面列表移除没有替换图的卡片，不影响已经替换的卡面和图库。", "清理") {
                    // Removes the URLs first so that the map snapshot written next reflects the
                    // pruned list. bumpStore then notifies the model.
                    prefs.removeCardUrls(unmapped); CardSync.writeMapSnapshot(context, prefs); model.bumpStore()
                    toast(scope, model, "已清理 ${unmapped.size} 张未替换卡面")
                }
            })
            RowDivider()
            // Read at composition; the key(rev) rebuild keeps it current after changes.
            val total = prefs.allCardUrls().size
            ArrowPreference("清空所有卡面记录", summary = "已识别 $total 张；替换图本身不会被删除", startAction = SettingsScreenSlots.clearAllCardsIcon,
                onClick = {
                    confirm = ConfirmSpec("清空所有卡面记录？", "会清掉首页的卡面列表和全部替换映射（图库里的图片仍然保留）。下次打开卡包浏览后会自动重新识别。", "清空", destructive = true) {
                        // Clears the card list and mappings, rewrites the snapshot from the
                        // now-empty prefs, and clears the images that DemoCards keeps in the
                        // model's store. This is the only confirmation in the screen marked
                        // destructive.
                        prefs.clearCardUrls(); CardSync.writeMapSnapshot(context, prefs); DemoCards.clearImages(model.store); model.bumpStore()
                        toast(scope, model, "已清空卡面记录，打开卡包浏览后会重新识别")
                    }
                })
            // Adds a divider plus a row for each developer page; each row's click passes its Page
            // to onOpenPage.
            listOf(Page.DevHook, Page.DevConsole).forEach { RowDivider(); ArrowPreference(it.title, onClick = { onOpenPage(it) }) }
        } }

        item(key = "about") { SettingsGroup("关于") {
            ArrowPreference("版本 v$version", summary = "内部 2.0.0.20 · 检查更新 / 更新公告", onClick = onOpenVersion)
            RowDivider()
            ArrowPreference("使用说明", onClick = onOpenGuide)
            RowDivider()
            ArrowPreference("常见问题", onClick = onOpenFaq)
            RowDivider()
            ArrowPreference("关于应用", summary = "版本信息 · 开源许可 · 免责声明", startAction = SettingsScreenSlots.aboutIcon, onClick = onOpenAbout)
        } }

        item(key = "footer", content = SettingsScreenSlots.footerItem)
    } }

    // Destructures the title/text pair; dismissing clears dialog, which removes the overlay.
    dialog?.let { (title, text) -> InfoDialog(true, title, text) { dialog = null } }
    // confirm is cleared before onConfirm runs, so an action that opens a new confirmation is not
    // overwritten by the clearing.
    confirm?.let { spec -> ConfirmDialog(true, spec.title, spec.message, spec.confirmText, destructive = spec.destructive, onConfirm = { confirm = null; spec.onConfirm() }, onDismiss = { confirm = null }) }

    if (pickTheme) {
        OverlayDialog(true, title = "主题色", summary = "选中立即生效；动态取色关闭时才使用这里的颜色。", onDismissRequest = { pickTheme = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Lays out presets four per row. With 10 presets the rows hold 4, 4 and 2. Because
                // each option has weight 1f, the two in the last row each take half the width.
                ThemeColors.presets.chunked(4).forEach { chunk ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        chunk.forEach { p ->
                            val selected = prefs.keyColorArgb == p.color.toArgb()
                            // Selecting writes the color, closes the picker and posts a notice;
                            // there is no separate apply step.
                            ThemeColorOption(p, selected, modifier = Modifier.weight(1f), onClick = { prefs.keyColorArgb = p.color.toArgb(); pickTheme = false; toast(scope, model, "主题色已切换为「${p.name}」") })
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            TextButton("关闭", onClick = { pickTheme = false }, Modifier.fillMaxWidth())
        }
    }

    if (pickSync) {
        OverlayDialog(true, title = "映射同步方式", summary = "自动：本地 + LSPosed 远程双写（推荐）；仅远程：只写 LSPosed；仅本地：只写本地。切换后重启卡包生效。", onDismissRequest = { pickSync = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SyncMode.entries.forEach { mode ->
                    val selected = prefs.syncMode == mode
                    // Switching writes the map snapshot at once, but the notice says the wallet
                    // must be restarted before the new mode takes effect.
                    TextButton(if (selected) "✓  ${mode.label}" else mode.label, { prefs.syncMode = mode; pickSync = false; CardSync.writeMapSnapshot(context, prefs); toast(scope, model, "同步方式已切换：${mode.label}，重启卡包后生效") },
                        Modifier.fillMaxWidth(), colors = if (selected) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
                }
            }
            Spacer(Modifier.height(10.dp))
            TextButton("关闭", onClick = { pickSync = false }, Modifier.fillMaxWidth())
        }
    }

    if (pickDark) {
        OverlayDialog(true, title = "深色模式", summary = "「跟随系统」会自动跟随手机的深色模式开关。", onDismissRequest = { pickDark = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a mode stores it and closes the picker without a notice. The check mark
                // and primary colors mark the current value.
                DARK_MODE_OPTIONS.forEach { (mode, label) ->
                    TextButton(if (prefs.darkMode == mode) "✓  $label" else label, { prefs.darkMode = mode; pickDark = false },
                        Modifier.fillMaxWidth(), colors = if (prefs.darkMode == mode) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
                }
            }
            Spacer(Modifier.height(10.dp))
            TextButton("关闭", onClick = { pickDark = false }, Modifier.fillMaxWidth())
        }
    }
}


/**
 * Wraps a group of rows in a titled, rounded card inset 16dp on each side, with 12dp of space
 * below before the next group.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        SmallTitle(title)
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, content = content)
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Draws a 22dp decorative icon tinted with the theme's onBackground color; the null
 * contentDescription keeps it out of accessibility labels.
 */
@Composable
internal fun SettingRowIcon(icon: ImageVector) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MiuixTheme.colorScheme.onBackground)
}

// ---- 内部 ----

private fun formatTime(ts: Long): String {
    // A non-positive timestamp means never. If formatting throws, "未知" is returned. The pattern
    // has no year.
    if (ts <= 0L) return "从未"
    return runCatching {
        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
    }.getOrDefault("未知")
}

/**
 * One swatch in the theme picker: a 40dp colored circle, with a white check when selected, over
 * the preset name. The whole column is clipped and clickable.
 */
@Composable
private fun ThemeColorOption(preset: ThemeColors.Preset, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(40.dp).background(preset.color, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            if (selected) Icon(MiuixIcons.Ok, contentDescription = "当前主题色", modifier = Modifier.size(22.dp), tint = Color.White)
        }
        Spacer(Modifier.height(4.dp))
        Text(text = preset.name, color = if (selected) MiuixTheme.colorScheme.onSurface else MiuixTheme.colorScheme.onSurfaceVariantSummary, maxLines = 1, style = MiuixTheme.textStyles.footnote2)
    }
}

/**
 * Writes one line per fact into a text file and returns it. Card and image counts fall back to 0
 * if reading them throws, and the version code falls back to 0 if the package lookup fails.
 */
internal fun writeDiagnostics(context: Context, prefs: AppPrefs, status: ModuleStatus?, versionName: String): File {
    val sb = StringBuilder()
    sb.append("卡面工坊诊断信息\n")
    sb.append("时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())).append('\n')
    val code = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }.getOrDefault(0L)
    sb.append("版本：" + versionName + "（code " + code + "）").append('\n')
    sb.append("设备：" + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")").append('\n')
    val wallet = status?.walletKind?.label ?: "未检测到"
    sb.append("卡包：" + wallet).append('\n')
    // Reports only whether the wallet process has ever reported, not how long ago.
    sb.append("hook：" + (if ((status?.lastHookAt ?: 0L) > 0L) "已上报" else "未生效")).append('\n')
    sb.append("映射数量：" + prefs.mappedImageNames().size).append('\n')
    val cards = runCatching { prefs.allCardUrls().size }.getOrDefault(0)
    sb.append("卡面数量：" + cards).append('\n')
    val images = runCatching { ImageStore(context).list().size }.getOrDefault(0)
    sb.append("图库图片：" + images).append('\n')
    sb.append("黑名单：" + prefs.blacklistedCardFaces().size).append('\n')
    sb.append("同步方式：" + prefs.syncMode.label).append('\n')
    sb.append("省流量：" + prefs.dataSaver).append('\n')
    sb.append("深色模式：" + prefs.darkMode).append('\n')
    // Uses a fixed name in the cache directory, so each call overwrites the previous report.
    val file = File(context.cacheDir, "cardface-diagnostics.txt"); file.writeText(sb.toString()); return file
}

/**
 * Fire-and-forget: launches a coroutine in the given scope so that non-suspending click handlers
 * can call model.notify.
 */
internal fun toast(scope: kotlinx.coroutines.CoroutineScope, model: AppModel, msg: String) { scope.launch { model.notify(msg) } }
