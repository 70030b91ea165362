/*
 * Reports wallet and module state: primary takes the first installed wallet from PackageOps, and
 * status reads lastHookAt once, passing it both to LsposedManager.hasFrameworkTrace and into the
 * returned ModuleStatus.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context

/** 钱包与模块环境检测的入口。 */
object WalletApps {

    /** 第一个已安装的钱包；都没装时为 null。 */
    fun primary(context: Context): WalletKind? = PackageOps.primaryWallet(context)

    fun status(context: Context, prefs: AppPrefs): ModuleStatus {
        val wallet = primary(context)
        val lastHookAt = prefs.lastHookAt()
        return ModuleStatus(
            lsposedInstalled = PackageOps.lsposedInstalled(context),
            moduleActivated = LsposedManager.hasFrameworkTrace(context, lastHookAt),
            walletInstalled = wallet != null,
            walletKind = wallet,
            lastHookAt = lastHookAt,
        )
    }
}
