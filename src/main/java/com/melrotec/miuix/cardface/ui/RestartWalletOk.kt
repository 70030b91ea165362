package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.WalletKind

/** 调用 [DeviceBridge.restartWallet]，返回是否成功。 */
fun restartWalletOk(context: Context, walletKind: WalletKind?): Boolean =
    DeviceBridge.restartWallet(context, walletKind)
