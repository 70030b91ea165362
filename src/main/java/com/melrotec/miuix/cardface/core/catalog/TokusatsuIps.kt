/*
 * Decides if a name is tokusatsu: it trims the name, rejects blanks, then checks exact names and
 * falls back to case-insensitive keyword substrings.
 */
package com.melrotec.miuix.cardface.core.catalog

object TokusatsuIps {
    private val exact = setOf(
        "奥特曼",
        "假面骑士",
        "铁甲小宝",
        "超级战队",
        "牙狼",
        "哥斯拉",
    )

    private val keywords = listOf(
        "奥特曼", "奥特", "假面骑士", "铁甲小宝", "超级战队", "牙狼", "哥斯拉", "特摄",
    )

    fun isTokusatsu(name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        if (exact.contains(n)) return true
        return keywords.any { n.contains(it, ignoreCase = true) }
    }
}
