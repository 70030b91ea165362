/*
 * Finds the reflective Method objects to hook in the target app for numbered slots. For each slot
 * it tries a cache file first, then DexKit searches over the APK at appInfo.sourceDir, then plain
 * reflection against fixed class names. findTargets drives that chain and writes every newly found
 * method back to the cache. findCandidates lists every plausible method for one slot without
 * touching the cache, and findCustom loads a method from caller-given names alone. All searches
 * share one lazily created DexKitBridge, which stays open across calls until close releases it;
 * each hit is checked against per-slot Expect lists, tried from strictest to loosest signature.
 */
package com.melrotec.miuix.cardface.xposed

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.MethodData

/**
 * 动态定位 hook 目标方法。
 *
 * 流程：
 *   1. 先读缓存（类名+方法名），有则直接反射取回并校验签名；
 *   2. 缓存失效 → DexKit 在目标 APK（[ApplicationInfo.sourceDir]）里按「类源文件名 +
 *      签名特征」找回具体方法；
 *   3. DexKit 定位失败或不可用（.so 加载不上）→ 退回反射按类名 + 方法名 + 签名兜底；
 *   4. 定位成功后回写缓存。
 *
 * 缓存布局：filesDir/cardface.method.<slot>.v2.txt 等，首行 类名、次行 方法名。
 */
