/*
 * Serves gallery images read-only over a content URI. openFile accepts only mode "r" and a name
 * that passes UrlMapper.isSafeImageName, looks the file up through ImageStore and returns a
 * read-only descriptor. Every rejection is a FileNotFoundException, and the query, insert, delete
 * and update methods return null or 0.
 */
package com.melrotec.miuix.cardface.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.melrotec.miuix.cardface.xposed.UrlMapper
import java.io.FileNotFoundException

/**
 * 只读提供图库图片：content://com.melrotec.miuix.cardface.images/images/<name>，
 * 供 hook 无法把图片拷进钱包时（及测试模式）由钱包读取。
 */
class ImageProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Example: /images/a.png gives segments [images, a.png] and the name a.png, while
        // /images/x/a.png has three segments and gives null.
        val name = uri.pathSegments.takeIf { it.size == 2 && it[0] == "images" }?.get(1)
        if (mode != "r" || name == null || !UrlMapper.isSafeImageName(name)) throw FileNotFoundException("$uri")
        val file = ImageStore(context!!).find(name) ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "image/png"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
