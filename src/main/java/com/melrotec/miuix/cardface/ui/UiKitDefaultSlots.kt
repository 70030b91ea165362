package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Shared empty slot lambdas let callers pass no content without building a new lambda each time.
 */
internal object `ComposableSingletons$UiKitKt` {

    // Empty row content
    internal val `lambda$1488889574`: @Composable RowScope.() -> Unit = {
    }

    // Empty row content
    internal val `lambda$_1824120998`: @Composable RowScope.() -> Unit = {
    }

    /**
     * The back icon carries a description so screen readers announce it.
     */
    internal val `lambda$198053765`: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Back,
            contentDescription = "返回",
            tint = MiuixTheme.colorScheme.onBackground
        )
    }

    // Empty column content
    internal val `lambda$_1552770752`: @Composable ColumnScope.() -> Unit = {
    }
}
