package com.melrotec.miuix.cardface.core

import java.net.URLDecoder

/**
 * One wallet card face ("卡面") entry.
 * [url] identifies the card; [replacement] is the replacement image (an
 * http(s) URL counts as remote), or null/blank when the entry has no
 * replacement yet.
 * [customName] is an optional user-chosen display name; null/blank falls back
 * to the name derived from the URL.
 */
data class CardFaceItem(
    val url: String,
    val replacement: String?,
    val customName: String? = null,
) {
    val replaced: Boolean get() = !replacement.isNullOrBlank()
    val replacementIsRemote: Boolean
        get() = replacement?.startsWith("http://") == true || replacement?.startsWith("https://") == true

    /**
     * Display name: the user-assigned custom name if set, otherwise the file
     * name of the URL (query stripped, percent-decoded). Hex hashes collapse to
     * a short "卡面 xxxx" label; a blank file name falls back to the whole URL.
     */
    val displayName: String
        get() {
            val custom = customName?.trim()
            if (!custom.isNullOrEmpty()) return custom
            // The query is cut before trailing slashes are trimmed, so ".../cards/a%20b.png/?v=2"
            // yields "a%20b.png".
            val raw = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
            // A malformed percent escape makes decode throw; the undecoded name is kept in that
            // case.
            val decoded = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
            val name = decoded.ifBlank { url }
            // Names of 24 or more hex digits are treated as hashes; a 32-digit name becomes "卡面 "
            // plus its first 8 characters.
            return if (name.matches(Regex("^[0-9a-fA-F]{24,}$"))) "卡面 " + name.take(8) else name
        }
}
