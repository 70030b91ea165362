package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.WalletKind

/** 调用 [DeviceBridge.clearHookCache]，返回是否成功。 */
fun clearHookCacheOk(context: Context, walletKind: WalletKind?): Boolean =
    DeviceBridge.clearHookCache(context, walletKind)
