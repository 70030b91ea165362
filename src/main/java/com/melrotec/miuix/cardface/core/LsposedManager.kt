/*
 * Finds an LSPosed manager and any trace of an Xposed framework by asking PackageManager for
 * installed packages whose provider authority ends in ".XposedService". It then probes a small set
 * of candidate packages for their label and activities, and picks one with the pure selectManager.
 * find, isInstalled, canLaunch and hasFrameworkTrace read through scanCached, which reuses a
 * volatile result for 30 seconds, while debugReport always rescans. open launches only
 * org.lsposed.manager and reports failure as false instead of throwing.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

/**
 * 检测当前环境里是否装有 LSPosed 管理器 App，
 * 并在其已检测到时提供一键打开的能力。
 *
 *   1. 用 [PackageManager.GET_PROVIDERS] 扫描已安装应用（不含自身），找出暴露
 *      `.XposedService` provider 的包。
 *   2. 候选集合 = `org.lsposed.manager`（已安装时）∪ `com.android.shell` ∪ 前 32 个
 *      xposed-service 提供方。
 *   3. 只有 `org.lsposed.manager` 可打开，走 `getLaunchIntentForPackage` +
 *      `FLAG_ACTIVITY_NEW_TASK`；启动异常吞掉，绝不抛。
 *   4. "框架痕迹"：有 hook 上报过，或发现 xposed-service 提供方，或找到管理器即算。
 */
object LsposedManager {

    private const val MANAGER_PACKAGE = "org.lsposed.manager"
    private const val MANAGER_ACTIVITY = "org.lsposed.manager.ui.activity.MainActivity"
    private const val SERVICE_SUFFIX = ".XposedService"

    private const val TAG = "cardface.lsposed"

    /**
     * 扫描结果在 30s 内复用；[invalidate] 清空缓存以强制重扫。
     */
    private const val CACHE_TTL_MS = 30_000L

    /**
     * at is the wall-clock millisecond when the scan finished, and scanCached compares it against
     * CACHE_TTL_MS.
     */
    private data class ScanResult(val info: Info?, val trace: Boolean, val at: Long)

    /**
     * Volatile makes a fresh scan or an invalidate from one thread visible to the others; two
     * threads can still both scan at once, and the later write wins.
     */
    @Volatile private var cache: ScanResult? = null

    data class Info(
        val packageName: String,
        val label: String,
        val activityName: String?,
    )

    /** 扫描器吐出的候选项，可直接交给纯函数 [selectManager]。 */
    data class Candidate(
        val packageName: String,
        val label: String,
        val activityNames: List<String> = emptyList(),
        val providerAuthorities: List<String> = emptyList(),
    ) {
        /**
         * Returns the first activity that matches exactly, ends with the manager suffix or
         * contains the package name; with no activities collected it is null.
         */
        val managerActivity: String?
            get() = activityNames.firstOrNull { activity ->
                activity == MANAGER_ACTIVITY ||
                    activity.endsWith(".lsposed.manager.ui.activity.MainActivity") ||
                    activity.contains(MANAGER_PACKAGE)
            }

        /**
         * True when any authority ends with .XposedService, for example "a.b.XposedService"; an
         * empty list gives false.
         */
        val hasXposedServiceProvider: Boolean
            get() = providerAuthorities.any { it.endsWith(SERVICE_SUFFIX) }
    }

    /**
     * 从候选集合里挑"真正的管理器"。纯函数——状态无关。
     * 规则：排除自己；优先名为 `org.lsposed.manager` 的包；
     * 其次有"明显是管理器"入口的。
     */
    fun selectManager(candidates: List<Candidate>, selfPackage: String): Candidate? {
        // Self is removed before both rules, so an exact package match beats an activity match
        // whatever the list order. Otherwise the first candidate in list order with a
        // managerActivity wins, and an empty list gives null.
        val others = candidates.filter { it.packageName != selfPackage }
        others.firstOrNull { it.packageName == MANAGER_PACKAGE }?.let { return it }
        return others.firstOrNull { it.managerActivity != null }
    }

    fun invalidate() {
        cache = null
    }

    fun find(context: Context): Info? = scanCached(context).info

    fun isInstalled(context: Context): Boolean = find(context) != null

    /**
     * Checks only the package name from the scan; whether a launch intent exists is decided later
     * in open.
     */
    fun canLaunch(context: Context): Boolean = find(context)?.packageName == MANAGER_PACKAGE

    /**
     * A positive lastHookAt returns true without scanning; zero or a negative value falls through
     * to the cached trace.
     */
    fun hasFrameworkTrace(context: Context, lastHookAt: Long): Boolean =
        lastHookAt > 0L || scanCached(context).trace

