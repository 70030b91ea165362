/*
 * Clears the hook-point cache off the caller's thread, then reports success by toast or failure as
 * a title and message pair in infoState.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrotec.miuix.cardface.core.WalletKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清除 hook 点缓存：成功时提示，失败时通过 [infoState] 显示说明。
 */
internal suspend fun clearHookCacheAction(
    context: Context,
    walletKind: WalletKind?,
    scope: CoroutineScope,
    model: AppModel,
    infoState: MutableState<Pair<String, String>?>,
) {
    val ok = withContext(Dispatchers.IO) { clearHookCacheOk(context, walletKind) }
    if (ok) {
        toast(scope, model, "已清除 hook 点缓存并重启卡包")
    } else {
        // Failure sets a title-to-message Pair; infoState is left untouched on success.
        infoState.value = "清除失败" to
            "没有清掉的话通常是没给 root 权限，或者本机没有安装卡包。可以打开 root 管理器授权后再试一次。"
    }
}
