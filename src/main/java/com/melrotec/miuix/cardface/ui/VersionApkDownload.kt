/*
 * Downloads a release's APK through UpdateInstaller, mirroring download progress into a Compose
 * state, and yields the file or null.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrotec.miuix.cardface.core.UpdateInstaller
import com.melrotec.miuix.cardface.core.Updates
import java.io.File

internal class VersionApkDownload(
    private val context: Context,
    private val update: Updates.Release,
    private val progressState: MutableState<Int>,
) {
    /**
     * Each progress callback value goes straight into progressState, so observers of that state
     * recompose.
     */
    suspend operator fun invoke(): File? = UpdateInstaller.download(
        context,
        update.downloadUrl,
        { progressState.value = it },
    )
}
