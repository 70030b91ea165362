/*
 * Holds the home screen's icons as composable lambdas, each created once in this object, so
 * callers hand the same instance to their slots on every recomposition. Each icon reads its tint
 * from the current MiuixTheme color scheme when it is composed, so it follows theme changes.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Blocklist
import top.yukonga.miuix.kmp.icon.extended.Copy
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.icon.extended.Rename
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object HomeScreenIcons {

    /**
     * This icon keeps the default Icon size and has a description, so screen readers announce it.
     * The three icons below are decorative and set to 22 dp.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        // ─── 刷新按钮 ───────────────────────────────────
        Icon(
            imageVector = MiuixIcons.Refresh,
            contentDescription = "刷新",
            tint = MiuixTheme.colorScheme.onBackground
        )
    }

    /**
     * A null description marks this icon as decorative. Its tint follows the foreground color for
     * surface containers.
     */
    internal val copyAddressIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Copy,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MiuixTheme.colorScheme.onSurfaceContainer
        )
    }

    internal val renameIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Rename,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MiuixTheme.colorScheme.onSurfaceContainer
        )
    }

    /**
     * Uses the theme's error color, unlike the copy and rename icons, so this action stands out.
     */
    internal val blacklistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Blocklist,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MiuixTheme.colorScheme.error
        )
    }
}