    fun open(context: Context): Boolean {
        val info = find(context) ?: return false
        val pm = context.packageManager
        // 仅 LSPosed 管理器本体才给直达入口。
        if (info.packageName != MANAGER_PACKAGE) return false

        // A null launch intent, meaning the package has no launcher entry, leaves open returning
        // false.
        pm.getLaunchIntentForPackage(MANAGER_PACKAGE)?.let { launch ->
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(context, launch)) return true
        }
        return false
    }

    /**
     * 检测流程的可见性面板：实际落到哪个包、是否判定有框架痕迹。
     * 每次都重新扫描（不走缓存），返回多行纯文本。
     */
    fun debugReport(context: Context): String {
        // Times doScan alone; this path bypasses the cache and does not refresh it.
        val t0 = System.currentTimeMillis()
        val scan = doScan(context)
        val cost = System.currentTimeMillis() - t0
        val sb = StringBuilder()
        sb.append("扫描耗时：${cost}ms").append("\n")
        sb.append("管理器：\n")
        val info = scan.info
        if (info == null) {
            sb.append("  （未找到可直接启动的管理器）\n")
        } else {
            sb.append("  ${info.label} · ${info.packageName}").append('\n')
            sb.append("  activity=${info.activityName ?: "(launcher)"}").append('\n')
        }
        sb.append("框架痕迹：")
        sb.append(if (scan.trace) "有（发现 .XposedService provider 或 hook 上报）" else "无").append('\n')
        return sb.toString()
    }

    // --- internals

    private fun scanCached(context: Context): ScanResult {
        val now = System.currentTimeMillis()
        // Cached at 1000 ms, the result is reused at 30999 ms and rescanned at 31000 ms; a clock
        // that moved backwards gives a negative gap and still counts as fresh.
        cache?.let { if (now - it.at < CACHE_TTL_MS) return it }
        return doScan(context).also { cache = it }
    }

    /**
     * 单次 PMS 扫描。错误一律吞掉，best-effort。
     */
    private fun doScan(context: Context): ScanResult {
        val pm = context.packageManager
        // Any Throwable, such as a SecurityException, turns into an empty provider list.
        val xposedProviders = try {
            pm.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .filter { it.packageName != context.packageName }
                .filter { pkg ->
                    pkg.providers?.any { it.authority?.endsWith(SERVICE_SUFFIX) == true } == true
                }
                .map { it.packageName }
        } catch (t: Throwable) {
            Log.w(TAG, "getInstalledPackages(GET_PROVIDERS) failed: $t")
            emptyList()
        }
        // True both when no provider matched and when the query failed; the two cases are not told
        // apart.
        val systemQueryDenied = xposedProviders.isEmpty()
        // 候选集，按顺序：`org.lsposed.manager`（已安装时）、shell UID，
        // 再加发现的 xposed-service 提供方（最多前 32 个）。
        val toProbe = buildSet {
            if (isPackageInstalled(context, MANAGER_PACKAGE)) add(MANAGER_PACKAGE)
            add("com.android.shell")
            addAll(xposedProviders.take(32))
        }
        // When the manager package has no matching activity, the MANAGER_ACTIVITY constant is
        // used; other packages get null, which debugReport shows as "(launcher)".
        val manager = toProbe
            .mapNotNull { probeCandidate(context, it) }
            .let { selectManager(it, context.packageName) }
            ?.let { Info(it.packageName, it.label, it.managerActivity ?: if (it.packageName == MANAGER_PACKAGE) MANAGER_ACTIVITY else null) }
        // 只要有管理器**或** xposed-service 提供方就算有框架痕迹。
        return ScanResult(
            info = manager,
            trace = !systemQueryDenied || manager != null,
            at = System.currentTimeMillis(),
        )
    }

    private fun probeCandidate(context: Context, pkg: String): Candidate? =
        try {
            val pm = context.packageManager
            // A package that is not installed throws here and yields null, so mapNotNull silently
            // drops it from the candidates.
            val pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            // 取标签失败时退回包名。
            val label = pi.applicationInfo?.let {
                runCatching { pm.getApplicationLabel(it).toString() }.getOrDefault(pkg)
            } ?: pkg
            Candidate(
                packageName = pkg,
                label = label,
                activityNames = pi.activities?.map { it.name } ?: emptyList(),
            )
        } catch (e: Throwable) {
            null
        }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean =
        try {
            // Flags 0 only checks existence; the thrown NameNotFoundException becomes false.
            context.packageManager.getApplicationInfo(pkg, 0)
            true
        } catch (e: Throwable) {
            false
        }

    private fun tryStart(context: Context, intent: Intent): Boolean =
        try {
            // Every failure, including a missing activity, is logged and returned as false.
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "start manager failed: $t")
            false
        }
}
