/*
 * A no-argument callback object that, when invoked, stores its item into the shared selected
 * state.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.catalog.CatalogItem

internal class SelectCatalogItemAction(
    private val item: CatalogItem,
    private val selected: MutableState<CatalogItem?>
) : () -> Unit {

    override fun invoke() {
        selectItem()
    }

    private fun selectItem() {
        selected.value = item
    }
}
