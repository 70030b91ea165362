/*
 * Sends a file to the system share sheet: both public methods call share, which gets a
 * FileProvider content URI under the authority packageName + ".files", grants the receiver read
 * permission and opens a chooser.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** 通过 FileProvider（cache 目录）把文件交给系统分享面板。 */
object CardShare {

    fun shareImage(context: Context, file: File) = share(context, file, "image/png", "分享海报")

    fun shareTextFile(context: Context, file: File, chooserTitle: String) = share(context, file, "text/plain", chooserTitle)

    private fun share(context: Context, file: File, mime: String, title: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets a non-Activity context start the chooser.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
