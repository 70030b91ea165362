/*
 * Provides default slot contents for UI components: empty action lambdas for rows and columns, and
 * a themed back icon. Each is created once and reused.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object UiKitDefaultSlots {

    // Empty row content
    internal val emptyBackHeaderActions: @Composable RowScope.() -> Unit = {
    }

    // Empty row content
    internal val emptyLargeTitleActions: @Composable RowScope.() -> Unit = {
    }

    /**
     * This is the only non-empty slot here. It has a description so screen readers announce it,
     * and its tint follows onBackground in the current theme.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Back,
            contentDescription = "返回",
            tint = MiuixTheme.colorScheme.onBackground
        )
    }

    // Empty column content
    internal val emptyCardAction: @Composable ColumnScope.() -> Unit = {
    }
}
