/*
 * Stores app options, the card URL pool, the blacklist, URL-to-replacement mappings and custom
 * card names in three SharedPreferences files, exposed as typed properties and helper methods.
 * Normal writes to settings and URLs go through MirrorPrefs wrappers that are handed the current
 * syncMode, while the restore methods write the raw preferences directly. Replacement mappings
 * live in the settings file beside app options, keyed by card URL, so SYSTEM_KEYS is what
 * separates the two. Most mutators bump a Compose-observed revision counter, and appearance
 * changes also bump a second counter, so UI reading them recomposes after a write.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf

/**
 * SharedPreferences 封装。
 *
 * 这里维持两套 SharedPreferences：
 *  - **原始**：rawSettings / rawUrls 直接读写应用私有存储，用于读取同步模式与备份恢复。
 *  - **镜像**：[settings] / [urls] 是 [MirrorPrefs] 包装，写入时按 [syncMode] 进行镜像同步。
 */
class AppPrefs(context: Context) {

    /**
     * Holds the application context rather than the passed one, so a long-lived AppPrefs does not
     * keep an Activity alive; names() opens its file through it.
     */
    private val appContext: Context = context.applicationContext

    // 原始 SharedPreferences（应用私有目录）
    private val rawSettings: SharedPreferences =
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Bypasses the mirroring wrapper; restoreUrls writes here so a restore is not routed through
     * MirrorPrefs.
     */
    private val rawUrls: SharedPreferences =
        appContext.getSharedPreferences("card_urls", Context.MODE_PRIVATE)

    /** 应用级设置（hook 参数、总开关等）。写入经 [MirrorPrefs] 镜像。 */
    val settings: SharedPreferences = MirrorPrefs(rawSettings, "settings") { syncMode }

    /** 卡面 URL 池。写入同样经 [MirrorPrefs] 镜像。 */
    val urls: SharedPreferences = MirrorPrefs(rawUrls, "card_urls") { syncMode }

    /**
     * Opens the same "card_names" file that names() returns, so restoreNames and
     * customName/setCustomName work on one store.
     */
    private val names: SharedPreferences =
        context.getSharedPreferences("card_names", Context.MODE_PRIVATE)

    /** 宿主同步模式，默认 AUTO。 */
    var syncMode: SyncMode
        get() = SyncMode.fromKey(rawSettings.getString("sync_mode", SyncMode.AUTO.key))
        set(v) { settings.edit().putString("sync_mode", v.key).apply(); touch() }

    /**
     * Compose int state: a composable that reads revision or appearanceRevision is recomposed when
     * the value changes.
     */
    private val revisionState = mutableIntStateOf(0)
    private val appearanceRevisionState = mutableIntStateOf(0)

    /** 本地数据修改版本号：任一设置变化都会增加，供 UI 刷新。 */
    var revision: Int
        get() = revisionState.intValue
        /**
         * Only touch() changes it, so callers outside can only raise it through setters or
         * bumpRevision.
         */
        private set(value) { revisionState.intValue = value }

    /**
     * Raised only by the four appearance setters and restoreSettings, letting theme-level UI
     * refresh without reacting to every data change.
     */
    var appearanceRevision: Int
        get() = appearanceRevisionState.intValue
        private set(value) { appearanceRevisionState.intValue = value }

    /**
     * Lets callers force a UI refresh without writing any preference.
     */
    fun bumpRevision() {
        touch()
    }

    /**
     * A plain increment; the value only needs to differ from the last one observed, so its size
     * has no meaning.
     */
    private fun touch() {
        revision++
    }

    // --- 基础开关 ---

    var hideIcon: Boolean
        get() = settings.getBoolean(KEY_HIDE_ICON, false)
        set(v) { settings.edit().putBoolean(KEY_HIDE_ICON, v).apply(); touch() }

