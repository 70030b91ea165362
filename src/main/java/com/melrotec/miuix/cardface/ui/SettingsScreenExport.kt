/*
 * Exports the backup to the chosen document through exportBackupOk, then shows a toast through the
 * model whose text depends on the Boolean result.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.net.Uri
import com.melrotec.miuix.cardface.core.AppPrefs
import kotlinx.coroutines.CoroutineScope

internal suspend fun exportBackupAndToast(
    context: Context,
    prefs: AppPrefs,
    uri: Uri,
    scope: CoroutineScope,
    model: AppModel,
) {
    val ok = exportBackupOk(context, prefs, uri)

    toast(scope, model, if (ok) "备份已导出" else "备份导出失败")
}
