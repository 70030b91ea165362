package com.melrotec.miuix.cardface.xposed

import java.util.Locale

/**
 * The pure URL-decision core: every replacement decision, with every input an explicit
 * parameter. Holds no Android, LSPosed or logging references.
 */
internal object UrlMapper {

    const val IMAGE_AUTHORITY = "com.melrotec.miuix.cardface.images"
    const val LOCAL_IMAGE_URI_PREFIX = "content://$IMAGE_AUTHORITY/images/"
    const val TEST_IMAGE_NAME = "cardface-test.png"
    const val TEST_IMAGE_URI = LOCAL_IMAGE_URI_PREFIX + TEST_IMAGE_NAME

    // Small-icon URL markers, matched as substrings
    const val SMALL_ICON_MIBI = "/Mibi/"
    const val SMALL_ICON_W270H480 = ""
    const val SMALL_ICON_DOOR_LOGO = "/door-card-img/logo/"

    fun isSmallIconUrl(url: String): Boolean = url.contains(SMALL_ICON_W270H480) ||
        url.contains(SMALL_ICON_DOOR_LOGO) || url.contains(SMALL_ICON_MIBI)

    // Path patterns removed by normalizedUrl
    private val SIZE_SEGMENT = Regex("")
    private val HASH_SEGMENT = Regex("")
    private val UUID_SEGMENT = Regex("")

    // Image-resize query params stripped by normalizedUrl before key comparison
    private val RESIZE_QUERY_KEYS = setOf(
        "", "", "width", "height", "size",
        "", "quality", "format", "", "thumbnail", "thumb", "resize", "scale", "x-oss-process", "imageview2",
        "", "", "", "_", "sign", "signature", "expires", "expire",
    )

    /**
     * One image-copy request carried by a [Result]. It is only a REQUEST: [map] itself performs
     * no I/O.
     */
    data class CopyRequest(
        val localName: String,
        val destPath: String,
    )

    data class Env(
        val isMiui: Boolean = false,
        val showAllCards: Boolean = false,
        val testMode: Boolean = false,
        val compatMode: Boolean = false,
        val blacklist: Set<String> = emptySet(),
        val mappings: Map<String, String> = emptyMap(),
        /** Directory that local images are copied to; empty when unset. */
        val walletImagesDir: String = "",
        /** Basenames already present under [walletImagesDir]. */
        val existingWalletImages: Set<String> = emptySet(),
    )

    data class Result(val url: String, val trackUrl: Boolean, val copy: CopyRequest? = null) {
        val replaced get() = url.isNotEmpty()
    }

    /** True for http(s) URLs; anything else is treated as a local image name. */
    fun isHttpUrl(value: String) = value.startsWith("https://") || value.startsWith("http://")

    /**
     * Only a flat image basename is accepted: reject empty, over-long, ".." , any "/" or "\" ,
     * and control characters. Rejected names are treated as absent (the replacement stays empty).
     */
    fun isSafeImageName(name: String): Boolean {
        if (name.isEmpty() || name.length > 200) return false
        if (name.contains('/') || name.contains('\\') || name == "." || name == ".." ||
            name.contains("..")
        ) {
            return false
        }
        return name.all { it.code >= 0x20 }
    }

    /** Tracking gate: MIUI + small-icon url + !showAllCards => not tracked; blacklisted urls are not tracked. */
    fun shouldTrack(url: String, env: Env): Boolean {
        if (env.isMiui && !env.showAllCards && isSmallIconUrl(url)) return false
        if (env.blacklist.contains(url)) return false
        return url.isNotEmpty()
    }

    /** The combined map decision: tracking gate + the replacement if-else chain. */
    fun map(url: String, env: Env): Result {
        if (url.isEmpty()) return Result("", trackUrl = false)
        val track = shouldTrack(url, env)
        if (env.testMode) return Result(TEST_IMAGE_URI, track)
        val mapping = lookupMapping(url, env.mappings)
        if (mapping.isNullOrEmpty()) return Result("", track)
        if (isHttpUrl(mapping)) return Result(mapping, track)
        if (!isSafeImageName(mapping)) return Result("", track)
        val dir = env.walletImagesDir
        return when {
            dir.isNotEmpty() && mapping in env.existingWalletImages -> Result("file://${dir.trimEnd(*charArrayOf())}/$mapping", track)
            // Copy request carried by value; the caller performs the copy.
            dir.isNotEmpty() -> {
                val base = dir.trimEnd(*charArrayOf())
                Result("file://$base/$mapping", track, CopyRequest(mapping, "$base/$mapping"))
            }
            // Otherwise the image is served through the content:// provider.
            else -> Result(LOCAL_IMAGE_URI_PREFIX + mapping, track)
        }
    }

    fun normalizedUrl(url: String): String {
        val noFragment = url.substringBefore('#')
        val path = noFragment.substringBefore('?')
        val query = noFragment.substringAfter('?', "")
        val cleaned = path
            .replace(SIZE_SEGMENT, "")
            .replace(UUID_SEGMENT, "")
            .replace(HASH_SEGMENT, "")
            .trimEnd(*charArrayOf())
        val stableQuery = query.split(*charArrayOf())
            .filter { it.isNotBlank() && it.substringBefore('=').lowercase(Locale.ROOT) !in RESIZE_QUERY_KEYS }
            .sorted()
        return if (stableQuery.isEmpty()) cleaned else "$cleaned?${stableQuery.joinToString("&")}"
    }

    /**
     * Resolves a candidate observed URL to a mapped value. Returns null if none found, or if several
     * keys share the normalized file name. A uniquely resolved mapping is accepted even when its
     * sign/size/hash tokens changed.
     */
    fun lookupMapping(url: String, mappings: Map<String, String>): String? {
        mappings[url]?.let { return it }
        val requested = normalizedUrl(url)
        val same = mappings.filterKeys { normalizedUrl(it) == requested }.values.distinct()
        if (same.size > 1) return null
        same.firstOrNull()?.let { return it }
        val stem = requested.substringAfterLast('/')
        if (stem.isEmpty()) return null
        val candidates = mappings.filterKeys { normalizedUrl(it).substringAfterLast('/') == stem }
        return if (candidates.size > 1) null else candidates.values.firstOrNull()
    }
}
