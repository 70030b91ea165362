package com.melrotec.miuix.cardface.ui

import android.content.Context
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.ModuleStatus
import java.io.File

/** 生成诊断信息文件；失败返回 null。 */
internal fun writeDiagnosticsFile(
    context: Context,
    prefs: AppPrefs,
    status: ModuleStatus?,
    versionName: String,
): File? = runCatching { writeDiagnostics(context, prefs, status, versionName) }.getOrNull()
