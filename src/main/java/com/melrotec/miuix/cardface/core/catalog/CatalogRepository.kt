/*
 * Serves card-face catalog listings for five categories and downloads chosen images into local
 * storage, keeping favorites, recents and download mappings in one preferences file separated by
 * the prefixes local:, favorite:, recent: and time:. The bank, transit and IP lists come through
 * allFor, which tries memory, then a JSON cache file up to seven days old, then a paged network
 * fetch. Anime and tokusatsu lists are filtered out of the IP and transit lists on each call.
 * loadFiltered then dedupes, filters, sorts and slices the chosen list. download checks and
 * normalizes an image, stores it through ImageStore and records its file name so later downloads
 * and localImage reuse it.
 */
package com.melrotec.miuix.cardface.core.catalog

import android.content.Context
import android.graphics.BitmapFactory
import com.melrotec.miuix.cardface.core.BitmapPipeline
import com.melrotec.miuix.cardface.core.ImageStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

class CatalogRepository(context: Context) {
    private val app = context.applicationContext
    private val cacheDir = File(app.cacheDir, "catalog").apply { mkdirs() }
    private val downloadDir = File(app.cacheDir, "catalog-download").apply { mkdirs() }
    private val store = ImageStore(app)
    private val prefs = app.getSharedPreferences("catalog_library", Context.MODE_PRIVATE)
    private val bankAllFile = File(cacheDir, "bank-all.json")
    private val transitAllFile = File(cacheDir, "transit-all.json")
    private val ipAllFile = File(cacheDir, "ip-all.json")
    /**
     * Each list is null until first loaded and then held for the life of this object; nothing here
     * sets it back to null, so the seven-day file expiry only matters when a new instance starts.
     */
    @Volatile private var bankAllItems: List<CatalogItem>? = null
    @Volatile private var transitAllItems: List<CatalogItem>? = null
    @Volatile private var ipAllItems: List<CatalogItem>? = null
    private val allLock = Any()

    suspend fun load(
        category: CatalogCategory,
        page: Int,
        search: String,
        filter: String
    ): CatalogPage {
        // ANIME and TOKUSATSU have no cached list of their own; they are rebuilt from the IP and
        // transit lists on every call.
        val all = when (category) {
            CatalogCategory.BANK -> bankAll()
            CatalogCategory.TRANSIT -> transitAll()
            CatalogCategory.IP -> ipAll()
            CatalogCategory.ANIME -> animeItems()
            CatalogCategory.TOKUSATSU -> tokusatsuItems()
        }
        // Pages of loadFiltered's 24; the catalog screen asks for the next page as the grid scrolls.
        return loadFiltered(all, page, search, filter)
    }

    private suspend fun animeItems(): List<CatalogItem> = buildList {
        // IP items are added first and matched only by subtitle, so when an IP item and a transit
        // item share a key, distinctBy keeps the IP version.
        ipAll().filter { AnimeIps.isAnime(it.subtitle) }.forEach { add(it) }
        transitAll()
            .filter { AnimeIps.isAnime(it.title) || AnimeIps.isAnime(it.subtitle) }
            .forEach {
                // A blank subtitle is replaced by the transit-card label, so that item ends up
                // with the label on both sides of the dot.
                val sub = it.subtitle.ifBlank { "交通卡" } + " · 交通卡"
                add(
                    it.copy(
                        subtitle = sub,
                        groupName = AnimeIps.groupFor(it.title)
                    )
                )
            }
    }.distinctBy { it.key }

    private suspend fun tokusatsuItems(): List<CatalogItem> =
        ipAll().filter { TokusatsuIps.isTokusatsu(it.subtitle) }

    private suspend fun bankAll(): List<CatalogItem> {
        return allFor(bankAllFile, "face", CatalogCategory.BANK)
    }

    private suspend fun ipAll(): List<CatalogItem> {
        return allFor(ipAllFile, "face_ctu_origin", CatalogCategory.IP)
    }

    private suspend fun transitAll(): List<CatalogItem> {
        return allFor(transitAllFile, "face_ctu", CatalogCategory.TRANSIT)
    }

