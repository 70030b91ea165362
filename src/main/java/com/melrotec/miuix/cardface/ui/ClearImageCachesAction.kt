/*
 * Runs the image-cache clear on the IO dispatcher, then always toasts one of two messages chosen
 * by the returned Boolean.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清理图片缓存：在 IO 线程执行 [clearImageCachesOk] 后提示结果。 */
internal suspend fun clearImageCachesAction(
    context: Context,
    scope: CoroutineScope,
    model: AppModel,
) {
    val ok = withContext(Dispatchers.IO) { clearImageCachesOk(context) }
    toast(scope, model, if (ok) "图片缓存已清理，重启本应用后生效" else "清理失败")
}
