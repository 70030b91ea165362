package com.melrotec.miuix.cardface.core

/** 模块运行自检状态：LSPosed / 模块激活 + 当前钱包 App 检测 + 最近一次 hook 注入时间。 */
data class ModuleStatus(
    val lsposedInstalled: Boolean = false,
    val moduleActivated: Boolean = false,
    val walletInstalled: Boolean = false,
    val walletKind: WalletKind? = null,
    /** 最近一次 hook 注入的时间戳（0=从未）。 */
    val lastHookAt: Long = 0,
)
