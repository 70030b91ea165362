/*
 * Defines the theme-sync modes, each pairing a stored key with a display label.
 */
package com.melrotec.miuix.cardface.core

/** How theme changes are synced. */
enum class SyncMode(val key: String, val label: String) {
    AUTO("auto", "自动（推荐）"),
    REMOTE("remote", "仅远程（LSPosed）"),
    LOCAL("local", "仅本地");

    companion object {
        /**
         * Null or unrecognized keys fall back to AUTO.
         */
        fun fromKey(key: String?): SyncMode = entries.firstOrNull { it.key == key } ?: AUTO
    }
}
