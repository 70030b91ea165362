/*
 * Combines hook settings from three sources: remote preferences obtained through the Xposed
 * module, a provider-backed ProviderPrefs cache, and a tab-separated mapping file in the app's
 * files directory. init must run first to obtain the remote preferences. attachContext then loads
 * the file, creates the provider wrapper, registers change observers and forces a first provider
 * read. Later reads go through refresh, which re-reads the provider only when forced, when an
 * observer has flagged a change, or after the interval has passed. Writes go only to the provider,
 * and the cached provider maps are then replaced with updated copies.
 */
package com.melrotec.miuix.cardface.xposed

import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.libxposed.api.XposedModule
import java.io.File

class SettingsRepository(private val module: XposedModule) {

    companion object {
        const val GROUP_SETTINGS = "settings"
        const val GROUP_CARD_URLS = "card_urls"
        /**
         * Measured in wall-clock milliseconds and used to throttle touchLastHookAt.
         */
        private const val LAST_HOOK_AT_INTERVAL_MS = 2_000L
        /**
         * Measured against SystemClock.elapsedRealtime, so changes to the wall clock do not affect
         * the throttle.
         */
        private const val PROVIDER_REFRESH_INTERVAL_MS = 1_500L

        const val KEY_HIDE_ICON = "hide_icon"
        const val KEY_LAST_HOOK_AT = "last_hook_at"
        const val KEY_SHOW_ALL_CARDS = "show_all_cards"
        const val KEY_COMPAT_COPY = "compat_copy"
        const val KEY_COMPAT_MODE = "compat_mode"
        const val KEY_DEBUG = "debug"
        const val KEY_FIRST_RUN = "first_run"
        const val KEY_LOAD_FROM_ARG = "load_url_from_arg"
        const val KEY_REPLACE_TO_ARG = "replace_url_to_arg"
        const val KEY_CUSTOM_CLASS = "class"
        const val KEY_CUSTOM_METHOD = "method"
        const val KEY_CUSTOM_METHOD_ARG = "method_arg"
        const val KEY_SUPER_LAND = "super_land"
        const val KEY_DEV_MODE = "dev_mode_open"
        const val KEY_BLACK_CARD_URLS = "black_card_url_set"
        const val KEY_ALL_CARD_URLS = "all_card_url_set"
        const val KEY_TEST_MODE = "test_mode"

        /**
         * mappings() skips these keys when it turns settings entries into mappings. The card URL
         * set keys are not listed, but they are still skipped because their values are not
         * Strings.
         */
        val RESERVED_KEYS = setOf(
            KEY_HIDE_ICON,
            KEY_SHOW_ALL_CARDS,
            KEY_SUPER_LAND,
            KEY_TEST_MODE,
            KEY_DEBUG,
            KEY_DEV_MODE,
            KEY_FIRST_RUN,
            KEY_CUSTOM_CLASS,
            KEY_CUSTOM_METHOD,
            KEY_CUSTOM_METHOD_ARG,
            KEY_LOAD_FROM_ARG,
            KEY_REPLACE_TO_ARG,
            KEY_LAST_HOOK_AT,
            KEY_COMPAT_COPY,
            KEY_COMPAT_MODE,
            "card_style",
            "card_style_mode",
        )
    }

    @Volatile
    private var frameworkSettings: SharedPreferences? = null

    @Volatile
    private var frameworkCardUrls: SharedPreferences? = null

    @Volatile
    private var provider: ProviderPrefs? = null

    @Volatile
    private var providerReadable = false

    @Volatile
    private var providerSettings: Map<String, Any?> = emptyMap()

    @Volatile
    private var providerCardUrls: Map<String, Any?> = emptyMap()

    @Volatile
    private var snapshotMappings: Map<String, String> = emptyMap()

    /**
     * Starts true, so the first non-forced refresh reads the provider.
     */
    @Volatile
    private var dirty = true

    @Volatile
    private var lastHookAtWrittenMs = 0L

    /**
     * Updated on every read attempt, including attempts where the provider returns nothing.
     */
    private var lastProviderReadMs = 0L

    @Volatile
    private var context: Context? = null

    /**
     * Set only after both observers have registered, so a later attachContext call can retry after
     * a failure.
     */
    private var observerRegistered = false

    fun init() {
        try {
            frameworkSettings = module.getRemotePreferences(GROUP_SETTINGS)
            frameworkCardUrls = module.getRemotePreferences(GROUP_CARD_URLS)
            XLog.i(
                "remote prefs ready: settings=${frameworkSettings?.all?.size ?: -1} keys, " +
                    "card_urls=${frameworkCardUrls?.all?.size ?: -1} keys"
            )
        } catch (t: Throwable) {
            // With both remote preferences null, the merge methods fall back to the provider
            // caches alone.
            XLog.w("remote prefs unavailable, fallback to provider only", t)
            frameworkSettings = null
            frameworkCardUrls = null
        }
        // Before attachContext runs the provider cache is empty, so this value reflects only the
        // framework settings.
        XLog.debug = rawBoolean(KEY_DEBUG, false)
    }

