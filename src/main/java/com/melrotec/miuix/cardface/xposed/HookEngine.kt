package com.melrotec.miuix.cardface.xposed

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.net.Uri
import com.melrotec.miuix.cardface.core.RootShell
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.io.File
import java.lang.reflect.Method

/**
 * 业务引擎：封装所有 hook 安装逻辑。
 *
 * - [start]：被入口在 onPackageLoaded / onPackageReady 触发
 * - [replaceUrl]：URL 替换主入口（供所有 hook 点回调）
 */
internal class HookEngine(
    private val module: XposedModule,
    private val osType: Int,
    private val classLoader: ClassLoader,
    private val appInfo: ApplicationInfo
) {
    private val settingsRepo = SettingsRepository(module)
    private val locator = MethodLocator(osType, classLoader, appInfo)

    private val walletPackage = "com.miui.tsmclient"
    /**
     * Falls back to the conventional data path when ApplicationInfo has no dataDir; the wallet
     * images folder is always derived from this value.
     */
    private val walletDataDir = appInfo.dataDir ?: "/data/data/$walletPackage"
    private val walletImagesDir = "$walletDataDir/files/images"
    // 模块自己的 /data/data/<pkg>，compat 拷贝的源目录在其 files/images/ 下。
    private val moduleDataDir: String by lazy { "/data/data/${module.moduleApplicationInfo.packageName}" }

    /**
     * Set by the first captured Context; start reads it to decide whether the custom hook can go
     * in now or must wait for the context thread.
     */
    @Volatile private var contextReady = false
    // compat 拷贝失败一次后永久关闭 compat 分支，不再反复调用 su。
    @Volatile private var rootDenied = false
    /**
     * Time of the last compat-copy warning, used by copyToWallet to throttle logging.
     */
    private var lastCompatWarnMs = 0L
    // 钱包 files/images/ 的本地文件名缓存。
    @Volatile private var walletImageCache: Set<String> = emptySet()
    /**
     * Time of the last folder listing; starting at zero forces the first walletImageNames call to
     * read the folder.
     */
    @Volatile private var walletImageCacheAt: Long = 0L
    /**
     * Set by start when a custom hook is configured before any Context exists; the context thread
     * reads it, clears it and installs the hook once.
     */
    @Volatile private var pendingCustomHook = false

    /** 已安装的 hook 数量（先调 [start] 再读） */
    val installedHooks: Int get() = installedCount
    /**
     * Incremented only by install on success; context hooks are not counted, so zero means no URL
     * hook took.
     */
    @Volatile private var installedCount = 0

    /**
     * Settings are initialised before any snapshot. The context hook goes in before the
     * custom-hook decision, so contextReady reflects any Context already captured. locator is
     * closed only after every lookup that start needs.
     */
    fun start() {
        XLog.i("cardface hook starting: osType=$osType package=$walletPackage api=${module.apiVersion}")

        settingsRepo.init()
        installContextHook()

        val settings = settingsRepo.snapshot()
        installAutoHooks(settings)

        // context 尚未就绪时推迟安装自定义 hook，由 onContextReady 补装。
        if (settings.customClass.isNotEmpty() && settings.customMethod.isNotEmpty()) {
            if (contextReady) {
                installCustomHook(settings)
            } else {
                this.pendingCustomHook = true
            }
        }

        locator.close()
        XLog.i("cardface hook installed hooks=$installedCount for $walletPackage")
        // The hook timestamp is recorded only when at least one URL hook was installed.
        if (installedCount > 0) settingsRepo.touchLastHookAt(true)
        else XLog.e("no hook point installed for $walletPackage, check settings / DexKit / LSPosed scope")
    }

    /**
     * Candidates are tried in list order and the loop stops at the first that hooks, so at most
     * one context hook is installed.
     */
    private fun installContextHook() {
        // 选一个 invoke/get arg(0) 是 Context 的方法，依次尝试，装上第一个可用的即停
        val candidates = listOf(
            "Application.attach" to { Application::class.java.getDeclaredMethod("attach", Context::class.java) },
            "Instrumentation.callApplicationOnCreate" to { Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java) },
            "ContextWrapper.attachBaseContext" to { ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java) }
        )
        for ((label, resolveMethod) in candidates) {
            val hooked = tryHook(label, resolveMethod)
            if (hooked != null) return
        }
        if (!contextReady) XLog.w("failed to install any context hook; replaceUrl writes will be skipped")
    }

    /**
     * Returns null when resolving or hooking throws, which tells the caller to try the next
     * candidate.
     */
    private fun tryHook(label: String, resolveMethod: () -> Method): Unit? {
        return try {
            val method = resolveMethod()
            val handle = module.hook(method).intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // The original method runs first, so the Context is attached before it is
                    // handed on. Capture errors are caught, so the app's call still returns its
                    // own result.
                    val result = chain.proceed()
                    try {
                        // ContextWrapper.attachBaseContext 只在 this 是 Application 时取 Context
                        val context = if (label.startsWith("ContextWrapper")) {
                            val self = chain.thisObject
                            if (self is Application) chain.getArg(0) as? Context else null
                        } else {
                            chain.getArg(0) as? Context
                        }
                        if (context != null) onContextReady(context)
                    } catch (t: Throwable) {
                        XLog.w("$label: context capture failed", t)
                    }
                    return result
                }
            })
            contextHookHandles += handle
            XLog.i("context hook installed: $label")
        } catch (t: Throwable) {
            XLog.w("$label not available: $t")
            null
        }
    }

    private val contextHookHandles = mutableListOf<XposedInterface.HookHandle>()

    private fun onContextReady(context: Context) {
        // Only the first captured Context is used; later calls from any hook return immediately.
        if (contextReady) return
        contextReady = true
        // applicationContext can be null this early, in which case the Context passed in is used
        // as is.
        val app = context.applicationContext ?: context
        // 后续工作放到 daemon 线程执行，不阻塞当前线程。
        try {
            Thread({
                try { settingsRepo.attachContext(app) } catch (t: Throwable) { XLog.w("attach context failed", t) }
                // The flag is cleared before installing, so the deferred custom hook is attempted
                // at most once.
                if (pendingCustomHook) {
                    pendingCustomHook = false
                    try {
                        val s = settingsRepo.snapshot()
                        if (s.customClass.isNotEmpty() && s.customMethod.isNotEmpty()) {
                            installCustomHook(s); locator.close()
                        }
                    } catch (t: Throwable) { XLog.w("install pending custom hook failed", t) }
                }
                // Repeats the timestamp touch from start, now after attachContext has run.
                if (installedCount > 0) settingsRepo.touchLastHookAt(true)
            }, "cardface-context").apply { isDaemon = true }.start()
        } catch (t: Throwable) { XLog.w("start context thread failed", t) }
    }

    /**
     * Flags come straight from the user settings rather than from flagsForSlot. A blank class or
     * method, or a method the locator cannot resolve, leaves nothing installed.
     */
    private fun installCustomHook(settings: HookSettings) {
        if (settings.customClass.isEmpty() || settings.customMethod.isEmpty()) return
        val method = locator.findCustom(settings.customClass, settings.customMethod, settings.customMethodArg)
        if (method == null) {
            XLog.e("custom hook point failed: ${settings.customClass}#${settings.customMethod} arg=${settings.customMethodArg}")
            return
        }
        install(method, "custom(-1)", loadUrlFromArg = settings.loadUrlFromArg, replaceUrlToArg = settings.replaceUrlToArg, trackNewUrls = true)
    }

    /**
     * The super-island slot is added only when that setting is on. SLOT_REPLACE_ARG hooks every
     * candidate the locator returns, while the other slots hook only their single target and are
     * skipped when none was found.
     */
    private fun installAutoHooks(settings: HookSettings) {
        val slots = mutableListOf(MethodLocator.SLOT_URL_FROM_ARG, MethodLocator.SLOT_REPLACE_ARG)
        if (settings.superLand) slots.add(MethodLocator.SLOT_SUPER_ISLAND)
        val targets = locator.findTargets(slots)
        for (slot in slots) {
            when (slot) {
                MethodLocator.SLOT_REPLACE_ARG -> {
                    val candidates = locator.findCandidates(slot)
                    if (candidates.isNotEmpty()) {
                        val (loadUrlFromArg, replaceUrlToArg) = flagsForSlot(slot)
                        // slot=1 对所有候选方法都装 hook，且不记录新 url。
                        candidates.forEachIndexed { idx, m ->
                            install(m, "slot=$slot/$idx", loadUrlFromArg, replaceUrlToArg, trackNewUrls = false)
                        }
                    }
                }
                else -> {
                    val method = targets[slot] ?: continue
                    val (loadUrlFromArg, replaceUrlToArg) = flagsForSlot(slot)
                    install(method, "slot=$slot", loadUrlFromArg, replaceUrlToArg, trackNewUrls = true)
                }
            }
        }
    }

    /**
     * 每个 slot 的 (loadUrlFromArg, replaceUrlToArg)：
     * - slot=0：从入参取 url，直接返回替换后的 url
     * - slot=1：从入参取 url，替换入参后继续调用原方法
     * - slot=10：超级置顶大卡，替换原方法的返回值
     */
    private fun flagsForSlot(slot: Int): Pair<Boolean, Boolean> {
        // Example: SLOT_REPLACE_ARG gives (true, true), so UrlHooker reads argument 0 and calls
        // the original with the replaced value. Unknown slots get the same pair as
        // SLOT_URL_FROM_ARG.
        return when (slot) {
            MethodLocator.SLOT_URL_FROM_ARG -> true to false
            MethodLocator.SLOT_REPLACE_ARG -> true to true
            MethodLocator.SLOT_SUPER_ISLAND -> false to false
            else -> true to false
        }
    }

    /**
     * A failed hook is logged and not counted, so one bad method does not stop the remaining
     * installs.
     */
    private fun install(method: Method, label: String, loadUrlFromArg: Boolean, replaceUrlToArg: Boolean, trackNewUrls: Boolean) {
        try {
            module.hook(method).intercept(UrlHooker(loadUrlFromArg, replaceUrlToArg, trackNewUrls))
            installedCount++
            XLog.i("hooked ${method.declaringClass.name}#${method.name} ($label, loadUrlFromArg=$loadUrlFromArg, replaceUrlToArg=$replaceUrlToArg)")
        } catch (t: Throwable) {
            XLog.e("hook failed: ${method.declaringClass.name}#${method.name}", t)
        }
    }

    private inner class UrlHooker(
        private val loadUrlFromArg: Boolean,
        private val replaceUrlToArg: Boolean,
        private val trackNewUrls: Boolean
    ) : XposedInterface.Hooker {
        /**
         * An empty string from replaceUrl means keep the original, so every branch falls back to
         * the untouched call or result in that case.
         */
        override fun intercept(chain: XposedInterface.Chain): Any? {
            // Return-value mode: the original runs first and only a String result is mapped; any
            // other result passes through unchanged.
            if (!loadUrlFromArg) {
                val result = chain.proceed()
                val original = result as? String ?: return result
                val replaced = replaceUrl(original, trackNew = trackNewUrls)
                return replaced.ifEmpty { result }
            }

            // Argument 0 may be a String, Uri or File. Anything else, or a missing argument,
            // yields no URL, and the original runs unchanged.
            val rawArg = try { chain.getArg(0) } catch (_: Throwable) { null }
            val inputUrl: String? = when (rawArg) {
                is String -> rawArg
                is Uri -> rawArg.toString()
                is File -> rawArg.absolutePath
                else -> null
            }
            val replaced = if (inputUrl != null) replaceUrl(inputUrl, trackNew = trackNewUrls) else ""
            if (replaced.isEmpty()) return chain.proceed()

            // Without replaceUrlToArg the original method is skipped entirely and the replaced URL
            // becomes the return value.
            if (!replaceUrlToArg) return replaced

            val newArg: Any = when (rawArg) {
                is Uri -> Uri.parse(replaced)
                is File -> File(replaced.removePrefix("file://"))
                else -> replaced
            }
            // The argument array holds a single element, so this path fits methods whose only
            // argument is the URL.
            return chain.proceed(arrayOf(newArg))
        }
    }

    /** URL 替换主入口 */
    fun replaceUrl(url: String, trackNew: Boolean = true): String {
        return try {
            val settings = settingsRepo.snapshot()
            val env = UrlMapper.Env(
                isMiui = osType == MethodLocator.OS_MIUI,
                showAllCards = settings.showAllCards,
                testMode = settings.testMode,
                compatMode = settings.compatMode,
                blacklist = settingsRepo.blacklist(),
                mappings = settingsRepo.mappings(),
                walletImagesDir = walletImagesDir,
                existingWalletImages = walletImageNames()
            )
            val result = UrlMapper.map(url, env)

            // A URL is recorded only when the mapper flags it for tracking and the calling hook
            // passed trackNew.
            if (trackNew && result.trackUrl) {
                // 模块自己放进钱包的替换图 url 不记录。
                val ownMapped = settingsRepo.mappings().values
                if (!isOwnReplacementUrl(url, ownMapped)) settingsRepo.addCardUrl(url)
            }

            var finalUrl = result.url
            // On a successful compat copy the mapper's URL stands; on failure it is swapped for
            // the module's content provider address with the same file name.
            result.copy?.let { req ->
                if (copyToWallet(req)) {
                    XLog.d("compat mode copied ${req.localName} -> ${req.destPath}")
                } else {
                    // 拷贝失败时改用模块 content:// 地址
                    finalUrl = "content://com.melrotec.miuix.cardface.images/images/${req.localName}"
                    XLog.w("compat copy failed, fallback to content:// for ${req.localName}")
                }
            }

            settingsRepo.touchLastHookAt()
            XLog.i("load image url: $url -> ${finalUrl.ifEmpty { "<keep original>" }} (track=${result.trackUrl})")
            finalUrl
        } catch (t: Throwable) {
            XLog.e("replaceUrl error for $url", t)
            ""
        }
    }

    /** 钱包 files/images/ 的本地文件名集合，2 秒内复用避免每次渲染都读文件系统。 */
    private fun walletImageNames(): Set<String> {
        // Example: after a listing at t=10000, a call at t=11500 reuses the cached set, while a
        // call at t=12000 reads the folder again. A missing or unreadable folder gives an empty
        // set.
        val now = System.currentTimeMillis()
        if (now - walletImageCacheAt < 2_000) return walletImageCache
        val names = runCatching { File(walletImagesDir).list()?.toSet() ?: emptySet() }.getOrDefault(emptySet())
        walletImageCache = names
        walletImageCacheAt = now
        return names
    }

    /**
     * 这条 url 是不是模块自己的替换图？任何一条命中即视为 own：
     *   1. 文件名在当前映射的替换图名里
     *   2. 文件名符合 card-YYYYMMDD-HHMMSS.png
     *   3. URL 含模块包名
     */
    private fun isOwnReplacementUrl(url: String, replacementNames: Collection<String>): Boolean {
        // tail is the text after the last slash, or the whole url when it has none; for example,
        // ".../images/card-12345678-123456.png" matches the pattern check below.
        val tail = url.takeLastWhile { it != '/' }
        if (tail in replacementNames) return true
        // 模块写出的文件名格式：card-YYYYMMDD-HHMMSS.png
        if (Regex("""^card-\d{8}-\d{6}\.png$""").matches(tail)) return true
        if (url.contains("com.melrotec.miuix.cardface")) return true
        return false
    }

    /**
     * 兼容模式：让 su 把文件从模块 files/images/ 复制到钱包 files/images/。
     * 失败时返回 false，由调用方降级到 content://。
     */
    private fun copyToWallet(req: UrlMapper.CopyRequest): Boolean {
        // Once any copy fails, rootDenied stays true for this engine, so later calls skip su and
        // return false at once.
        if (rootDenied) return false
        val srcPath = "$moduleDataDir/files/images/${req.localName}"
        val r = RootShell.copyIntoDir(srcPath, walletImagesDir, req.localName, timeoutMs = 5_000L)
        if (r.ok) return true
        rootDenied = true
        // 警告日志限流 60s 一次
        val now = System.currentTimeMillis()
        // Logs at most once every 60 s; stderr, cut to 200 characters, is attached as an exception
        // only when it is not blank.
        if (now - lastCompatWarnMs > 60_000) {
            lastCompatWarnMs = now
            XLog.w(
                "compat copy failed (rc=${r.exitCode}), fallback to content://; " +
                "建议关掉兼容模式，或在 App 侧用 root 把图复制进卡包目录",
                r.stderr.take(200).ifBlank { null }?.let { RuntimeException(it) }
            )
        }
        return false
    }
}
