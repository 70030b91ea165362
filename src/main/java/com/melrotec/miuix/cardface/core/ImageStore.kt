/*
 * Keeps PNG images by file name in two app-private folders: a gallery folder and a folder of
 * applied copies. Lookups by name try the gallery first and then the applied copies, so naming,
 * loading and URI building see both folders. Rename and delete act on the gallery file and on any
 * applied copy of the same name.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 单一图库：所有图片是 PNG 文件，存放于本应用私有目录 filesDir/images。文件名即键。
 */
class ImageStore(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Both folders are created when the store is built, so later writes always have a folder to
     * write into.
     */
    val dir: File = File(appContext.filesDir, "images").apply { mkdirs() }

    /** 已应用图片的独立副本，存放于 filesDir/applied。 */
    val appliedDir: File = File(appContext.filesDir, "applied").apply { mkdirs() }

    /**
     * Lists only the gallery folder, newest first. A folder that cannot be read gives an empty
     * list.
     */
    fun list(): List<GalleryImage> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(".png", true) }
            ?.sortedByDescending { it.lastModified() }
            ?.map { GalleryImage(it) }
            ?: emptyList()

    /** 在图库中按文件名查找；找不到再查已应用副本（applied/）。 */
    fun find(name: String): File? =
        File(dir, name).takeIf { it.exists() }
            ?: File(appliedDir, name).takeIf { it.exists() }

    /** 返回指定基础名的唯一文件名；已存在则自动编号，不覆盖已有文件。 */
    fun uniqueName(base: String): String {
        val name = base.ifBlank { defaultName() }
        val finalName = if (name.endsWith(".png", true)) name else "$name.png"
        // find searches both folders, so a name used only by an applied copy still counts as
        // taken.
        if (find(finalName) == null) return finalName
        // The suffix is removed case-sensitively, so "a.PNG" keeps it and gives "a.PNG-2.png".
        val stem = finalName.removeSuffix(".png")
        var i = 2
        // If photo.png and photo-2.png both exist, the loop stops at 3 and returns photo-3.png.
        while (find("$stem-$i.png") != null) i++
        return "$stem-$i.png"
    }

    fun defaultName(): String =
        "card-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    fun save(bitmap: Bitmap, name: String): File {
        // Any existing file with this name is overwritten.
        val file = File(dir, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** 以 PNG 写入已应用副本目录。 */
    fun saveApplied(bitmap: Bitmap, name: String): File {
        val file = File(appliedDir, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Returns null when neither folder has the file or when it cannot be decoded.
     */
    fun load(name: String): Bitmap? = find(name)?.let { BitmapFactory.decodeFile(it.absolutePath) }

    /** 重命名并返回新文件名；newName 清洗后为空则报错。 */
    fun rename(oldName: String, newName: String): String {
        val src = File(dir, oldName)
        require(src.isFile) { "图片不存在" }
        // Characters not allowed in file names become underscores, so "a/b" becomes "a_b.png".
        val base = newName.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")
        require(base.isNotBlank()) { "名称不能为空" }
        val candidate = if (base.endsWith(".png", true)) base else "$base.png"
        // The source file still exists at this point, so renaming a file to its current name
        // returns a numbered name such as x-2.png.
        val finalName = uniqueName(candidate)
        require(src.renameTo(File(dir, finalName))) { "重命名失败" }
        // 同步重命名已应用副本，保持文件名与图库一致
        val appliedSrc = File(appliedDir, oldName)
        if (appliedSrc.isFile) appliedSrc.renameTo(File(appliedDir, finalName))
        return finalName
    }

    /** 删除图库文件及已应用副本；任一删除成功即返回 true。 */
    fun delete(name: String): Boolean {
        val inLib = File(dir, name).takeIf { it.exists() }?.delete() ?: false
        val inApplied = File(appliedDir, name).takeIf { it.exists() }?.delete() ?: false
        // Both deletes run before the results are combined, so a successful gallery delete never
        // skips the applied copy.
        return inApplied || inLib
    }

    /** 图片的 content:// URI。 */
    fun contentUri(name: String): Uri =
        Uri.parse("content://images.cardface.example/images/$name")

    /** 返回图片的 file:// URI，找不到时为空串。 */
    fun fileUri(name: String): String = find(name)?.let { "file://" + it.absolutePath } ?: ""
}
