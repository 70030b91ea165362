/*
 * Holds the hook's feature switches and custom class, method and argument strings as an immutable
 * value, with every field off or empty by default.
 */
package com.melrotec.miuix.cardface.xposed

data class HookSettings(
    val debug: Boolean = false,
    val showAllCards: Boolean = false,
    val superLand: Boolean = false,
    val testMode: Boolean = false,
    val compatMode: Boolean = false,
    val loadUrlFromArg: Boolean = false,
    val replaceUrlToArg: Boolean = false,
    val customClass: String = "",
    val customMethod: String = "",
    val customMethodArg: String = ""
)
