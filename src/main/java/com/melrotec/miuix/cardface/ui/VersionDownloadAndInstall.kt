/*
 * Downloads a release's APK off the caller's thread, then starts the installer, reporting each
 * failure through the model's notify.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrotec.miuix.cardface.core.UpdateInstaller
import com.melrotec.miuix.cardface.core.Updates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VersionDownloadAndInstall(
    private val model: AppModel,
    private val context: Context,
    private val update: Updates.Release,
    private val progressState: MutableState<Int>,
    private val pendingState: MutableState<Updates.Release?>,
) {
    suspend operator fun invoke() {
        // The IO dispatcher keeps the blocking download off the calling thread.
        val apk = withContext(Dispatchers.IO) {
            VersionApkDownload(context, update, progressState)()
        }
        // Progress is set to -1 on both success and failure, before the null check.
        progressState.value = -1
        if (apk == null) {
            model.notify("下载失败，请检查网络")
            return
        }
        // Cleared only once a file exists, so a failed download leaves the pending release in
        // place.
        pendingState.value = null
        // Without install permission, the permission settings open and the user is asked to retry
        // instead of installing.
        if (!UpdateInstaller.canInstall(context)) {
            UpdateInstaller.openInstallPermission(context)
            model.notify("请允许安装未知来源应用后重试")
        } else if (!UpdateInstaller.install(context, apk)) {
            model.notify("无法调起安装器")
        }
    }
}
