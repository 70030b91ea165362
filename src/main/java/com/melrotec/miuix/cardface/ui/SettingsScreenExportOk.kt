/*
 * Writes an app backup into a user-chosen document on the IO dispatcher: a backup file is built,
 * copied into the document's output stream, then deleted.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.net.Uri
import com.melrotec.miuix.cardface.core.AppBackup
import com.melrotec.miuix.cardface.core.AppPrefs
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackupOk(
    context: Context,
    prefs: AppPrefs,
    uri: Uri,
): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val file = AppBackup.export(context, prefs)
        // When the resolver returns no stream, error throws; runCatching turns that, like any
        // exception from export or copy, into false.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            FileInputStream(file).use { it.copyTo(os) }
        } ?: error("无法写入文件")
        file.delete()
    }.isSuccess
}