    // 先查内存缓存，再查本地文件缓存，最后联网拉取并写回缓存
    private suspend fun allFor(file: File, resource: String, category: CatalogCategory): List<CatalogItem> {
        // Fast path without the lock; the fields are volatile, so a list published by another
        // thread is seen here. The else branch covers categories that never reach allFor.
        when (category) {
            CatalogCategory.BANK -> bankAllItems
            CatalogCategory.TRANSIT -> transitAllItems
            CatalogCategory.IP -> ipAllItems
            else -> null
        }?.let { return it }
        // Only the second read is locked; loading and fetching happen outside the block because
        // suspending calls cannot run inside synchronized.
        synchronized(allLock) {
            when (category) {
                CatalogCategory.BANK -> bankAllItems
                CatalogCategory.TRANSIT -> transitAllItems
                CatalogCategory.IP -> ipAllItems
                else -> null
            }?.let { return it }
        }
        // A usable cache file is published to memory without being rewritten. A null result
        // (missing, older than seven days, unparsable or empty after decoding) falls through to
        // the network.
        loadListFile(file)?.let {
            when (category) {
                CatalogCategory.BANK -> bankAllItems = it
                CatalogCategory.TRANSIT -> transitAllItems = it
                CatalogCategory.IP -> ipAllItems = it
                else -> Unit
            }
            return it
        }
        val fetched = fetchAll(resource, category)
        when (category) {
            CatalogCategory.BANK -> bankAllItems = fetched
            CatalogCategory.TRANSIT -> transitAllItems = fetched
            CatalogCategory.IP -> ipAllItems = fetched
            else -> Unit
        }
        // A failed write is ignored; the fetched list is still returned and kept in memory.
        runCatching { saveListFile(file, fetched) }
        return fetched
    }

    private suspend fun fetchAll(resource: String, category: CatalogCategory): List<CatalogItem> =
        coroutineScope {
        // Page 1 is fetched alone because it carries total_pages. A missing data object or field,
        // or a body that fails to parse, gives 16, then the count is clamped: 0 becomes 1 (no
        // further requests) and 200 becomes 64.
        val firstText = requestText(allPageUrl(resource, 1))
        val totalPages = runCatching {
            JSONObject(firstText).optJSONObject("data")?.optInt("total_pages", 16) ?: 16
        }.getOrDefault(16).coerceIn(1, 64)
        // At most four of pages 2 through totalPages are requested at once, each on Dispatchers.IO
        // because requestText blocks.
        val sem = Semaphore(4)
        val remainingDeferred = (2..totalPages).map { p ->
            async(Dispatchers.IO) {
                sem.withPermit {
                    // A failed page, like a page that does not parse below, fails the whole
                    // fetch, so no partial list is kept in memory or on disk.
                    requestText(allPageUrl(resource, p))
                }
            }
        }
        // awaitAll returns results in page order, so distinctBy keeps an item from its earliest
        // page. If any request throws, coroutineScope cancels the other requests and rethrows.
        val remainingTexts = remainingDeferred.awaitAll()
        (listOf(firstText) + remainingTexts).flatMap { text ->
            HibankCatalogSource.parse(text, category).items
        }.distinctBy { it.key }
    }

    internal fun allPageUrl(resource: String, page: Int): String =
        "${HibankCatalogSource.apiBase}/api/?resource=$resource&page=$page&page_size=100"

    private fun loadListFile(file: File): List<CatalogItem>? {
        if (!file.isFile) return null
        // Age is measured from the file's modified time, which saveListFile renews on each
        // successful fetch.
        if (System.currentTimeMillis() - file.lastModified() >
            TimeUnit.DAYS.toMillis(7)
        ) return null
        val arr = runCatching {
            JSONArray(file.readText())
        }.getOrNull() ?: return null
        // Entries that fail to decode are dropped one by one; if none survive, null forces a
        // refetch.
        return (0 until arr.length())
            .mapNotNull { runCatching { decode(arr.optString(it)) }.getOrNull() }
            .takeIf { it.isNotEmpty() }
    }

    private fun saveListFile(file: File, items: List<CatalogItem>) {
        val arr = JSONArray()
        items.forEach { arr.put(encode(it)) }
        // The temp file sits in the same cache directory, so renameTo is a move within one folder;
        // copyTo is the fallback. After a successful rename the finally delete finds nothing to
        // remove.
        val tmp = File.createTempFile(".catalog-all-", ".part", cacheDir)
        try {
            tmp.writeText(arr.toString())
            if (!tmp.renameTo(file)) tmp.copyTo(file, overwrite = true)
        } finally {
            tmp.delete()
        }
    }