class MethodLocator(
    private val osType: Int,
    private val classLoader: ClassLoader,
    private val appInfo: ApplicationInfo,
) {

    /** 缓存条目 */
    private data class CacheEntry(val className: String, val methodName: String)

    /** DexKit 实例，按需创建，由 [close] 释放 */
    private var bridge: DexKitBridge? = null

    /**
     * Used only to build the fallback data path below when appInfo.dataDir is null.
     */
    private val walletPackage = MIUI_PACKAGE

    /**
     * Resolved on the first cache read or write; every cache file lives in the files subdirectory
     * of the target app's data directory.
     */
    private val filesDir: File by lazy {
        File(appInfo.dataDir ?: "/data/data/$walletPackage", "files")
    }

    /**
     * 批量定位各 slot 的目标方法。
     * 返回 slot → 最终 hook 用的 [Method]；定位失败的 slot 不出现在结果里。
     */
    fun findTargets(slots: List<Int>): Map<Int, Method> {
        // Only located slots are ever put here, so a caller sees a missing key rather than a null
        // for a failure.
        val result = mutableMapOf<Int, Method>()
        val remain = mutableListOf<Int>()

        // 1) 缓存优先——命中即直接反射取回，零 DexKit 开销
        for (slot in slots) {
            // A cache entry records only class and method names, so resolve re-checks it against
            // the slot's Expect list; if no same-named method fits any Expect, resolve returns
            // null and the slot falls through to DexKit.
            val cached = readCache(slot)
            if (cached != null) {
                val m = resolve(cached.className, cached.methodName, expectsForSlot(slot))
                if (m != null) {
                    XLog.i("hook target from cache slot=$slot -> ${cached.className}#${cached.methodName}")
                    result[slot] = m
                    continue
                }
                // 缓存失效，走 DexKit 重新定位
                XLog.w("stale hook cache for slot=$slot, re-locating")
            }
            remain.add(slot)
        }
        // When every slot came from cache, ensureBridge is never reached, so neither the native
        // library nor the APK index is loaded.
        if (remain.isEmpty()) return result

        // 2) DexKit 按特征重新定位
        val k = ensureBridge()
        if (k != null) {
            for (slot in remain) {
                try {
                    // A null result leaves the slot unresolved so the reflection pass below still
                    // gets a try; the surrounding catch keeps one slot's failure from aborting the
                    // remaining slots.
                    val hit = locateWithDexKit(k, slot) ?: continue
                    XLog.i("DexKit located hook target slot=$slot -> ${hit.declaringClass.name}#${hit.name}")
                    result[slot] = hit
                    // 成功定位后回写缓存，下次冷启动直接走缓存
                    writeCache(slot, hit)
                } catch (t: Throwable) {
                    XLog.w("DexKit locate slot=$slot failed", t)
                }
            }
        } else {
            XLog.w("DexKit unavailable, skip to reflection fallback")
        }

        // 3) 兜底：纯反射按类名 + 方法名 + 签名取（DexKit 找不到同样能救回来）
        for (slot in remain) {
            // Slots DexKit already found are skipped, so reflection runs only for DexKit misses or
            // when the bridge was unavailable.
            if (result.containsKey(slot)) continue
            val m = locateWithReflection(slot) ?: continue
            XLog.i("reflection fallback located hook target slot=$slot -> ${m.declaringClass.name}#${m.name}")
            result[slot] = m
            writeCache(slot, m)
        }
        return result
    }

    /**
     * 枚举 [slot] 的**全部**候选（不止 hook 用的那一个）。
     * 含缓存 + DexKit + 反射兜底；按 类名#方法名 去重，不写缓存。DexKit 不可用时只返回缓存命中。
     */
    fun findCandidates(slot: Int): List<Method> {
        // 目前只支持 slot 1（替换入参）
        if (slot != SLOT_REPLACE_ARG) return emptyList()
        // Keyed by class#name, so same-named overloads collapse to one entry: the last one put
        // wins, while the key keeps its first-inserted position.
        val out = LinkedHashMap<String, Method>()
        fun put(m: Method) { out["${m.declaringClass.name}#${m.name}"] = m }

        // 已在用的缓存
        readCache(slot)?.let { c -> resolve(c.className, c.methodName, expectsForSlot(slot))?.let(::put) }

        // 穷举 DexKit：RequestManager 的单参方法（只取第一参数为 String / Object / Uri / File 的）
        val k = ensureBridge() ?: return out.values.toList()
        try {
            // The class is matched by the source file attribute recorded in the dex, not by its
            // class name.
            val clazz = k.findClass { searchPackages(GLIDE_PACKAGE); matcher { source("RequestManager.java") } }
            if (!clazz.isEmpty()) {
                val hits = k.findMethod {
                    searchInClass(clazz)
                    matcher { paramCount(1) }
                }
                // Only the first parameter's type name is compared; for example
                // load(android.net.Uri) passes, while a method taking an int is dropped.
                val urlLike = hits.filter {
                    it.paramTypeNames.firstOrNull().let { t ->
                        t == "java.lang.String" || t == "java.lang.Object" ||
                            t == "android.net.Uri" || t == "java.io.File"
                    }
                }
                // Hits whose Method cannot be obtained from classLoader are silently skipped, and
                // synthetic methods are excluded.
                urlLike.forEach { md ->
                    runCatching { md.getMethodInstance(classLoader) }.getOrNull()
                        ?.takeUnless { it.isSynthetic }?.let(::put)
                }
                if (urlLike.size > 1) XLog.w("MIUI#$slot candidates(${urlLike.size}): ${describe(urlLike)}")
            }
        } catch (t: Throwable) {
            XLog.w("findCandidates(slot=$slot) failed", t)
        }
        // 反射兜底
        locateWithReflection(slot)?.let(::put)
        return out.values.toList()
    }

    /**
     * 自定义入口：按「类名 + 方法名 + 参数类型」反射拾取一个方法。
     *
     * @param argClassName 入参类型全限定名；空字符串 / "null" 表示无参方法，"String" 表示 java.lang.String。
     * @return 命中的 [Method]；类/方法没找到返回 null。同名同参有多个时取第一个。
     */
    fun findCustom(className: String, methodName: String, argClassName: String): Method? {
        // Every failure path here logs and returns null; nothing is thrown to the caller.
        if (className.isEmpty() || methodName.isEmpty()) return null
        val clazz = runCatching { classLoader.loadClass(className) }.getOrElse {
            XLog.e("custom hook class not found: $className", it); return null
        }
        // Only the short form "String" is expanded; any other type must be a fully qualified class
        // name, so "Uri" or a primitive name such as "int" fails to load and returns null.
        val params: Class<*>? = when {
            argClassName.isEmpty() || argClassName == "null" -> null // 无参
            argClassName == "String" -> String::class.java
            else -> runCatching { classLoader.loadClass(argClassName) }.getOrElse {
                XLog.e("custom hook arg class not found: $argClassName", it); return null
            }
        }
        // Only the class's own declared methods are searched, so inherited ones never match, and
        // the parameter must be exactly the loaded Class, not a subtype.
        val hit = clazz.declaredMethods.filter { m ->
            m.name == methodName && when (params) {
                null -> m.parameterCount == 0
                else -> m.parameterCount == 1 && m.parameterTypes[0] == params
            }
        }
        if (hit.isEmpty()) {
            XLog.e("custom hook method not found: $className#$methodName arg=$argClassName")
            // On a miss, same-named overloads are logged with full signatures to show which
            // parameter types actually exist.
            val cand = clazz.declaredMethods.filter { it.name == methodName }
            if (cand.isNotEmpty()) XLog.e("candidates: ${cand.joinToString { it.toGenericString() }}")
            return null
        }
        // getDeclaredMethods has no defined order, so with several exact matches the chosen one is
        // whichever the runtime lists first.
        if (hit.size > 1) XLog.w("custom hook method is ambiguous, take first of ${hit.size}: ${hit[0].toGenericString()}")
        return hit[0]
    }

    /**
     * Close errors are swallowed, and clearing the field makes the next ensureBridge create a
     * fresh bridge, so close can be called repeatedly.
     */
    fun close() {
        try { bridge?.close() } catch (_: Throwable) {}
        bridge = null
    }

    private fun ensureBridge(): DexKitBridge? {
        // A bridge that is no longer valid is replaced rather than reused.
        if (bridge != null && bridge!!.isValid) return bridge
        // The native load result is remembered in the companion, so after one failed attempt every
        // later call returns null here without retrying.
        if (!ensureNativeLoaded()) return null
        return try {
            // The new bridge is stored only when create succeeds.
            DexKitBridge.create(appInfo.sourceDir).also { bridge = it }
        } catch (t: Throwable) {
            XLog.e("DexKit init failed: ${appInfo.sourceDir}", t)
            null
        }
    }

    private fun locateWithDexKit(k: DexKitBridge, slot: Int): Method? {
        // 拿到 DexKit 的 MethodData 后，优先用它直接取 Method（精确到原始签名）；
        // 取回失败时再回落到按 类名+方法名 反射一次。
        val data = when (slot) {
            SLOT_URL_FROM_ARG -> locateMiui0(k)
            SLOT_REPLACE_ARG -> locateMiui1(k)
            SLOT_SUPER_ISLAND -> locateMiuiIsland(k)
            else -> null
        } ?: return null
        // getMethodInstance yields the exact overload DexKit found; if it throws, resolve reloads
        // by class and method name under the slot's Expect list and may pick a different overload
        // of that name.
        return runCatching { data.getMethodInstance(classLoader) }.getOrElse {
            // MethodInstance 取不到时，走反射按签名补
            resolve(data.className, data.methodName, expectsForSlot(slot))
        }
    }

    // ============================================================================
    // 各 slot 的 DexKit 定位策略
    // ============================================================================

    /** slot 0：在 CustomGlideUrl 里定位取 URL 的方法。 */
    private fun locateMiui0(k: DexKitBridge): MethodData? {
        // 优先：按源文件名 CustomGlideUrl.java 找类
        val cls = k.findClass {
            searchPackages(MIUI_UTIL_PACKAGE)
            matcher { source("CustomGlideUrl.java") }
        }
        if (!cls.isEmpty()) {
            // The steps are lambdas, so each DexKit query runs only when all earlier steps
            // produced no usable hit.
            val steps = listOf(
                { k.findMethod { searchInClass(cls); matcher { paramTypes("java.lang.String"); returnType("java.lang.Object") } } },
                { k.findMethod { searchInClass(cls); matcher { paramTypes("java.lang.String"); paramCount(1) } } },
                { k.findMethod { searchInClass(cls); matcher { returnType("java.lang.Object") } } },
            )
            for (step in steps) {
                // Names starting with "<" are constructors and static initializers (<init>,
                // <clinit>), which are never taken as a target.
                val hits = step().filter { !it.methodName.startsWith("<") }
                // A step with zero hits falls through to the next, looser step; exactly one hit is
                // returned directly.
                if (hits.size == 1) return hits[0]
                if (hits.size > 1) {
                    XLog.w("MIUI#0 matched ${hits.size} methods: ${describe(hits)}")
                    // 多个命中时优先取 static + 单 String 参的方法，否则取第一个
                    return hits.firstOrNull { m ->
                        runCatching {
                            val j = m.getMethodInstance(classLoader)
                            Modifier.isStatic(j.modifiers) &&
                                j.parameterCount == 1 && j.parameterTypes[0] == String::class.java
                        }.getOrDefault(false)
                    } ?: hits[0]
                }
            }
        }
        // 第二层：无类线索，退到包内返回 String 的无参方法
        XLog.w("MIUI#0: CustomGlideUrl.java classes not matched, fallback to package scan")
        // Also reached when the class was found but all three steps came back empty; any no-arg
        // String-returning method in the util package qualifies, so the pick follows DexKit's hit
        // order.
        val hits = k.findMethod {
            searchPackages(MIUI_UTIL_PACKAGE)
            matcher { returnType("java.lang.String"); paramCount(0) }
        }
        if (hits.size > 1) XLog.w("MIUI#0 fallback matched ${hits.size}: ${describe(hits)}")
        return hits.firstOrNull()
    }

    /** slot 1：RequestManager 中接收 Glide 入参的方法。 */
    private fun locateMiui1(k: DexKitBridge): MethodData? {
        // 优先：按源文件名 RequestManager.java 找类
        val cls = k.findClass {
            searchPackages(GLIDE_PACKAGE)
            matcher { source("RequestManager.java") }
        }
        if (!cls.isEmpty()) {
            // 先找 void 且单 String 参的方法；没有再放宽到 void 单参
            val load = k.findMethod {
                searchInClass(cls)
                matcher { returnType("void"); paramTypes("java.lang.String") }
            }
            if (load.size == 1) return load[0]
            // Several matches are resolved by taking the first, with no further tie-break.
            if (load.size > 1) {
                XLog.w("MIUI#1 matched ${load.size} methods: ${describe(load)}")
                return load[0]
            }
            // Looser query: any void single-parameter method, which may take types other than
            // String.
            val single = k.findMethod {
                searchInClass(cls)
                matcher { returnType("void"); paramCount(1) }
            }
            if (single.isNotEmpty()) {
                if (single.size > 1) XLog.w("MIUI#1 single-param matched ${single.size}: ${describe(single)}")
                return single[0]
            }
        }
        // 第二层：无类线索，退到 RequestManager.load(String)，只取返回 RequestBuilder 的
        XLog.w("MIUI#1: RequestManager.java classes not matched, fallback to RequestManager.load(String)")
        // Also reached when the class was found but both void queries were empty; it searches by
        // exact declared class name across the whole APK and requires a RequestBuilder return.
        val hits = k.findMethod {
            matcher {
                declaredClass(GLIDE_REQUEST_MANAGER)
                returnType("com.bumptech.glide.RequestBuilder")
                paramTypes("java.lang.String")
            }
        }
        return hits.firstOrNull()
    }

    /** slot 10：util 包内以 CardInfo 为参、返回 String 的方法。 */
    private fun locateMiuiIsland(k: DexKitBridge): MethodData? {
        // No class or source-file clue is used for this slot; the first match found anywhere in
        // the util package is returned.
        val hits = k.findMethod {
            searchPackages(MIUI_UTIL_PACKAGE)
            matcher { returnType("java.lang.String"); paramTypes(CARD_INFO_CLASS) }
        }
        if (hits.size > 1) XLog.w("MIUI#10 matched ${hits.size} methods: ${describe(hits)}")
        return hits.firstOrNull()
    }

    /**
     * Logs at most eight entries, each formatted as class#method(paramTypes).
     */
    private fun describe(hits: Collection<MethodData>): String =
        hits.take(8).joinToString { "${it.className}#${it.methodName}(${it.paramTypeNames.joinToString(",")})" }

    // ============================================================================
    // 反射兜底：DexKit 不可用/抓不到时，纯反射按 类名 + 方法名 + 签名取方法
    // ============================================================================

    /**
     * 纯反射兜底 —— 按「类名 + 方法名 + 签名」取方法，零 DexKit 开销。
     * 只支持 slot 0 与 slot 1，其余返回 null。
     */
    private fun locateWithReflection(slot: Int): Method? = when (slot) {
        // With methodName null every declared method of the class is eligible, so the choice rests
        // entirely on slot 0's Expect list: a no-arg String method first, then String taking one
        // String.
        SLOT_URL_FROM_ARG ->
            // 不限方法名，按 slot 0 的期望签名匹配
            scanDeclaredMethods(MIUI_CUSTOM_GLIDE_URL_GUESS, methodName = null,
                expects = expectsForSlot(slot))
        // Both Expects still require the name load and a single String parameter; only the return
        // type is relaxed in the second.
        SLOT_REPLACE_ARG ->
            // RequestManager.load(String)：优先返回 RequestBuilder，否则不限返回类型
            scanDeclaredMethods(GLIDE_REQUEST_MANAGER, methodName = "load", expects = listOf(
                Expect(returnType = "com.bumptech.glide.RequestBuilder", paramCount = 1, paramType = "java.lang.String"),
                Expect(returnType = null, paramCount = 1, paramType = "java.lang.String"),
            ))
        else -> null
    }

    /** 期望的方法签名（返回值 + 参数个数 + 第一参数类型，null = 不关心） */
    private data class Expect(val returnType: String?, val paramCount: Int? = null, val paramType: String? = null)

    /**
     * 扫描类的 declaredMethods，按 [expects] 顺序匹配，第一个命中即返回。
     * 全部失败返回 null。每个 expect 字段为 null 表示不关心。
     */
    private fun scanDeclaredMethods(
        className: String,
        methodName: String?,
        expects: List<Expect>,
    ): Method? {
        /**
         * Any loading failure, not just a missing class, is treated as the class being absent.
         */
        val clazz = try {
            classLoader.loadClass(className)
        } catch (_: Throwable) {
            XLog.w("reflection fallback: class not found $className"); return null
        }
        val candidates = clazz.declaredMethods.filter { methodName == null || it.name == methodName }
        if (candidates.isEmpty()) {
            XLog.w("reflection fallback: no method '$methodName' in $className"); return null
        }
        /**
         * Expect order is priority order: a looser Expect is tried only when every earlier one
         * matched nothing; for example, with load(String) and load(Uri) both returning
         * RequestBuilder, the first Expect keeps only load(String).
         */
        for (exp in expects) {
            val hits = candidates.filter {
                (exp.returnType == null || it.returnType.name == exp.returnType) &&
                    (exp.paramCount == null || it.parameterCount == exp.paramCount) &&
                    (exp.paramType == null || (it.parameterCount >= 1 && it.parameterTypes[0].name == exp.paramType))
            }
            if (hits.size == 1) return hits[0]
            if (hits.size > 1) {
                XLog.w("reflection fallback $className matched ${hits.size}, take first"); return hits[0]
            }
        }
        XLog.w("reflection fallback: no signature matched in $className (name=$methodName)")
        return null
    }

    // ============================================================================
    // 缓存：每个 slot 一个文件，首行类名、次行方法名
    // ============================================================================

    private fun cacheFile(slot: Int): File {
        // Slots 0, 1 and 10 use fixed names with a v2 suffix; any other slot maps to
        // cardface.method.<slot>.txt.
        val fileName = when (slot) {
            SLOT_URL_FROM_ARG -> "cardface.method.0.v2.txt"
            SLOT_REPLACE_ARG -> "cardface.method.1.v2.txt"
            SLOT_SUPER_ISLAND -> "cardface.method.island.v2.txt"
            else -> "cardface.method.$slot.txt"
        }
        return File(filesDir, fileName)
    }

    private fun readCache(slot: Int): CacheEntry? {
        return try {
            val f = cacheFile(slot)
            // A missing file is a normal cache miss and is not logged.
            if (!f.isFile) return null
            val lines = f.readLines()
            // Both lines must be non-blank; an empty file or a file with only a class name counts
            // as no cache, and lines past the second are ignored.
            if (lines.size < 2 || lines[0].isBlank() || lines[1].isBlank()) return null
            CacheEntry(lines[0].trim(), lines[1].trim())
        } catch (t: Throwable) {
            XLog.w("read hook cache slot=$slot failed", t); null
        }
    }

    private fun writeCache(slot: Int, method: Method) {
        try {
            val f = cacheFile(slot)
            // Creates the files directory first because it may not exist yet; the write then
            // overwrites any earlier entry for the slot.
            filesDir.mkdirs()
            // Parameter types are not stored, which is why cache readers go through resolve with
            // an Expect list.
            f.writeText("${method.declaringClass.name}\n${method.name}\n")
            XLog.i("hook cache written: ${f.absolutePath} -> ${method.declaringClass.name}#${method.name}")
        } catch (t: Throwable) {
            // A failed write is only logged; findTargets still returns the located method.
            XLog.w("write hook cache slot=$slot failed", t)
        }
    }

    /** 单 slot 的目标方法期望签名（返回值 + 参数个数 + 第一参数类型，null = 不关心） */
    private fun expectsForSlot(slot: Int): List<Expect> = when (slot) {
        SLOT_URL_FROM_ARG -> listOf(
            Expect(returnType = "java.lang.String", paramCount = 0, paramType = null),
            Expect(returnType = "java.lang.String", paramCount = 1, paramType = "java.lang.String"),
        )
        // Matches the two DexKit queries of locateMiui1: void with a String parameter first, then
        // void with any single parameter.
        SLOT_REPLACE_ARG -> listOf(
            Expect(returnType = "void", paramCount = 1, paramType = "java.lang.String"),
            Expect(returnType = "void", paramCount = 1, paramType = null),
        )
        // Any other slot gets an empty list, which makes resolve accept the first same-named
        // method unchecked.
        SLOT_SUPER_ISLAND -> listOf(
            Expect(returnType = "java.lang.String", paramCount = 1, paramType = CARD_INFO_CLASS),
            Expect(returnType = "java.lang.String", paramCount = 1, paramType = null),
        )
        else -> emptyList()
    }

    /** 用 className/methodName（可能来自缓存或 DexKit）反射取回最终 [Method]，校验签名不变 */
    private fun resolve(className: String, methodName: String, expects: List<Expect>): Method? {
        val clazz = try {
            classLoader.loadClass(className)
        } catch (_: Throwable) {
            XLog.w("resolve: class not found $className"); return null
        }
        // 收集全部 name 相同的方法——重载歧义靠 expects 消；
        // expects 为空时不做签名约束，直接取同名第一个
        val candidates = clazz.declaredMethods.filter { it.name == methodName }
        // A name with no declared methods returns null without logging, unlike the
        // signature-mismatch case below.
        if (candidates.isEmpty()) return null
        // Example for slot 1 with void x(String) and void x(Uri): the first Expect returns
        // x(String); if only x(Uri) existed, the second Expect would return it.
        for (exp in expects) {
            val hits = candidates.filter {
                (exp.returnType == null || it.returnType.name == exp.returnType) &&
                    (exp.paramCount == null || it.parameterCount == exp.paramCount) &&
                    (exp.paramType == null || (it.parameterCount >= 1 && it.parameterTypes[0].name == exp.paramType))
            }
            if (hits.isNotEmpty()) {
                if (hits.size > 1) XLog.w("resolve $className#$methodName ambiguous (${hits.size}), take first")
                return hits[0]
            }
        }
        // 都不符合签名 → 这条记录不能用
        if (expects.isEmpty()) return candidates[0]
        XLog.w("resolve $className#$methodName signature mismatch, candidates: " +
            candidates.joinToString { it.toGenericString() })
        return null
    }

    companion object {
        /**
         * Used only by the slot 0 reflection fallback.
         */
        private const val MIUI_CUSTOM_GLIDE_URL_GUESS = "com.miui.tsmclient.util.CustomGlideUrl"
        private const val GLIDE_REQUEST_MANAGER = "com.bumptech.glide.RequestManager"
        private const val CARD_INFO_CLASS = "com.miui.tsmclient.entity.CardInfo"
        private const val GLIDE_PACKAGE = "com.bumptech.glide"
        private const val MIUI_UTIL_PACKAGE = "com.miui.tsmclient.util"

        /**
         * 加载 DexKit 的 libdexkit.so。走两步：
         * 1. 【主路径】`System.loadLibrary("dexkit")`；
         * 2. 【兜底】经 ActivityThread 取本模块的 nativeLibraryDir/libdexkit.so 按绝对路径加载。
         * 全程失败 → DexKit 不可用（slot 走纯反射兜底）；只尝试一次。
         */
        @Volatile
        private var nativeTried = false
        @Volatile
        private var nativeLoaded = false
        const val MIUI_PACKAGE = "com.miui.tsmclient"

        /**
         * Synchronized so concurrent callers cannot attempt the load twice.
         */
        @Synchronized
        private fun ensureNativeLoaded(): Boolean {
            if (nativeTried) return nativeLoaded
            var loaded = true
            // Set before the attempt, so even a failed load is never retried.
            nativeTried = true
            // 主路径：loadLibrary
            try {
                System.loadLibrary("dexkit")
            } catch (primary: Throwable) {
                // 兜底：经系统 ActivityThread 取模块的 nativeLibraryDir/libdexkit.so 绝对路径加载
                try {
                    // Obtains a Context of the hosting process reflectively, since none is passed
                    // into the companion.
                    val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                        .invoke(null) as Context
                    val cardFaceInfo =
                        app.packageManager.getApplicationInfo("com.melrotec.miuix.cardface", 0)
                    val libFile = File(cardFaceInfo.nativeLibraryDir, "libdexkit.so")
                    // Throwing primary lands in the catch below, so a missing file logs the
                    // original loadLibrary error.
                    if (!libFile.isFile) throw primary
                    System.load(libFile.absolutePath)
                } catch (_: Throwable) {
                    XLog.e("load libdexkit.so failed", primary)
                    loaded = false
                }
            }
            nativeLoaded = loaded
            return nativeLoaded
        }

        // —— OS 标识 ——
        const val OS_MIUI = 0

        /** hook 目标槽位 */
        const val SLOT_URL_FROM_ARG = 0
        /**
         * Slot numbers select the cache file name, the DexKit strategy, the reflection fallback
         * and the Expect list, so a new slot needs a branch in each of those when blocks.
         */
        const val SLOT_REPLACE_ARG = 1
        const val SLOT_SUPER_ISLAND = 10
    }
}
