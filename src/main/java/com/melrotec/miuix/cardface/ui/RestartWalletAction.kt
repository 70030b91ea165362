/*
 * Restarts the wallet through restartWalletOk off the calling thread and reports the Boolean
 * result as a toast; walletKind may be null and is passed through unchanged.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.WalletKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 重启卡包：在 IO 线程执行 [restartWalletOk] 后提示结果。 */
internal suspend fun restartWalletAction(
    context: Context,
    walletKind: WalletKind?,
    scope: CoroutineScope,
    model: AppModel,
) {
    val ok = withContext(Dispatchers.IO) { restartWalletOk(context, walletKind) }
    toast(
        scope,
        model,
        if (ok) "已重启卡包" else "重启失败：请检查 root 或卡包是否安装",
    )
}
