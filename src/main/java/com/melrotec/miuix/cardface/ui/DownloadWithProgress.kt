/*
 * Downloads a catalog item through the repository, writes progress text into downloadState on each
 * callback, and returns the file.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.catalog.CatalogItem
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository

import java.io.File

internal suspend fun downloadWithProgress(
    repo: CatalogRepository,
    item: CatalogItem,
    downloadState: MutableState<String?>
): File {
    // With a positive total, 512 of 1024 bytes shows 50 percent; otherwise integer division shows
    // whole KiB.
    return repo.download(item) { downloaded, total ->
        downloadState.value = if (total > 0) {
            "下载 ${downloaded * 100 / total}%"
        } else {
            "已下载 ${downloaded / 1024} KiB"
        }
    }
}
