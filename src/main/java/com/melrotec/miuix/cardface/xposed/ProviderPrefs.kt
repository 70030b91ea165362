/*
 * Reads and writes typed preference entries through a content provider, with one URI per group.
 * Reads query key, type and value columns and rebuild a map whose values are converted according
 * to each row's type code. Writes turn each key, type code and value into one row and send all of
 * them in a single bulkInsert. Each operation catches any Throwable, logs it and returns null or
 * false instead of throwing.
 */
package com.melrotec.miuix.cardface.xposed

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.melrotec.miuix.cardface.core.HookPrefsProtocol

internal class ProviderPrefs(context: Context) {
    /**
     * Uses the application context when there is one, otherwise the context that was passed in.
     */
    private val appContext = context.applicationContext ?: context

    /**
     * Returns the entries in cursor order. An empty group gives an empty map, while a null cursor
     * or any exception gives null.
     */
    fun readAll(group: String): Map<String, Any?>? {
        return try {
            val uri = groupUri(group)
            val cursor = appContext.contentResolver
                .query(uri, arrayOf("key", "type", "value"), null, null, null)
                ?: run {
                    XLog.w("provider query returned null: $group")
                    // Non-local return: exits readAll itself with null, not only the run block.
                    return null
                }
            // use closes the cursor even when a missing column makes getColumnIndexOrThrow throw;
            // that exception is caught below and yields null.
            cursor.use { c ->
                val keyIdx = c.getColumnIndexOrThrow("key")
                val typeIdx = c.getColumnIndexOrThrow("type")
                val valueIdx = c.getColumnIndexOrThrow("value")
                val result = linkedMapOf<String, Any?>()
                while (c.moveToNext()) {
                    // Rows whose key is null are skipped entirely.
                    val key = c.getString(keyIdx) ?: continue
                    // 类型码：0 空值，1 字符串，2 字符串集合，3 int，4 long，5 float，6 boolean
                    when (c.getInt(typeIdx)) {
                        HookPrefsProtocol.TYPE_STRING -> result[key] = c.getString(valueIdx)
                        HookPrefsProtocol.TYPE_STRING_SET -> result[key] =
                            HookPrefsProtocol.decodeStringSet(c.getString(valueIdx))
                        HookPrefsProtocol.TYPE_INT -> result[key] = c.getInt(valueIdx)
                        HookPrefsProtocol.TYPE_LONG -> result[key] = c.getLong(valueIdx)
                        HookPrefsProtocol.TYPE_FLOAT -> result[key] = c.getFloat(valueIdx)
                        // Booleans travel as integers, so 1 reads as true and 0 as false.
                        HookPrefsProtocol.TYPE_BOOLEAN -> result[key] = c.getInt(valueIdx) != 0
                        // A null-typed row leaves the key absent from the map rather than mapping
                        // it to null.
                        HookPrefsProtocol.TYPE_NULL -> Unit
                        else -> XLog.w("provider unknown type ${c.getInt(typeIdx)} for key $key")
                    }
                }
                result
            }
        } catch (t: Throwable) {
            XLog.w("provider read failed: $group", t)
            null
        }
    }

    fun putString(group: String, key: String, value: String): Boolean {
        // Each put helper writes exactly one row and returns bulkWrite's result.
        return bulkWrite(group, mapOf((key to HookPrefsProtocol.TYPE_STRING) to value))
    }

    fun putBoolean(group: String, key: String, value: Boolean): Boolean {
        // Encodes the boolean as 1 or 0, which matches the nonzero check on the read side.
        return bulkWrite(group, mapOf((key to HookPrefsProtocol.TYPE_BOOLEAN) to if (value) 1 else 0))
    }

    fun putLong(group: String, key: String, value: Long): Boolean {
        return bulkWrite(group, mapOf((key to HookPrefsProtocol.TYPE_LONG) to value))
    }

    fun putStringSet(group: String, key: String, value: Set<String>): Boolean {
        return bulkWrite(group, mapOf((key to HookPrefsProtocol.TYPE_STRING_SET) to HookPrefsProtocol.encodeStringSet(value)))
    }

    fun bulkWrite(group: String, values: Map<Pair<String, Int>, Any?>): Boolean {
        // An empty map counts as success without touching the provider.
        if (values.isEmpty()) return true
        // Each map key pairs the preference key with its type code; for example ("debug" to
        // TYPE_BOOLEAN) to 1 becomes a row with key debug, that type code and value 1.
        val rows = values.map { (meta, value) ->
            ContentValues(4).apply {
                put("key", meta.first)
                put("type", meta.second)
                when (value) {
                    null -> putNull("value")
                    is String -> put("value", value)
                    is Int -> put("value", value)
                    is Long -> put("value", value)
                    is Float -> put("value", value)
                    is Boolean -> put("value", if (value) 1 else 0)
                    else -> put("value", value.toString())
                }
            }
        }.toTypedArray()
        return try {
            val written = appContext.contentResolver.bulkInsert(groupUri(group), rows)
            if (written != rows.size) XLog.w("provider bulkInsert wrote $written/${rows.size} rows for $group")
            // Success only when the provider reports every row written; if it reports 2 of 3 rows,
            // the method logs and returns false.
            written == rows.size
        } catch (t: Throwable) {
            XLog.w("provider write failed: $group", t)
            false
        }
    }

    fun delete(group: String, key: String?): Boolean {
        return try {
            // A null key targets the whole group URI; otherwise the key is appended as an extra
            // path segment.
            val uri = if (key == null) groupUri(group) else groupUri(group).buildUpon().appendPath(key).build()
            // True only when the provider reports at least one deleted row.
            appContext.contentResolver.delete(uri, null, null) > 0
        } catch (t: Throwable) {
            XLog.w("provider delete failed: $group/$key", t)
            false
        }
    }

    /**
     * The group text is inserted into the URI string as is, without encoding.
     */
    private fun groupUri(group: String): Uri =
        Uri.parse("content://cardface.preference.example/$group")
}