    var showAllCards: Boolean
        get() = settings.getBoolean(KEY_SHOW_ALL_CARDS, false)
        set(v) { settings.edit().putBoolean(KEY_SHOW_ALL_CARDS, v).apply(); touch() }

    var superIsland: Boolean
        get() = settings.getBoolean(KEY_SUPER_LAND, true)
        set(v) { settings.edit().putBoolean(KEY_SUPER_LAND, v).apply(); touch() }

    var testMode: Boolean
        get() = settings.getBoolean(KEY_TEST_MODE, false)
        set(v) { settings.edit().putBoolean(KEY_TEST_MODE, v).apply(); touch() }

    var debugLog: Boolean
        get() = settings.getBoolean(KEY_DEBUG, false)
        set(v) { settings.edit().putBoolean(KEY_DEBUG, v).apply(); touch() }

    var devMode: Boolean
        get() = settings.getBoolean(KEY_DEV_MODE, false)
        set(v) { settings.edit().putBoolean(KEY_DEV_MODE, v).apply(); touch() }

    /** 添加到画廊前弹窗询问卡面名称。 */
    var askNameOnGallerySave: Boolean
        get() = settings.getBoolean("ask_name_gallery", false)
        set(v) { settings.edit().putBoolean("ask_name_gallery", v).apply(); touch() }

    /** 节省流量：默认开启。 */
    var dataSaver: Boolean
        get() = settings.getBoolean("data_saver", true)
        set(v) { settings.edit().putBoolean("data_saver", v).apply(); touch() }

    var dataSaverPromptShown: Boolean
        get() = settings.getBoolean("data_saver_prompt_v1", false)
        set(v) { settings.edit().putBoolean("data_saver_prompt_v1", v).apply() }

    /** 是否启用目录，默认开启。 */
    var catalogEnabled: Boolean
        get() = settings.getBoolean("catalog_enabled", true)
        set(v) { settings.edit().putBoolean("catalog_enabled", v).apply(); touch() }

    /** 自动检查更新，默认开启。 */
    var autoCheckUpdate: Boolean
        get() = settings.getBoolean("auto_check_update", true)
        set(v) { settings.edit().putBoolean("auto_check_update", v).apply(); touch() }

    /**
     * Defaults to true, so a fresh install reads true until something stores false.
     */
    var firstRun: Boolean
        get() = settings.getBoolean(KEY_FIRST_RUN, true)
        set(v) { settings.edit().putBoolean(KEY_FIRST_RUN, v).apply(); touch() }

    // --- 外观 ---

    var dynamicColor: Boolean
        get() = settings.getBoolean(KEY_DYNAMIC_COLOR, false)
        set(v) { settings.edit().putBoolean(KEY_DYNAMIC_COLOR, v).apply(); touch(); appearanceRevision++ }

    /**
     * Falls back to DEFAULT_KEY_COLOR when never set.
     */
    var keyColorArgb: Int
        get() = settings.getInt(KEY_KEY_COLOR, DEFAULT_KEY_COLOR)
        set(v) { settings.edit().putInt(KEY_KEY_COLOR, v).apply(); touch(); appearanceRevision++ }

    /**
     * Stored as a raw int with default 0; no range check is done here.
     */
    var darkMode: Int
        get() = settings.getInt(KEY_DARK_MODE, 0)
        set(v) { settings.edit().putInt(KEY_DARK_MODE, v).apply(); touch(); appearanceRevision++ }

    /** 是否启用动画与过渡。 */
    var animations: Boolean
        get() = settings.getBoolean(KEY_ANIMATIONS, true)
        set(v) { settings.edit().putBoolean(KEY_ANIMATIONS, v).apply(); touch(); appearanceRevision++ }

    // --- hook 参数 ---

    var compatCopy: Boolean
        get() = settings.getBoolean("compat_copy", false)
        set(v) { settings.edit().putBoolean("compat_copy", v).apply(); touch() }

