/*
 * Restores a backup through restoreBackupResult; on success it calls bumpStore and toasts the
 * restored mapping and image counts, otherwise it toasts the exception message or a fallback.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal suspend fun importBackupAndToast(
    context: Context,
    uri: Uri,
    model: AppModel,
    scope: CoroutineScope,
) {
    restoreBackupResult(context, uri, model.prefs)
        .onSuccess { res ->
            model.bumpStore()
            toast(scope, model, "已恢复：${res.mappings} 条映射，${res.images} 张图")
        }
        .onFailure { e ->
            toast(scope, model, "恢复失败：${e.message ?: "文件不可用"}")
        }
}
