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

/**
 * Each lambda captures no state, so it is created once here and the same instance is handed over
 * on every recomposition instead of a fresh lambda per call.
 */
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * The LazyItemScope receiver means this only runs inside a lazy list item block. The start
     * inset (20dp) is twice the end inset (10dp).
     */
    internal val lambda_755041209: @Composable LazyItemScope.() -> Unit = {
        LargeTitleHeader(
            title = "设置",
            contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 10.dp, bottom = 8.dp),
        )
    }

    /**
     * Each of these only draws one MiuixIcons glyph through SettingRowIcon, so the vals that
     * follow differ by icon alone.
     */
    internal val lambda_729044214: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Info)
    }

    internal val lambda_1659932813: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.BankCards)
    }

    internal val lambda_763172754: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Link)
    }

    internal val lambda_1302083812: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Hide)
    }

    internal val lambda_761524491: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Blocklist)
    }

    internal val lambda_188484893: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.CloudFill)
    }

    internal val lambda_1679053598: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Theme)
    }

    internal val lambda_1483193994: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Background)
    }

    internal val lambda_335882425: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Play)
    }

    internal val lambda_939911573: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Reset)
    }

    internal val lambda_938263310: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Notes)
    }

    internal val lambda_7374711: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Refresh)
    }

    /**
     * Refresh and Info each appear in several vals. These are separate instances, so swapping the
     * icon in one leaves the others unchanged.
     */
    internal val lambda_1864487018: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Refresh)
    }

    internal val lambda_558618549: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Info)
    }

    internal val lambda_1313243180: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Refresh)
    }

    internal val lambda_1109862387: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Image)
    }

    internal val lambda_761999342: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Clear)
    }

    internal val lambda_1661106225: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Delete)
    }

    internal val lambda_2049187254: @Composable () -> Unit = {
        SettingRowIcon(icon = MiuixIcons.Info)
    }

    /**
     * Footer spanning the full width, centered, using the muted onBackgroundVariant color. The \n
     * forces the text onto two lines.
     */
    internal val lambda_309705340: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "卡面工坊 · Miuix 重制版\n不收集任何数据，替换图只存在本机",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            color = MiuixTheme.colorScheme.onBackgroundVariant,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.footnote2,
        )
    }
}
