/*
 * Packs the settings, card_urls and card_names preference XML files and every regular file in
 * filesDir/images into one zip in cacheDir, and restores from such a zip. Restore copies the
 * chosen URI to a temporary file, turns each preference XML into plain values with parseMap, and
 * passes them to the AppPrefs restore methods. It then overwrites images by name, closes the zip,
 * replays the map snapshot and deletes the temporary copy.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 完整备份:把用户配置 + 整个图片库打包成一个 zip,之后可从该 zip 恢复。
 *
 * zip 结构:
 *   format.txt            格式版本号
 *   prefs/<name>.xml      settings / card_urls / card_names 三个偏好文件(原样)
 *   images/<文件名>        filesDir/images 下的图片文件
 *
 * 恢复逐键写回偏好(plain map → AppPrefs.restore*),再把图片拷回 filesDir/images,
 * 最后按新配置重演一次快照映射(CardSync.writeMapSnapshot)。
 */
object AppBackup {

    /**
     * Written as the first entry, format.txt, followed by a newline.
     */
    private const val FORMAT = 1

    /**
     * Export looks for these names under shared_prefs, and restore looks for the same names under
     * prefs/ in the zip.
     */
    private val PREFS = listOf("settings", "card_urls", "card_names")

    /** 恢复时丢弃的运行时偏好。 */
    private val EPHEMERAL = setOf(
        "last_hook_at", "hook_target_version",
        "first_run", "dev_mode_open", "hidden_promo_bank_faces_v1", "data_saver_prompt_v1",
    )

    /** 打包全部可迁移状态到缓存目录下的一个 zip 并返回它。 */
    fun export(context: Context, prefs: AppPrefs): File {
        // The file name is fixed, so each export replaces the previous zip in cacheDir.
        val out = File(context.cacheDir, "cardface-backup.zip")
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            zos.putNextEntry(ZipEntry("format.txt"))
            zos.write("$FORMAT\n".toByteArray())
            zos.closeEntry()

            for (name in PREFS) {
                // A preference file that does not exist yet is skipped, so a backup can lack any
                // of the three prefs entries.
                val f = File(context.dataDir, "shared_prefs/$name.xml")
                if (!f.isFile) continue
                zos.putNextEntry(ZipEntry("prefs/$name.xml"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }

            // 图片库中的文件
            File(context.filesDir, "images").listFiles()?.forEach { img ->
                if (img.isFile) {
                    zos.putNextEntry(ZipEntry("images/${img.name}"))
                    img.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
        return out
    }

    /** 从 zip URI 恢复配置与图片。返回恢复的地址数与图片数。 */
    fun restore(context: Context, uri: Uri, prefs: AppPrefs = AppPrefs(context)): RestoreResult {
        // ZipFile needs a real file, so the URI content is first copied here; a null stream from
        // the resolver throws IllegalStateException.
        val zipFile = File(context.cacheDir, "restore.zip")
        (context.contentResolver.openInputStream(uri)
            ?: error("无法读取备份文件"))
            .use { inp -> zipFile.outputStream().use { inp.copyTo(it) } }

        val result = ZipFile(zipFile).use { zip ->
            val settingsXml = zip.getEntry("prefs/settings.xml")?.read(zip)
            val urlsXml = zip.getEntry("prefs/card_urls.xml")?.read(zip)
            val namesXml = zip.getEntry("prefs/card_names.xml")?.read(zip)
            // The check runs before anything is written, so a zip holding only names or images
            // changes nothing.
            if (settingsXml == null && urlsXml == null) error("备份内容不完整")

            // 设置:跳过运行时项,其余逐键写回
            if (settingsXml != null) {
                prefs.restoreSettings(parseMap(settingsXml).filterKeys { it !in EPHEMERAL })
            }
            // 地址本
            val urlCount = urlsXml?.let {
                // A missing key or non-set value gives an empty list; non-string members are
                // dropped, so a set of three strings yields mappings = 3.
                val set = parseMap(it)["all_card_url_set"] as? Set<*> ?: emptySet<Any>()
                val list = set.filterIsInstance<String>()
                prefs.restoreUrls(list.toSet()); list.size
            } ?: 0
            // 自定义名称
            namesXml?.let {
                // Only string values survive; ints, booleans or sets under card_names are
                // discarded.
                prefs.restoreNames(
                    parseMap(it).entries
                        .filter { (_, v) -> v is String }
                        .associate { (k, v) -> k to (v as String) }
                )
            }

            // 图片:同名文件覆盖写入
            val imgDir = File(context.filesDir, "images").apply { mkdirs() }
            var imgCount = 0
            zip.entries().asSequence()
                .filter { it.name.startsWith("images/") && !it.isDirectory }
                .forEach { e ->
                    val fileName = e.name.removePrefix("images/")
                    // Names with a further slash, such as images/a/b.png, and the bare images/
                    // prefix are skipped, so files land only directly in imgDir.
                    if (fileName.isNotEmpty() && !fileName.contains('/')) {
                        val target = File(imgDir, fileName)
                        zip.getInputStream(e).use { inp -> target.outputStream().use { inp.copyTo(it) } }
                        imgCount++
                    }
                }

            RestoreResult(mappings = urlCount, images = imgCount)
        }

        // 恢复后立刻重演一次快照映射
        CardSync.writeMapSnapshot(context, AppPrefs(context))

        zipFile.delete()
        return result
    }

    private fun ZipEntry.read(zip: ZipFile): String =
        zip.getInputStream(this).bufferedReader().use { it.readText() }

    /**
     * 解析 SharedPreferences XML 为可写回的原生值(String / Int / Long / Boolean / Set<String>)。
     */
    private fun parseMap(xml: String): Map<String, Any> {
        // Walks the XML events. Example: <set name="s"><string>a</string><string>b</string></set>
        // stores map["s"] = {a, b}. An int with a missing or non-numeric value becomes 0. Tags
        // other than the five handled, such as float, are ignored.
        val map = LinkedHashMap<String, Any>()
        val parser = XmlPullParserFactory.newInstance().newPullParser().apply { setInput(xml.reader()) }
        var setKey: String? = null
        var setVals = LinkedHashSet<String>()
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "string" -> { val k = parser.getAttributeValue(null, "name"); val t = parser.nextText()
                        if (setKey != null) setVals.add(t) else if (k != null) map[k] = t }
                    "set" -> { setKey = parser.getAttributeValue(null, "name"); setVals = LinkedHashSet() }
                    "int" -> parser.getAttributeValue(null, "name")?.let { map[it] = parser.getAttributeValue(null, "value")?.toIntOrNull() ?: 0 }
                    "long" -> parser.getAttributeValue(null, "name")?.let { map[it] = parser.getAttributeValue(null, "value")?.toLongOrNull() ?: 0L }
                    "boolean" -> parser.getAttributeValue(null, "name")?.let { map[it] = parser.getAttributeValue(null, "value") == "true" }
                }
            }
            parser.next()
            // After next(), an empty set reaches this END_TAG directly and is still stored as an
            // empty set.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "set") {
                setKey?.let { map[it] = setVals.toSet() }; setKey = null
            }
        }
        return map
    }

    /**
     * mappings is the URL count from card_urls, and images is the number of files written.
     */
    data class RestoreResult(val mappings: Int, val images: Int)
}