    internal suspend fun requestText(url: String): String {
        // The I/O here blocks without switching dispatchers; fetchAll runs pages 2 onward on
        // Dispatchers.IO, but page 1 runs in its caller's context.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.setRequestProperty(
                "User-Agent",
                "CardFace/1.0 (+https://cardface.example/)"
            )
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode performs the request, following redirects within the same
            // protocol. The checks below then compare the final URL, so a response that ended on
            // another scheme or host is rejected.
            val status = connection.responseCode
            require(status == 200) { "目录请求失败（HTTP $status）" }
            require(
                connection.url.protocol == URL(HibankCatalogSource.apiBase).protocol &&
                    connection.url.host == URL(HibankCatalogSource.apiBase).host
            ) { "目录来源异常" }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8_192)
                // ensureActive on each chunk lets cancellation stop a long read. The 2 MiB cap is
                // checked before writing: 2,093,000 bytes held plus an 8,192-byte read makes
                // 2,101,192, above 2,097,152, and fails.
                do {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read > 0) {
                        require(output.size() + read <= 2 * 1024 * 1024) { "目录响应过大" }
                        output.write(buffer, 0, read)
                    }
                } while (read >= 0)
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return output.toString(Charsets.UTF_8.name())
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(item: CatalogItem, onProgress: (Long, Long) -> Unit): File {
        // A null from normalizeImageUrl means the URL is outside the known sources. The hash of
        // the normalized URL keys the stored mapping.
        val imageUrl = HibankCatalogSource.normalizeImageUrl(item.imageUrl)
            ?: error("图片地址不在已接入来源中")
        val localKey = "local:${HibankCatalogSource.sha1(imageUrl)}"
        // An earlier download is reused only if its file still exists and is non-empty; otherwise
        // the image is fetched again.
        prefs.getString(localKey, null)?.let { known ->
            store.find(known)?.takeIf { it.isFile && it.length() > 0L }?.let { return it }
        }
        // The partial file is deleted in the outer finally whether the download succeeds, fails or
        // is cancelled.
        val partFile = File.createTempFile(".download-", ".part", downloadDir)
        try {
            var received = 0L
            val connection = URL(imageUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("User-Agent", "CardFace/1.0")
                connection.setRequestProperty("Referer", item.category.webUrl)
                val status = connection.responseCode
                require(status == 200) { "图片下载失败（HTTP $status）" }
                require(
                    connection.url.protocol == URL(HibankCatalogSource.imageBase).protocol &&
                        connection.url.host == URL(HibankCatalogSource.imageBase).host
                ) { "图片来源跳转异常" }
                // contentLengthLong is -1 when the length is unknown, which passes this check; the
                // running count below enforces 16 MiB either way.
                val total = connection.contentLengthLong
                require(total <= 16 * 1024 * 1024) { "图片超过 16MiB" }
                var notified = 0L
                connection.inputStream.use { input -> partFile.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    do {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        received += read
                        require(received <= 16 * 1024 * 1024) { "图片超过 16MiB" }
                        output.write(buffer, 0, read)
                        // Progress is reported at most once per 256 KiB received, and total may be
                        // -1.
                        if (received - notified >= 256 * 1024) {
                            notified = received
                            onProgress(received, total)
                        }
                    } while (true)
                } }
                // An empty body always fails; when the length was announced, the received count
                // must match it exactly.
                require(received > 0 && (total < 0 || total == received)) {
                    "图片下载不完整，请重试"
                }
            } finally {
                connection.disconnect()
            }
            currentCoroutineContext().ensureActive()
            // inJustDecodeBounds reads only the header and allocates no pixels; a file that cannot
            // be decoded leaves outWidth at -1 and fails the range check. An 8000 by 6000 image
            // passes the side limits but is 48,000,000 pixels, so it is rejected.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(partFile.absolutePath, bounds)
            require(
                bounds.outWidth in 1..12_000 && bounds.outHeight in 1..12_000 &&
                    bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000L
            ) { "图片损坏或分辨率过大" }
            val normalized = BitmapPipeline.decodeFile(
                partFile.absolutePath,
                2048
            ) ?: error("图片解码失败")
            // The same image URL always maps to the same file name, so an existing file is reused
            // instead of saved again; the bitmap is recycled on both paths.
            val fileName = "lib-${HibankCatalogSource.sha1(imageUrl).take(16)}.png"
            val stored =
                try {
                    store.find(fileName) ?: store.save(normalized, fileName)
                } finally {
                    normalized.recycle()
                }
            // commit is synchronous, so a failed write surfaces as an error, unlike the apply in
            // rememberRecent.
            require(prefs.edit().putString(localKey, fileName).commit()) {
                "本地图片索引保存失败"
            }
            rememberRecent(item)
            // Reporting received as both values signals completion even when the total was
            // unknown.
            onProgress(received, received)
            return stored
        } finally {
            partFile.delete()
        }
    }

    fun localImage(item: CatalogItem): File? {
        val fileName = prefs.getString("local:${HibankCatalogSource.sha1(item.imageUrl)}", null)
            ?: return null
        return store.find(fileName)
    }

    /**
     * Stored favorites have no order, so they are sorted by title; entries that fail to decode are
     * skipped.
     */
    fun favorites(): List<CatalogItem> = prefs.all
        .filterKeys { it.startsWith("favorite:") }
        .values
        .mapNotNull { (it as? String)?.let(::decode) }
        .sortedBy { it.title }

    fun isFavorite(item: CatalogItem): Boolean =
        prefs.contains("favorite:${item.key}")

    fun toggleFavorite(item: CatalogItem) {
        val key = "favorite:${item.key}"
        val editor = prefs.edit()
        if (prefs.contains(key)) {
            editor.remove(key)
        } else {
            // The limit applies only when adding; removing is always allowed. The count includes
            // only favorites that decode.
            require(favorites().size < 300) { "收藏已达 300 张" }
            editor.putString(key, encode(item))
        }
        check(editor.commit()) { "收藏保存失败" }
    }

    /**
     * Recents are ordered by their matching time: entry, newest first; a missing time counts as 0
     * and sorts last. Only the first 30 that decode are returned.
     */
    fun recents(): List<CatalogItem> = prefs.all
        .filterKeys { it.startsWith("recent:") }
        .entries
        .sortedByDescending { prefs.getLong("time:${it.key.removePrefix("recent:")}", 0L) }
        .mapNotNull { (it.value as? String)?.let(::decode) }
        .take(30)

    private fun rememberRecent(item: CatalogItem) {
        prefs.edit()
            .putString("recent:${item.key}", encode(item))
            .putLong("time:${item.key}", System.currentTimeMillis())
            .apply()
    }

    private fun loadFiltered(
        all: List<CatalogItem>,
        page: Int,
        search: String,
        filter: String,
        pageSize: Int = 24
    ): CatalogPage {
        // Dedupe here is by image URL, unlike the key-based dedupe elsewhere, so items that share
        // an image collapse to the first.
        val deduped = all.distinctBy { it.imageUrl }
        val query = search.trim()
        val tag = filter.trim()
        val filtered = deduped
            .asSequence()
            .filter {
                query.isBlank() || it.title.contains(query, ignoreCase = true) ||
                    it.subtitle.contains(query, ignoreCase = true) ||
                    it.groupName.contains(query, ignoreCase = true)
            }
            .filter {
                tag.isBlank() || it.subtitle.contains(tag, ignoreCase = true) ||
                    it.groupName.contains(tag, ignoreCase = true)
            }
            .sortedWith(
                compareBy({ PinyinSort.sortKey(it.groupName.ifBlank { it.subtitle }) }, { it.title })
            )
            .toList()
        // This is ceiling division: 50 items at 24 per page give (50 + 23) / 24 = 3 pages, and a
        // request for page 5 is clamped to 3, returning items 48 and 49. An empty result still
        // reports one page.
        val totalPages = maxOf(1, ((filtered.size + pageSize - 1) / pageSize))
        val current = page.coerceIn(1, totalPages)
        return CatalogPage(
            filtered.drop((current - 1) * pageSize).take(pageSize),
            current,
            totalPages,
            filtered.size
        )
    }

    /**
     * encode and decode share one JSON field layout; this string is what the cache file and the
     * favorite and recent entries store.
     */
    private fun encode(item: CatalogItem) = JSONObject()
        .put("id", item.id)
        .put("category", item.category.name)
        .put("title", item.title)
        .put("subtitle", item.subtitle)
        .put("image", item.imageUrl)
        .put("source", item.source)
        .put("group", item.groupName)
        .toString()

    /**
     * Any missing required field, unknown category or image URL that fails validImageUrl gives
     * null. Missing optional fields become empty strings.
     */
    private fun decode(raw: String): CatalogItem? = runCatching {
        val value = JSONObject(raw)
        val imageUrl = value.getString("image")
        require(HibankCatalogSource.validImageUrl(imageUrl))
        CatalogItem(
            id = value.getString("id"),
            category = CatalogCategory.valueOf(value.getString("category")),
            title = value.getString("title"),
            subtitle = value.optString("subtitle"),
            imageUrl = imageUrl,
            source = value.optString("source"),
            groupName = value.optString("group")
        )
    }.getOrNull()

    private fun trimFolder(dir: File, limit: Long) {
        var total = dir.listFiles()?.sumOf { it.length() } ?: 0L
        dir.listFiles()?.sortedBy { it.lastModified() }?.forEach {
            if (total <= limit) return
            val size = it.length()
            if (it.delete()) total -= size
        }
    }
}
