/*
 * Supported wallet apps, each with a package name and a display label.
 */
package com.melrotec.miuix.cardface.core

/** 支持的钱包 App，按优先级排列。 */
enum class WalletKind(val packageName: String, val label: String) {
    MI_WALLET("com.miui.tsmclient", "小米智能卡"),
}
