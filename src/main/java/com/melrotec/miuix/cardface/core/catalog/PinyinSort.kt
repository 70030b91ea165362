/*
 * Builds comparison keys with a Locale.CHINA Collator; sortKey is synchronized, so concurrent
 * callers use the shared collator one at a time.
 */
package com.melrotec.miuix.cardface.core.catalog

import java.text.CollationKey
import java.text.Collator
import java.util.Locale

/** 中文按拼音排序的比较键。 */
object PinyinSort {
    private val collator = Collator.getInstance(Locale.CHINA)

    @Synchronized
    fun sortKey(text: String): CollationKey = collator.getCollationKey(text)
}
