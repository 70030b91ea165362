package com.melrotec.miuix.cardface.core

import android.content.Context

/**
 * Once per [TARGET_VERSION]: removes the cached method files in the wallet's
 * files dir and force-stops the wallet, then records the version as processed
 * and bumps the settings revision.
 */
object HookAutoRefresh {

    private const val KEY_VERSION = "hook_target_version"
    const val TARGET_VERSION = 4

    /**
     * @return true if a forced refresh was performed. No-op when already
     *   current, no wallet is installed, or root is unavailable.
     */
    fun ensureFresh(context: Context, prefs: AppPrefs): Boolean {
        // A missing key reads as 0, so the first run always refreshes; raising TARGET_VERSION
        // makes it run once more.
        if (prefs.settings.getInt(KEY_VERSION, 0) >= TARGET_VERSION) return false
        val app = WalletApps.primary(context) ?: return false
        if (!RootShell.isAvailable()) return false
        val pkg = app.packageName
        val filesDir = "/proc/1/root/data/data/$pkg/files"
        // Remove the cached method files, then stop the wallet; one root call.
        RootShell.exec(
            "rm -f '$filesDir'/cardface.method*.txt '$filesDir'/zhizi42.diycard.method*.txt 2>/dev/null; " +
                "am force-stop '$pkg' 2>/dev/null; echo done",
            timeoutMs = 8_000,
        )
        // The version is recorded even if the shell command failed, because the exec result is
        // never checked.
        prefs.settings.edit().putInt(KEY_VERSION, TARGET_VERSION).apply()
        prefs.bumpRevision()
        return true
    }
}
