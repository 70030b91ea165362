/*
 * Gathers device-side actions that UI code calls: reading the app version, opening the wallet,
 * LSPosed or QQ, copying to the clipboard, toggling the launcher icon, clearing caches and
 * restarting the wallet. The actions implemented here catch failures and return false or a default
 * value. The rest forward to PackageOps, HookCache or CardSync, so their behaviour on failure is
 * theirs.
 */
package com.melrotec.miuix.cardface.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.HookCache
import com.melrotec.miuix.cardface.core.ImageStore
import com.melrotec.miuix.cardface.core.PackageOps
import com.melrotec.miuix.cardface.core.WalletKind

internal object DeviceBridge {

    /**
     * Falls back to "1.0.0" when the package lookup throws or versionName is null.
     */
    fun versionName(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "1.0.0"

    /**
     * A null kind yields the fixed not-installed label instead of a WalletKind label.
     */
    fun walletLabel(kind: WalletKind?): String = kind?.label ?: "未安装"

    fun openWallet(context: Context, kind: WalletKind?): Boolean =
        PackageOps.openWallet(context, kind)

    fun openLsposed(context: Context): Boolean = PackageOps.openLsposed(context)

    fun openQq(context: Context): Boolean {
        // Returns false when the QQ package has no launch intent.
        val intent = context.packageManager.getLaunchIntentForPackage("com.tencent.mobileqq")
            ?: return false
        // NEW_TASK lets startActivity work from a non-Activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    fun isRemote(replacement: String?): Boolean =
        replacement?.startsWith("http://") == true || replacement?.startsWith("https://") == true

    fun copyText(context: Context, text: String, label: String = "卡面工坊"): Boolean =
        runCatching {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
            true
        }.getOrDefault(false)

    fun setLauncherAliasVisible(context: Context, visible: Boolean): Boolean =
        PackageOps.setLauncherVisible(context, visible)

    fun clearImageCaches(context: Context): Boolean =
        HookCache.clearImageCaches(context)

    fun clearHookCache(context: Context, kind: WalletKind?): Boolean =
        HookCache.clearHookCacheAndRestart(context, kind)

    fun restartWallet(context: Context, kind: WalletKind?): Boolean {
        // Sync card data before restarting; a failed sync does not block the restart.
        runCatching { CardSync.syncAll(context, AppPrefs(context), ImageStore(context)) }
        // Only the restart's result decides the return value.
        return PackageOps.restartWallet(context, kind)
    }
}
