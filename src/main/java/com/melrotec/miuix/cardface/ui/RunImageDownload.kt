/*
 * Runs the item download on the IO dispatcher. On success it bumps localRevision, clears the
 * selection and progress, and hands the file's Uri to onUse. Failures other than cancellation are
 * shown through the model, and the finally block clears progress and the job reference on every
 * exit.
 */
package com.melrotec.miuix.cardface.ui

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.catalog.CatalogItem
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun runImageDownload(
    onUse: (Uri) -> Unit,
    model: AppModel,
    repository: CatalogRepository,
    item: CatalogItem,
    downloadState: MutableState<String?>,
    localRevision: MutableIntState,
    selected: MutableState<CatalogItem?>,
    downloadJob: MutableState<Job?>
) {
    try {
        val file = withContext(Dispatchers.IO) {
            downloadWithProgress(repository, item, downloadState)
        }
        localRevision.intValue += 1
        selected.value = null
        downloadState.value = null
        onUse(Uri.fromFile(file))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being reported as a
        // download failure.
        throw e
    } catch (e: Throwable) {
        model.notify(e.message ?: "图片下载失败，请重试")
    } finally {
        downloadState.value = null
        downloadJob.value = null
    }
}
