/*
 * Defines the column names, type codes and string-set encoding used by both sides of a
 * ContentProvider that shares the two listed preference files across processes. Each cursor row
 * carries a key, a type code from typeOf and a value. String sets are flattened by encodeStringSet
 * and restored by decodeStringSet, so both ends must use the same pair.
 */
package com.melrotec.miuix.cardface.core

import android.util.Log

/**
 * 跨进程共享方案配置(SharedPreferences 数据)的 ContentProvider 通信协议。
 *
 * 返回游标里的 value 列按 type 列序列化以下类型:
 * - 0: null
 * - 1: String
 * - 2: Serialized string set(`;` 和 `\\` 都加反斜杠转义)
 * - 3: Int
 * - 4: Long
 * - 5: Float
 * - 6: Boolean
 */
object HookPrefsProtocol {

    /** Provider authority。 */
    const val AUTHORITY = "io.github.example.cardface.preference"

    /** 通过 provider 暴露的偏好文件名。 */
    val PREF_NAMES: Array<String> = arrayOf("settings", "card_urls")

    // 协议字段列名
    const val COLUMN_KEY = "key"
    const val COLUMN_TYPE = "type"
    const val COLUMN_VALUE = "value"
    val DEFAULT_COLUMNS: Array<String> = arrayOf(COLUMN_KEY, COLUMN_TYPE, COLUMN_VALUE)

    // Cursor 值类型常量
    const val TYPE_NULL = 0
    const val TYPE_STRING = 1
    const val TYPE_STRING_SET = 2
    const val TYPE_INT = 3
    const val TYPE_LONG = 4
    const val TYPE_FLOAT = 5
    const val TYPE_BOOLEAN = 6

    /**
     * Any Set maps to the string-set code without checking its element types. Any other type, such
     * as Double, throws AssertionError instead of returning a code.
     */
    fun typeOf(value: Any?): Int = when (value) {
        null -> TYPE_NULL
        is String -> TYPE_STRING
        is Set<*> -> TYPE_STRING_SET
        is Int -> TYPE_INT
        is Long -> TYPE_LONG
        is Float -> TYPE_FLOAT
        is Boolean -> TYPE_BOOLEAN
        else -> throw AssertionError("Unknown preference type: ${value.javaClass}")
    }

    /**
     * 把字符串集合序列化为单字符串,供 Cursor 的 value 列传输。
     * 每个元素后跟 `;`;元素内的 `\\` 和 `;` 前加 `\\` 转义。
     */
    fun encodeStringSet(set: Set<String>?): String? {
        if (set == null) return null
        // Every element, including the last, ends with ';'. An empty set therefore encodes to an
        // empty string, while null stays null. For example, {"a;b", "c"} becomes a\;b;c; in the
        // set's iteration order.
        return buildString {
            for (item in set) {
                append(item.replace("\\", "\\\\").replace(";", "\\;"))
                append(';')
            }
        }
    }

    /** [encodeStringSet] 的反操作;null 解码为空集合。 */
    fun decodeStringSet(raw: String?): Set<String> {
        if (raw == null) return emptySet()
        val out = mutableSetOf<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < raw.length) {
            when (val c = raw[i]) {
                ';' -> { out += cur.toString(); cur.setLength(0) }
                '\\' -> {
                    // The character after a backslash is taken literally, and a lone backslash at
                    // the very end is dropped.
                    i++
                    if (i < raw.length) cur.append(raw[i])
                }
                else -> cur.append(c)
            }
            i++
        }
        // Text with no closing ';' is discarded, so a value missing its final separator loses its
        // last element.
        if (cur.isNotEmpty()) {
            // 末尾没有 `;` 结束的残余字符不计入结果,只记录警告。
            Log.w("HookPrefsProvider",
                "serialized string set has trailing chars")
        }
        return out
    }
}
