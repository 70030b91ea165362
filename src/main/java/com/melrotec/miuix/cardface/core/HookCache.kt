/*
 * Removes the hook method cache files from a wallet's private files directory through RootShell,
 * and clears this app's own cache directories. File names come from the current and legacy name
 * lists. cachePaths turns them into absolute paths under walletFilesDir, and inspect and
 * clearHookCacheDetailed both work from those lists. clearHookCacheAndRestart clears the files and
 * then calls PackageOps.forceStopWallet, but returns only the result of the clear. clearAll also
 * clears the image caches and builds a summary message for the user.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 配置 hook 缓存。
 *
 * hook 缓存文件位于 <钱包私有目录>/files/ 下。
 * 本类负责清这些文件 + 强制结束目标钱包进程，并清理本 app 的图片缓存。
 */
object HookCache {
    private const val TAG = "cardface.cache"

    /** 当前版本 hook 的缓存文件名。 */
    val CACHE_FILE_NAMES: List<String> = listOf(
        "cardface.method.0.v2.txt",
        "cardface.method.1.v2.txt",
        "cardface.method.island.v2.txt",
    )

    /** 旧版 hook 写过的文件名（兼容清理）。 */
    val LEGACY_FILE_NAMES: List<String> = listOf(
        "legacyauthor.diycard.method.txt",
        "legacyauthor.diycard.method.1.txt",
        "legacyauthor.diycard.HyperSuperLand.method.txt",
    )

    /**
     * Result of inspect. rootAvailable is false whenever the directory listing failed, and
     * existingFiles is then empty, so a failed listing and missing root look the same here.
     */
    data class HookCacheInfo(
        val packageName: String,
        val filesDir: String,
        val existingFiles: List<String>,
        val rootAvailable: Boolean,
    )

    fun walletFilesDir(packageName: String): String = "/data/data/$packageName/files"

    /** 该 wallet 内部应清理的所有目标文件（绝对路径）。 */
    fun cachePaths(packageName: String): List<String> {
        val base = walletFilesDir(packageName)
        // Current and legacy names are joined so one delete covers both. For example, package p
        // gives six paths, the first being /data/data/p/files/cardface.method.0.v2.txt.
        return (CACHE_FILE_NAMES + LEGACY_FILE_NAMES).map { "$base/$it" }
    }

    /** 检查某 wallet 下方案相关文件是否存在（需要 root）。 */
    fun inspect(packageName: String): HookCacheInfo {
        val dir = walletFilesDir(packageName)
        val list = RootShell.listFiles(dir)
        if (!list.ok) {
            return HookCacheInfo(packageName, dir, emptyList(), false)
        }
        val cacheNames = (CACHE_FILE_NAMES + LEGACY_FILE_NAMES).toSet()
        // Each output line is trimmed and kept only if it exactly matches a known name, so other
        // files in the directory are ignored.
        val found = list.stdout.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it in cacheNames }
            .toList()
        return HookCacheInfo(packageName, dir, found, true)
    }

    /**
     * 清掉该 wallet 的 hook 方法缓存。
     * 返回 true 表示清理命令执行成功。
     */
    fun clearHookCache(packageName: String): Boolean =
        clearHookCacheDetailed(packageName).ok

    /**
     * 清掉该 wallet 的 hook 方法缓存，并返回更详细的执行结果，
     * 供诊断信息展示（尤其是 root 不可用时）。
     */
    fun clearHookCacheDetailed(packageName: String): RootShell.Result {
        val targets = cachePaths(packageName)
        val r = RootShell.deleteFiles(targets)
        if (r.ok) {
            Log.i(TAG, "hook cache cleared for $packageName: ${targets.joinToString()}")
        } else {
            Log.w(
                TAG,
                "clearHookCache($packageName) failed rc=${r.exitCode} rootUnavailable=${r.rootUnavailable}",
            )
        }
        return r
    }

    /**
     * 清 hook 缓存 + 强制结束钱包进程。
     *
     * @return 清理命令是否执行成功；kind 为 null 时返回 false。
     */
    fun clearHookCacheAndRestart(context: Context, kind: WalletKind?): Boolean {
        // A null kind returns false before anything runs, so no force stop happens.
        val pkg = kind?.packageName ?: return false
        val cleared = clearHookCache(pkg)
        // The force stop runs even when clearing failed, and its outcome does not affect the
        // returned value.
        PackageOps.forceStopWallet(context, kind)
        return cleared
    }

    /**
     * 清图片缓存：app cacheDir、externalCacheDir 下的所有内容。
     * 不需要 root（这些目录归本 app 所有）。
     */
    fun clearImageCaches(context: Context): Boolean = try {
        // Only the children are deleted and the directories themselves stay; a null directory is
        // skipped. deleteRecursively reports partial failure by returning false, and that value is
        // ignored, so true only means no exception was thrown.
        context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        true
    } catch (t: Throwable) {
        Log.w(TAG, "clearImageCaches failed: $t")
        false
    }

    data class ClearSummary(
        val hookCacheCleared: Boolean,
        val imageCacheCleared: Boolean,
        val rootAvailable: Boolean,
        val message: String,
    )

    /** 一键：清 hook 缓存并重启钱包进程，同时清图片缓存。 */
    fun clearAll(context: Context, kind: WalletKind?): ClearSummary {
        /**
         * Root is checked on its own so the message can mention missing root even when kind is
         * null.
         */
        val rootOk = RootShell.isAvailable()
        val hookOk = if (kind != null) clearHookCacheAndRestart(context, kind) else false
        val imageOk = clearImageCaches(context)
        val msg = buildString {
            if (kind != null) {
                append(if (hookOk) "hook 缓存已清除；" else "hook 缓存清理失败；")
            } else {
                append("未安装卡包，跳过 hook 缓存；")
            }
            if (!rootOk) append("未授予 root，卡包私有目录无法清理；")
            append(if (imageOk) "图片缓存已清除" else "图片缓存清理失败")
        }
        return ClearSummary(hookOk, imageOk, rootOk, msg)
    }

    /** 图库图片目录：filesDir/images。 */
    fun galleryDir(context: Context): File =
        File(context.filesDir, "images")
}
