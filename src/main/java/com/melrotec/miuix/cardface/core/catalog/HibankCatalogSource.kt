/*
 * Builds catalog query URLs, checks image URLs against the image server, derives resized proxy
 * URLs from them and parses JSON catalog responses into CatalogPage values. A caller requests the
 * string from queryUrl, then passes the response text to parse. Inside parse, every item's image
 * passes through normalizeImageUrl, which also gates thumbnailUrl and previewUrl. The bases are
 * getters, so the system property is read on every access and switches all hosts at once.
 */
package com.melrotec.miuix.cardface.core.catalog

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest

import org.json.JSONException
import org.json.JSONObject

object HibankCatalogSource {

    /** JVM system property cardface.catalog.url (e.g. http://127.0.0.1:8767): one server for API, images and thumbnails. */
    private val local: String? get() = System.getProperty("cardface.catalog.url")?.trimEnd('/')

    /**
     * Recomputed on each access, so setting the property later still takes effect.
     */
    internal val apiBase: String get() = local ?: "https://hi.my-api.cn"

    internal val imageBase: String get() = local ?: "https://storage.my-api.cn"

    const val PAGE_SIZE = 24

    
    /**
     * Blank search or filter values are left out, and kept values are trimmed and form-encoded, so
     * spaces become '+'. Keys are not encoded. For page 2 and search " ab ", the query ends with
     * page=2&page_size=24&<searchKey>=ab.
     */
    fun queryUrl(
        category: CatalogCategory,
        page: Int,
        search: String,
        filter: String,
        searchKeyOverride: String? = null,
    ): String {
        require(page in 1..10000) { "页码异常" }
        require(search.length <= 120 && filter.length <= 120) { "搜索内容过长" }
        val params = linkedMapOf(
            "resource" to category.resource,
            "page" to page.toString(),
            "page_size" to PAGE_SIZE.toString(),
        )
        if (search.isNotBlank()) {
            // An override replaces the category's own search key; it does not add a second one.
            params[searchKeyOverride ?: category.searchKey] = search.trim()
        }
        if (filter.isNotBlank()) {
            params[category.filterKey] = filter.trim()
        }
        return "$apiBase/api/?" + params.entries.joinToString("&") { (k, v) ->
            "$k=" + URLEncoder.encode(v, "UTF-8")
        }
    }

    
    /**
     * Any failed require or URI parse error turns into null, so callers only see a normalized URL
     * or nothing.
     */
    fun normalizeImageUrl(url: String): String? = runCatching {
        require(url.length in 1..4096)
        require(!url.any { it.code < 32 })
        // URI rejects raw spaces, so they are escaped before parsing.
        val uri = URI(url.replace(" ", "%20"))
        val base = URI(imageBase)
        require(uri.scheme.equals(base.scheme, ignoreCase = true))
        require(uri.host.equals(base.host, ignoreCase = true))
        require(uri.rawUserInfo == null)
        // When imageBase has no explicit port, base.port is -1, so only a missing port or 443
        // passes.
        require(uri.port == -1 || uri.port == 443 || uri.port == base.port)
        require(uri.path.startsWith("/static/images/"))
        // Segments are checked on the decoded path, so an escaped ".." is caught as well.
        require(uri.path.split('/').none { it == ".." })
        require(uri.fragment == null)
        uri.toASCIIString()
    }.getOrNull()

    
    fun validImageUrl(url: String): Boolean = normalizeImageUrl(url) != null

    
    fun thumbnailUrl(imageUrl: String, width: Int = 320): String {
        // A URL that fails the check is returned as is and never sent to the proxy.
        val source = normalizeImageUrl(imageUrl) ?: return imageUrl
        val encoded = URLEncoder.encode(source, "UTF-8")
        // Width is not range-checked. The preview variant differs only in its default width and in
        // quality 78 instead of 65.
        return "${local ?: "https://wsrv.nl"}/?url=$encoded&w=$width&output=webp&q=65&we"
    }

    
    fun previewUrl(imageUrl: String, width: Int = 900): String {
        val source = normalizeImageUrl(imageUrl) ?: return imageUrl
        val encoded = URLEncoder.encode(source, "UTF-8")
        return "${local ?: "https://wsrv.nl"}/?url=$encoded&w=$width&output=webp&q=78&we"
    }

    
    @Throws(JSONException::class)
    fun parse(text: String, category: CatalogCategory): CatalogPage {
        val root = JSONObject(text)
        // A missing code reads as 0 and fails, and the server message is cut to 120 characters.
        if (root.optInt("code") != 200) {
            throw IllegalArgumentException(root.optString("msg", "在线目录加载失败").take(120))
        }
        // error throws IllegalStateException, not JSONException, so callers must catch both.
        val data = root.optJSONObject("data") ?: error("在线目录格式已变化")
        val listJson = data.optJSONArray("list") ?: error("在线目录缺少图片列表")
        // More than 100 entries rejects the whole page rather than truncating it.
        require(listJson.length() <= 100) { "单页条目异常" }
        val items = buildList {
            for (i in 0 until listJson.length()) {
                // Non-object entries and entries whose image fails normalization are skipped
                // silently.
                val obj = listJson.optJSONObject(i) ?: continue
                val imageKey = when (category) {
                    CatalogCategory.BANK -> "image"
                    CatalogCategory.TRANSIT -> "filename"
                    CatalogCategory.IP, CatalogCategory.ANIME, CatalogCategory.TOKUSATSU -> "productImagePath"
                }
                val image = normalizeImageUrl(obj.optString(imageKey)) ?: continue
                val nameKey = when (category) {
                    CatalogCategory.BANK -> "description"
                    CatalogCategory.TRANSIT -> "title"
                    CatalogCategory.IP, CatalogCategory.ANIME, CatalogCategory.TOKUSATSU -> "productName"
                }
                val name = obj.optString(nameKey).trim().take(160).ifBlank { "未命名卡面" }
                val issuer = when (category) {
                    CatalogCategory.BANK -> obj.optJSONObject("issuer")?.optString("native_name").orEmpty()
                    CatalogCategory.TRANSIT -> obj.optString("city")
                    CatalogCategory.IP, CatalogCategory.ANIME, CatalogCategory.TOKUSATSU -> obj.optString("ipName")
                }.trim().take(120)
                val idKey = if (category == CatalogCategory.IP || category == CatalogCategory.ANIME || category == CatalogCategory.TOKUSATSU) "productId" else "id"
                // A literal "null" string counts as missing, so the id then comes from the image
                // hash.
                val remoteId = obj.optString(idKey).takeIf { it.isNotBlank() && it != "null" }
                // Without a remote id, derive a stable id from the image URL
                val id = remoteId ?: sha1(image).take(16)
                val source = if (category == CatalogCategory.IP || category == CatalogCategory.ANIME || category == CatalogCategory.TOKUSATSU) {
                    "IP 联动"
                } else {
                    obj.optString("source").take(100)
                }
                // After the loop, items with a repeated key are dropped and the first one is kept.
                add(
                    CatalogItem(
                        id = id,
                        category = category,
                        title = name,
                        subtitle = issuer,
                        imageUrl = image,
                        source = source,
                    ),
                )
            }
        }.distinctBy { it.key }
        val currentPage = data.optInt("page", 1).coerceAtLeast(1)
        // Without total, the count of kept items is used, after skips and duplicates.
        val total = data.optInt("total", items.size).coerceIn(0, 1_000_000)
        // The fallback is ceil(total / 24): total 50 gives (50+23)/24 = 3, and total 0 gives 0,
        // raised to 1. The upper bound matches queryUrl's page limit.
        val totalPages = data.optInt("total_pages", ((total + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1))
            .coerceIn(1, 10_000)
        return CatalogPage(items = items, page = currentPage, pages = totalPages, total = total)
    }

    /**
     * Returns 40 lowercase hex characters, two per digest byte.
     */
    fun sha1(text: String): String = MessageDigest.getInstance("SHA-1")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