    fun attachContext(context: Context) {
        // applicationContext can be null this early, so the passed context is used instead.
        this.context = context.applicationContext ?: context
        // Must run after the context is stored, because loadSnapshot returns immediately when the
        // context is null.
        loadSnapshot()
        // Created before refresh, because refresh returns early when no provider exists.
        provider = ProviderPrefs(this.context!!)
        registerObserver()
        refresh(force = true)
        XLog.i("hook context ready, provider prefs readable=$providerReadable")
    }

    private fun registerObserver() {
        val ctx = context ?: return
        if (observerRegistered) return
        runCatching {
            val handler = Handler(Looper.getMainLooper())
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    // This only marks the cache stale; the actual re-read happens on the next
                    // refresh call.
                    dirty = true
                }
            }
            // Passing true also reports changes to URIs below this path.
            ctx.contentResolver.registerContentObserver(
                Uri.parse("content://cardface.preference.example/settings"),
                true,
                observer,
            )
            ctx.contentResolver.registerContentObserver(
                Uri.parse("content://cardface.preference.example/card_urls"),
                true,
                observer,
            )
            observerRegistered = true
        }.onFailure { XLog.w("register prefs observer failed", it) }
    }

    fun refresh(force: Boolean = false) {
        val elapsedNow = SystemClock.elapsedRealtime()
        // Example: if the last read was at 10_000 and the flag is clean, a call at 11_000 returns
        // here, while a call at 11_600 reads the provider again.
        if (!force && !dirty && elapsedNow - lastProviderReadMs < PROVIDER_REFRESH_INTERVAL_MS) return
        // The flag and timestamp are reset before reading, so a failed read is not retried until
        // the interval passes. A change reported during the read sets the flag again.
        dirty = false
        lastProviderReadMs = elapsedNow

        val providerRef = provider ?: return
        val settingsMap = providerRef.readAll(GROUP_SETTINGS)
        val cardUrlMap = providerRef.readAll(GROUP_CARD_URLS)
        // Both reads returning null leaves the previous caches and providerReadable unchanged.
        if (settingsMap == null && cardUrlMap == null) return

        providerReadable = true
        // Each group is updated on its own, so a failed group keeps its last cached values.
        if (settingsMap != null) providerSettings = settingsMap
        if (cardUrlMap != null) providerCardUrls = cardUrlMap
        XLog.d("provider prefs refreshed: settings=${providerSettings.size}, card_urls=${providerCardUrls.size}")
    }

    fun mergeSettings(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        // Provider values go in first, so framework values win when both sources hold the same
        // key.
        out.putAll(providerSettings)
        frameworkSettings?.let {
            runCatching { out.putAll(it.all) }.onFailure { t ->
                XLog.w("read framework settings failed", t)
            }
        }
        return out
    }

    private fun loadSnapshot() {
        val ctx = context ?: return
        // A missing or unreadable snapshot file is ignored.
        runCatching {
            // Each line holds a key, a tab, and the rest of the line as the value.
            val file = File(ctx.filesDir, "cardface.map")
            if (!file.isFile) return
            val result = LinkedHashMap<String, String>()
            file.forEachLine { line ->
                val index = line.indexOf('\t')
                // The key and value must both be non-empty. "a\tb" is kept, while "\tb" (index 0)
                // and "a\t" (index equals length-1) are skipped. When a key repeats, the later
                // line wins.
                if (index in 1 until line.length - 1) {
                    result[line.substring(0, index)] = line.substring(index + 1)
                }
            }
            // Assigned only after the whole file has been read, so an exception while reading
            // keeps the earlier mappings.
            snapshotMappings = result
        }
    }

    fun mergeCardUrls(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        frameworkCardUrls?.let {
            runCatching { out.putAll(it.all) }.onFailure { t ->
                XLog.w("read framework card_urls failed", t)
            }
        }
        // Provider values are added last, so here the provider wins, the reverse of mergeSettings.
        out.putAll(providerCardUrls)
        return out
    }

    /**
     * Builds a fresh merge from the current caches on every call without calling refresh.
     */
    fun rawString(key: String): String? = mergeSettings()[key] as? String

    /**
     * Uses the same conversion as asBoolean, so the string "1" gives false.
     */
    fun rawBoolean(key: String, default: Boolean): Boolean {
        val value = mergeSettings()[key]
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true)
            else -> default
        }
    }

    fun rawStringSet(key: String): Set<String> {
        // Looks in the card URL group first and falls back to settings when the value there is
        // missing or null. Non-String elements are dropped, and a value that is not a Set gives an
        // empty set.
        val value = mergeCardUrls()[key] ?: mergeSettings()[key]
        return if (value is Set<*>) value.mapNotNull { it as? String }.toSet() else emptySet()
    }

    fun snapshot(): HookSettings {
        refresh(force = false)
        val merged = mergeSettings()
        // compat_copy wins whenever the key is present, even when its value is false. compat_mode
        // is consulted only when compat_copy is absent.
        val compatCopy = when {
            merged.containsKey(KEY_COMPAT_COPY) -> asBoolean(merged[KEY_COMPAT_COPY], false)
            merged.containsKey(KEY_COMPAT_MODE) -> asBoolean(merged[KEY_COMPAT_MODE], false)
            else -> false
        }
        val debug = asBoolean(merged[KEY_DEBUG], false)
        // Also updates the global logging flag as a side effect of taking a snapshot.
        XLog.debug = debug
        return HookSettings(
            debug = debug,
            showAllCards = asBoolean(merged[KEY_SHOW_ALL_CARDS], false),
            superLand = asBoolean(merged[KEY_SUPER_LAND], true),
            testMode = asBoolean(merged[KEY_TEST_MODE], false),
            compatMode = compatCopy,
            loadUrlFromArg = asBoolean(merged[KEY_LOAD_FROM_ARG], false),
            replaceUrlToArg = asBoolean(merged[KEY_REPLACE_TO_ARG], false),
            customClass = asString(merged[KEY_CUSTOM_CLASS]).orEmpty(),
            customMethod = asString(merged[KEY_CUSTOM_METHOD]).orEmpty(),
            customMethodArg = asString(merged[KEY_CUSTOM_METHOD_ARG]).orEmpty(),
        )
    }

    fun mappings(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Entries from the file go in first, so settings entries with the same key override them.
        out.putAll(snapshotMappings)
        for ((key, value) in mergeSettings()) {
            if (key in RESERVED_KEYS) continue
            // Booleans, numbers, sets and empty strings are skipped.
            if (value is String && value.isNotEmpty()) out[key] = value
        }
        return out
    }

    fun blacklist(): Set<String> = rawStringSet(KEY_BLACK_CARD_URLS)

    fun cardUrls(): Set<String> = rawStringSet(KEY_ALL_CARD_URLS)

    fun touchLastHookAt(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: after a write at 5_000, a call at 6_500 returns here and a call at 7_000
        // writes. The timestamp advances only after a successful write, so a failed write is
        // retried on the next call.
        if (!force && now - lastHookAtWrittenMs < LAST_HOOK_AT_INTERVAL_MS) return
        val providerRef = provider ?: run {
            XLog.d("no context yet, skip last_hook_at")
            return
        }
        if (providerRef.putLong(GROUP_SETTINGS, KEY_LAST_HOOK_AT, now)) {
            lastHookAtWrittenMs = now
            // Updates the cache immediately, so mergeSettings shows the new time before the next
            // provider read.
            providerSettings = LinkedHashMap(providerSettings).apply { put(KEY_LAST_HOOK_AT, now) }
            XLog.d("last_hook_at updated")
        } else {
            XLog.w("write last_hook_at failed (provider not writable)")
        }
    }

    fun addCardUrl(url: String): Boolean {
        if (url.isEmpty()) return false
        // A forced refresh ensures the duplicate check runs against the latest provider contents.
        refresh(force = true)
        val current = cardUrls()
        // Adding a URL that is already present, or an empty URL, returns false without writing.
        if (current.contains(url)) return false
        val updated = LinkedHashSet(current).apply { add(url) }
        // The cache is updated before the write, so the URL stays in memory even when persisting
        // fails, until a later refresh replaces the cache.
        providerCardUrls = LinkedHashMap(providerCardUrls).apply { put(KEY_ALL_CARD_URLS, updated) }
        val providerRef = provider ?: run {
            XLog.w("no context yet, card url list not persisted")
            return false
        }
        val saved = providerRef.putStringSet(GROUP_CARD_URLS, KEY_ALL_CARD_URLS, updated)
        if (saved) XLog.i("card url added to list: $url (total=${updated.size})")
        else XLog.w("write card url list failed (provider not writable)")
        return saved
    }

    /**
     * Numbers are truncated before the check, so 0.5 gives false and 2L gives true. Only the
     * string "true", in any case, counts as true.
     */
    private fun asBoolean(value: Any?, def: Boolean): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true)
        else -> def
    }

    private fun asString(value: Any?): String? = when (value) {
        // null stays null so that callers' orEmpty turns it into an empty string.
        null -> null
        is String -> value
        else -> value.toString()
    }
}
