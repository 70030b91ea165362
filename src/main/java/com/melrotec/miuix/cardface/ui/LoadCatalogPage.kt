/*
 * Fetches catalog pages from the repository. The short form always asks for page 1, using the
 * search and filter values held in state when it is called.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.catalog.CatalogCategory
import com.melrotec.miuix.cardface.core.catalog.CatalogPage
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository

internal suspend fun loadCatalogPage(
    repo: CatalogRepository,
    category: CatalogCategory,
    appliedSearch: MutableState<String>,
    appliedFilter: MutableState<String>
): CatalogPage {
    // Reading .value here means later edits to the applied search or filter do not change this
    // request.
    return loadCatalogPage(repo, category, 1, appliedSearch.value, appliedFilter.value)
}

/** 从仓库加载目录的下一页。 */
internal suspend fun loadCatalogPage(
    repository: CatalogRepository,
    category: CatalogCategory,
    page: Int,
    requestSearch: String,
    requestFilter: String,
): CatalogPage = repository.load(category, page, requestSearch, requestFilter)
