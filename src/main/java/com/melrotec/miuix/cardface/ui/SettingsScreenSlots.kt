/*
 * Supplies the fixed visual pieces of a settings list as composable lambdas: a large title header,
 * one leading icon per setting row, and a centered footer note. Each lambda is a val of a
 * singleton object, so it is created once and every caller gets the same instance. The header and
 * footer take a LazyItemScope receiver and so are passed as lazy-list items, while the icons are
 * plain composables for row slots. Nothing here holds state or needs a call order.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Background
import top.yukonga.miuix.kmp.icon.extended.BankCards
import top.yukonga.miuix.kmp.icon.extended.Blocklist
import top.yukonga.miuix.kmp.icon.extended.Clear
import top.yukonga.miuix.kmp.icon.extended.CloudFill
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.icon.extended.Hide
import top.yukonga.miuix.kmp.icon.extended.Image
import top.yukonga.miuix.kmp.icon.extended.Info
import top.yukonga.miuix.kmp.icon.extended.Link
import top.yukonga.miuix.kmp.icon.extended.Notes
import top.yukonga.miuix.kmp.icon.extended.Play
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.icon.extended.Reset
import top.yukonga.miuix.kmp.icon.extended.Theme
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object SettingsScreenSlots {
    /**
     * The end inset (10.dp) is half the start inset (20.dp), and the top (14.dp) is larger than
     * the bottom (8.dp), so the title sits with more room above and to its left.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        LargeTitleHeader(
            title = "设置",
            contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 10.dp, bottom = 8.dp),
        )
    }

    /**
     * Each icon val wraps SettingRowIcon around one MiuixIcons vector, and the rows differ only in
     * that vector. Info is also used by diagnosticsIcon and aboutIcon, so these three rows show
     * the same glyph.
     */
    internal val moduleStatusIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Info)
    }

    internal val walletAppIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.BankCards)
    }

    internal val lsposedScopeIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Link)
    }

    internal val hideFromLauncherIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Hide)
    }

    internal val blacklistIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Blocklist)
    }

    internal val dataSaverIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.CloudFill)
    }

    internal val dynamicColorIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Theme)
    }

    internal val darkModeIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Background)
    }

    internal val animationsIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Play)
    }

    internal val resetAppearanceIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Reset)
    }

    internal val backupIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Notes)
    }

    /**
     * restoreIcon, restartWalletIcon and clearHookCacheIcon all pass MiuixIcons.Refresh. Each is a
     * separate lambda, so changing one leaves the other two as they are.
     */
    internal val restoreIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Refresh)
    }

    internal val restartWalletIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Refresh)
    }

    internal val diagnosticsIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Info)
    }

    internal val clearHookCacheIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Refresh)
    }

    internal val clearImageCachesIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Image)
    }

    internal val cleanUnmappedIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Clear)
    }

    internal val clearAllCardsIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Delete)
    }

    internal val aboutIcon: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Info)
    }

    /**
     * The embedded newline splits the note into two lines. fillMaxWidth makes the text span the
     * whole row, so TextAlign.Center centers both lines across the list width rather than within
     * the text's own measured width.
     */
    internal val footerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "卡面工坊 · Miuix 重制版\n不收集任何数据，替换图只存在本机",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            color = MiuixTheme.colorScheme.onBackgroundVariant,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.footnote2,
        )
    }
}
