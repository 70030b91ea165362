/*
 * Restarts the primary wallet app and reports the result in a toast.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.WalletApps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restartCardPack(context: Context, scope: CoroutineScope, model: AppModel) {
    val walletKind = WalletApps.primary(context)
    // Runs on the IO dispatcher, and its boolean picks which of the two toast messages follows.
    val ok = withContext(Dispatchers.IO) { DeviceBridge.restartWallet(context, walletKind) }
    toast(
        scope,
        model,
        if (ok) "\u5DF2\u91CD\u542F\u5361\u5305" else "\u8BF7\u624B\u52A8\u4ECE\u540E\u53F0\u5212\u6389\u5361\u5305\uFF0C\u518D\u91CD\u65B0\u6253\u5F00"
    )
}
