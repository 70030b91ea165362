package com.melrotec.miuix.cardface.core.catalog

data class CatalogItem(
    val id: String,
    val category: CatalogCategory,
    /** Headline text. */
    val title: String,
    /** Secondary info. */
    val subtitle: String,
    val imageUrl: String,
    /** Provider label. */
    val source: String,
    /** Optional grouping label for IPs. */
    val groupName: String = "",
) {
    /**
     * For example, BANK with id "42" gives "face:42"; IP, ANIME and TOKUSATSU items with the same
     * id share a key.
     */
    val key: String get() = "${category.resource}:$id"
}
