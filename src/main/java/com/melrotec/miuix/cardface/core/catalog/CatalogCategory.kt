package com.melrotec.miuix.cardface.core.catalog

/**
 * Remote catalog categories pulled from hi.my-api.cn.
 * [IP], [ANIME] and [TOKUSATSU] share the same resource and web path.
 */
enum class CatalogCategory(
    val label: String,
    /** Resource type; prefixes [CatalogItem.key]. */
    val resource: String,
    /** Path segment on hi.my-api.cn. */
    val webPath: String,
    /** Search filter key. */
    val filterKey: String,
    val filterLabel: String,
    val searchKey: String = "search",
    val alternateSearchKey: String = searchKey,
) {
    /**
     * The named argument keeps the default "search" as searchKey and makes "issuer" the alternate.
     */
    BANK("银行卡面", "face", "face", "issuer", "银行名称（可选）", alternateSearchKey = "issuer"),
    TRANSIT("交通卡面", "face_ctu", "face-ctu", "city", "城市 / 卡种（可选）", alternateSearchKey = "city"),
    /**
     * Positional arguments: "productName" is searchKey and "ipName" is the alternate.
     */
    IP("IP 联动", "face_ctu_origin", "face-ctu-origin", "ipName", "IP 名称（可选）", "productName", "ipName"),
    ANIME("二次元IP", "face_ctu_origin", "face-ctu-origin", "ipName", "IP 名称（可选）", "productName", "ipName"),
    TOKUSATSU("特摄", "face_ctu_origin", "face-ctu-origin", "ipName", "IP 名称（可选）", "productName", "ipName");

    /**
     * Built from webPath, so the three IP-style categories share one page.
     */
    val webUrl: String get() = "${HibankCatalogSource.apiBase}/$webPath"
}