    /**
     * getString can return null, so the elvis turns both a missing key and a null into "", the
     * same as the three hook strings below.
     */
    var hookClass: String
        get() = settings.getString("class", "") ?: ""
        set(v) { settings.edit().putString("class", v).apply(); touch() }

    var hookMethod: String
        get() = settings.getString("method", "") ?: ""
        set(v) { settings.edit().putString("method", v).apply(); touch() }

    var hookMethodArg: String
        get() = settings.getString("method_arg", "") ?: ""
        set(v) { settings.edit().putString("method_arg", v).apply(); touch() }

    var hookLoadUrlFromArg: Boolean
        get() = settings.getBoolean("load_url_from_arg", false)
        set(v) { settings.edit().putBoolean("load_url_from_arg", v).apply(); touch() }

    var hookReplaceUrlToArg: Boolean
        get() = settings.getBoolean("replace_url_to_arg", false)
        set(v) { settings.edit().putBoolean("replace_url_to_arg", v).apply(); touch() }

    // --- 卡面 URL 池 ---

    fun allCardUrls(): List<String> =
        urls.getStringSet(KEY_ALL_CARD_URLS, emptySet()).orEmpty().toList().sorted()

    /** 把内置的宣传卡面一次性加入屏蔽表。 */
    fun hidePromoBankFacesOnce() {
        // The flag is in SYSTEM_KEYS, so clearCardUrls keeps it while wiping the blacklist; after
        // a clear these entries are not added back.
        if (settings.getBoolean("hidden_promo_bank_faces_v1", false)) return
        // Same three entries as HIDDEN_NON_FACE_URLS, so even once blacklisted they stay out of
        // blacklistedCardFaces.
        val legacy = setOf(
            "https://f1.market.xiaomi.com/mfc/thumbnail/webp/w1080h1920q80/NextPay/049d37450fbc04115108de552ccb433d13f7f23d6",
            "https://f1.market.xiaomi.com/mfc/thumbnail/webp/w1080h1920q80/NextPay/09561b469c2be4ad0177235193bf781920df7eef3",
            "https://f1.market.xiaomi.com/mfc/thumbnail/webp/w1080h1920q80/NextPay/0cb94e4a8a0644d47318a94b224142d71846f74d0",
        )
        // Merges with the current blacklist as a new set; existing entries survive and duplicates
        // collapse.
        urls.edit().putStringSet(KEY_BLACK_CARD_URLS, blacklistedUrls() + legacy).apply()
        // Set only after the blacklist write is queued, so a later call returns at the guard.
        settings.edit().putBoolean("hidden_promo_bank_faces_v1", true).apply()
        touch()
    }

