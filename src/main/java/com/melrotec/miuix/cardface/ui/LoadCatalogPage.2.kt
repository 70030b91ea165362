package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.catalog.CatalogCategory
import com.melrotec.miuix.cardface.core.catalog.CatalogPage
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository

/** 从仓库加载目录的下一页。 */
internal suspend fun loadCatalogPage(
    repository: CatalogRepository,
    category: CatalogCategory,
    next: Int,
    requestSearch: String,
    requestFilter: String,
): CatalogPage = repository.load(category, next, requestSearch, requestFilter)
