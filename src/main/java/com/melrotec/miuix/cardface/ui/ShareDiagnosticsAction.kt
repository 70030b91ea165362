/*
 * Builds a diagnostics file on the IO dispatcher and, if one was produced, opens a share of it; a
 * null file only yields a toast.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.CardShare
import com.melrotec.miuix.cardface.core.ModuleStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程生成诊断信息文件并分享；生成失败时提示。 */
internal suspend fun shareDiagnosticsAction(
    context: Context,
    prefs: AppPrefs,
    status: ModuleStatus?,
    versionName: String,
    scope: CoroutineScope,
    model: AppModel,
) {
    val file = withContext(Dispatchers.IO) { writeDiagnosticsFile(context, prefs, status, versionName) }
    if (file != null) {
        // Sharing runs back on the caller's context after withContext returns, not on IO.
        CardShare.shareTextFile(context, file, "分享诊断信息")
    } else {
        toast(scope, model, "诊断信息生成失败")
    }
}