    /** 备份恢复：整表替换设置（键值均从 [Any] 安全写回）。 */
    fun restoreSettings(values: Map<String, Any?>) {
        // clear() runs first, so keys missing from values are gone afterwards; this writes
        // rawSettings, skipping the mirror wrapper.
        val e = rawSettings.edit().clear()
        for ((k, v) in values) {
            // Only four types are written back; null values and any Float or Set entries are
            // dropped, and since the file was cleared they are lost.
            when (v) {
                is Boolean -> e.putBoolean(k, v)
                is String -> e.putString(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                else -> Unit // 未知类型忽略
            }
        }
        // Clear and all puts land in one apply, so no reader sees a half-cleared file.
        e.apply()
        touch()
        // Restored values may change theme options, so appearance listeners are bumped as well.
        appearanceRevision++
    }
    /** 备份恢复：整表替换已收录 URL 池。 */
    fun restoreUrls(urls: Set<String>) {
        // Replaces only the pool key; the blacklist and mappings are left as they are.
        rawUrls.edit().putStringSet(KEY_ALL_CARD_URLS, urls).apply()
        touch()
    }
    /**
     * Full replacement: every current custom name is cleared before the given map is written, in
     * one apply.
     */
    fun restoreNames(names: Map<String, String>) {
        val e = this.names().edit().clear()
        for ((k, v) in names) e.putString(k, v)
        e.apply()
        touch()
    }

    /**
     * Opens the file again on each call; same file as the names field.
     */
    private fun names(): SharedPreferences =
        appContext.getSharedPreferences("card_names", Context.MODE_PRIVATE)

    /**
     * Copies the stored set, so callers can combine it with + or - without touching the instance
     * SharedPreferences returned.
     */
    fun blacklistedUrls(): Set<String> =
        urls.getStringSet(KEY_BLACK_CARD_URLS, emptySet()).orEmpty().toSet()

    /**
     * Builds a new set with the URL added and writes it back; adding an existing URL leaves the
     * set unchanged but still bumps revision.
     */
    fun addBlacklisted(url: String) {
        val s = blacklistedUrls() + url
        urls.edit().putStringSet(KEY_BLACK_CARD_URLS, s).apply()
        touch()
    }

    /**
     * Removing a URL that is not blacklisted writes the same set back.
     */
    fun removeBlacklisted(url: String) {
        val s = blacklistedUrls() - url
        urls.edit().putStringSet(KEY_BLACK_CARD_URLS, s).apply()
        touch()
    }

    fun isBlacklisted(url: String): Boolean = url in blacklistedUrls()

    /**
     * A stored blank name counts as no name, so callers get null instead of "".
     */
    fun customName(url: String): String? = names.getString(url, null)?.takeIf { it.isNotBlank() }

    /**
     * Null or blank removes the entry; other names are stored trimmed, so "  Gold " becomes
     * "Gold".
     */
    fun setCustomName(url: String, name: String?) {
        names.edit().also { if (name.isNullOrBlank()) it.remove(url) else it.putString(url, name.trim()) }.apply()
        touch()
    }

    /**
     * Builds the visible gallery from the sorted pool, dropping blacklisted URLs, hidden
     * non-faces, URLs whose last segment matches a mapped image file name, this app's own URLs,
     * timestamp-named PNGs and junk images. For example, if some URL maps to "foo.png", a pool URL
     * ending in "/foo.png" is hidden, and ".../card-12345678-123456.png" is hidden by the regex.
     */
    fun cardFaces(): List<CardFaceItem> {
        val black = blacklistedUrls()
        val mapped = mappedImageNames().toSet()
        return allCardUrls()
            .filterNot { it in black }
            .filterNot { isHiddenNonFace(it) }
            .filterNot { it.substringAfterLast('/') in mapped }
            .filterNot { it.contains("com.melrotec.miuix.cardface") }
            // 按时间戳命名的本地生成图片不作为卡面展示。
            .filterNot { it.substringAfterLast('/').matches(Regex("^card-\\d{8}-\\d{6}\\.png$")) }
            .filterNot { isJunkImageUrl(it) }
            .map { CardFaceItem(it, replacementFor(it), customName(it)) }
    }


    /** 按 URL 关键字判断明显不是卡面本体的图片（图标、广告、启动图等）。 */
    fun isJunkImageUrl(url: String): Boolean =
        url.lowercase().let { u -> JUNK_URL_MARKERS.any { it in u } }

    /** 从已收录池中清理明显杂图（不改映射和屏蔽表），返回移除数量。 */
    fun sanitizeCardUrls(): Int {
        val current = allCardUrls()
        val mapped = mappedImageNames().toSet()
        val filtered = current.filterNot {
            val imageName = it.substringAfterLast('/')
            isJunkImageUrl(it) ||
                it.contains("com.melrotec.miuix.cardface") ||
                imageName in mapped ||
                imageName.matches(Regex("^card-\\d{8}-\\d{6}\\.png$"))
        }
        // Sizes are enough to detect a change because filtered is a subset of current.
        if (filtered.size == current.size) return 0
        urls.edit().putStringSet(KEY_ALL_CARD_URLS, filtered.toSet()).apply()
        touch()
        return current.size - filtered.size
    }

    /**
     * Exact string match only; no prefix or case folding.
     */
    fun isHiddenNonFace(url: String): Boolean = url in HIDDEN_NON_FACE_URLS

    /**
     * Sorted so the list order is stable, because a set has no reliable order.
     */
    fun blacklistedCardFaces(): List<CardFaceItem> =
        blacklistedUrls().filterNot { isHiddenNonFace(it) }
            .sorted().map { CardFaceItem(it, replacementFor(it), customName(it)) }

    /**
     * The mapping is stored in the settings file with the card URL itself as key; blank values
     * read as null.
     */
    fun replacementFor(url: String): String? =
        settings.getString(url, "")?.takeIf { it.isNotBlank() }

    /**
     * Null or blank removes the mapping key instead of storing an empty string.
     */
    fun setReplacement(url: String, value: String?) {
        settings.edit().also { if (value.isNullOrBlank()) it.remove(url) else it.putString(url, value) }.apply()
        touch()
    }

    /**
     * Set semantics drop duplicates in the input and against the pool; a new set instance is
     * written each time.
     */
    fun addCardUrls(urls: List<String>) {
        val set = allCardUrls().toMutableSet()
        set.addAll(urls)
        this.urls.edit().putStringSet(KEY_ALL_CARD_URLS, set).apply()
        touch()
    }

    /**
     * setReplacement also calls touch(), so revision goes up twice here.
     */
    fun removeCardUrl(url: String) {
        val set = allCardUrls().toMutableSet()
        set.remove(url)
        urls.edit().putStringSet(KEY_ALL_CARD_URLS, set).apply()
        setReplacement(url, null)  // 同步清理替换映射
        touch()
    }

    /** 非系统键（url → 映射值）。 */
    fun mappingPairs(): Map<String, String> {
        // LinkedHashMap keeps the iteration order of settings.all; only non-empty String values
        // outside SYSTEM_KEYS count, so Boolean, Int and Long options never show up as mappings.
        val out = LinkedHashMap<String, String>()
        for ((k, v) in settings.all) {
            if (k !in SYSTEM_KEYS && v is String && v.isNotEmpty()) out[k] = v
        }
        return out
    }

    /** 所有非 URL 的映射值（图片文件名）。 */
    fun mappedImageNames(): List<String> =
        mappingPairs().values
            .filter { v -> v.isNotBlank() && !v.startsWith("http://") && !v.startsWith("https://") }
            // 只保留不含路径分隔符的裸文件名。
            .filter { !it.contains('/') && !it.contains('\\') }
            .distinct()

    /**
     * Counts only URLs still in the pool; mappings left for URLs no longer collected are not
     * counted.
     */
    fun replacedCount(): Int = allCardUrls().count { replacementFor(it)?.isNotBlank() == true }

    // --- 恢复 / 同步相关的破坏性写入 ---

    /** 从已收录 URL 池批量移除；同时清理各自的替换映射。 */
    fun removeCardUrls(toRemove: Collection<String>) {
        // Early return skips an empty write and revision bump.
        if (toRemove.isEmpty()) return
        // Each pool URL is checked against toRemove, so a List argument costs a linear scan per
        // URL.
        val kept = allCardUrls().filterNot { it in toRemove }
        urls.edit().putStringSet(KEY_ALL_CARD_URLS, kept.toSet()).apply()
        toRemove.forEach { setReplacement(it, null) }  // 走包装，映射变更也能镜像
        touch()
    }

    /** 清空 URL 池、屏蔽表与替换映射。 */
    fun clearCardUrls() {
        // Clearing the whole URL file wipes both the pool and the blacklist, not just the pool.
        urls.edit().clear().apply()
        clearNonSystemSettings()
        touch()
    }

    private fun clearNonSystemSettings() {
        // 清掉设置中所有非系统键（url → 映射）。
        val e = settings.edit()
        // Only keys listed in SYSTEM_KEYS survive. Every other settings entry is removed,
        // whatever its type, not just URL mappings.
        for (k in settings.all.keys) if (k !in SYSTEM_KEYS) e.remove(k)
        // Runs on a fresh editor from the settings wrapper, so removals go through the same
        // mirroring path as normal writes.
        e.apply()
    }

    /**
     * Returns 0 when no hook time was ever stored.
     */
    fun lastHookAt(): Long = settings.getLong(KEY_LAST_HOOK_AT, 0L)

    /** 清除最近一次 Hook 时间。 */
    fun clearHookState() {
        // Removes the key instead of writing 0; lastHookAt still reads 0 afterwards.
        settings.edit().remove(KEY_LAST_HOOK_AT).apply()
        touch()
    }

    /**
     * Key names are the stored preference keys; renaming one orphans values already saved under
     * the old name.
     */
    companion object {
        const val KEY_HIDE_ICON = "hide_icon"
        const val KEY_SHOW_ALL_CARDS = "show_all_cards"
        const val KEY_SUPER_LAND = "super_land"
        const val KEY_TEST_MODE = "test_mode"
        const val KEY_DEBUG = "debug"
        const val KEY_DEV_MODE = "dev_mode_open"
        const val KEY_FIRST_RUN = "first_run"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_KEY_COLOR = "key_color"
        const val KEY_DARK_MODE = "dark_mode"
        const val KEY_ANIMATIONS = "animations"
        const val KEY_ALL_CARD_URLS = "all_card_url_set"
        const val KEY_BLACK_CARD_URLS = "black_card_url_set"
        const val KEY_LAST_HOOK_AT = "last_hook_at"

        /** 应用自身的设置键（不是 url → 映射），清空卡面记录时保留。 */
        private val SYSTEM_KEYS = setOf(
            KEY_HIDE_ICON, KEY_SHOW_ALL_CARDS, KEY_SUPER_LAND, KEY_TEST_MODE, KEY_DEBUG,
            KEY_DEV_MODE, KEY_FIRST_RUN, "class", "method", "method_arg",
            "load_url_from_arg", "replace_url_to_arg",
            "sync_mode", "ask_name_gallery", "data_saver", "data_saver_prompt_v1", "catalog_enabled",
            "auto_check_update", KEY_DYNAMIC_COLOR, KEY_KEY_COLOR, KEY_DARK_MODE, KEY_ANIMATIONS,
            "compat_copy", "hidden_promo_bank_faces_v1", KEY_LAST_HOOK_AT,
        )
        /**
         * The hex literal is a Long above Int range; toInt keeps the same 32 ARGB bits, with alpha
         * FF meaning fully opaque.
         */
        val DEFAULT_KEY_COLOR = 0xFF3482FF.toInt()

        /**
         * Matched as lowercase substrings anywhere in the URL, so "/icons/" also matches "/icon"
         * and a "Banner" file name matches "banner".
         */
        private val JUNK_URL_MARKERS = listOf(
            "/icon", "icon_", "_icon", "avatar", "banner", "advert", "splash",
            "qrcode", "qr_code", "popup", "placeholder", "default_icon",
            "/logo/", "guide_", "status_bar", "loading",
        )
        /**
         * Kept out of cardFaces and blacklistedCardFaces by isHiddenNonFace wherever they sit.
         */
        private val HIDDEN_NON_FACE_URLS = setOf(
            "https://f1.market.xiaomi.com/mfc/thumbnail/webp/w1080h1920q80/NextPay/049d37450fbc04115108de552ccb433d13f7f23d6",
            "https://f1.market.xiaomi.com/mfc/thumbnail/webp/w1080h1920q80/NextPay/09561b469c2be4ad0177235193bf781920df7eef3",
            "https://f1.market.xiaomi.com/mfc/thumbnail/webp/w1080h1920q80/NextPay/0cb94e4a8a0644d47318a94b224142d71846f74d0",
        )
    }
}
