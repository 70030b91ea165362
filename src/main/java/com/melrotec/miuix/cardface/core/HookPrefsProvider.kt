/*
 * Exposes a fixed set of SharedPreferences files to other processes through a ContentProvider
 * whose URI path is /prefName or /prefName/key. onCreate opens each file in
 * HookPrefsProtocol.PREF_NAMES, listens to it and stores it in prefs, and every CRUD call first
 * goes through parse, which rejects paths whose first segment is not a key of that map. Reads turn
 * entries into cursor rows with row, and writes check typed ContentValues with applyValue and then
 * commit synchronously. Changes reported to onSharedPreferenceChanged become notifyChange calls,
 * so ContentObserver subscribers hear of them.
 */
package com.melrotec.miuix.cardface.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

/**
 * 把 Hook 用到的 SharedPreferences 通过 ContentProvider 跨进程暴露。
 *  - onSharedPreferenceChanged 推 notifyChange，订阅方可用 ContentObserver 接收变更。
 */
class HookPrefsProvider : ContentProvider(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private const val TAG = "HookPrefsProvider"
        /** 测试图的固定文件名。 */
        const val TEST_IMAGE_NAME = "cardface-test.png"
    }

    /**
     * prefName is the first path segment; key is the second, or null when the URI names the whole
     * file.
     */
    private data class ParsedUri(val prefName: String, val key: String?)

    /**
     * Filled only in onCreate, so parse accepts exactly the names registered there.
     */
    private val prefs = LinkedHashMap<String, SharedPreferences>()

    override fun onCreate(): Boolean {
        /**
         * Without a context the provider cannot open any file, and returning false reports a
         * failed start.
         */
        val ctx = context ?: return false
        for (p in HookPrefsProtocol.PREF_NAMES) {
            val sp = ctx.getSharedPreferences(p, Context.MODE_PRIVATE)
            sp.registerOnSharedPreferenceChangeListener(this)
            prefs[p] = sp
        }
        // dev_mode 与 test_mode 同时开启时，确保测试图存在。
        try {
            // The flags come from the "settings" file, read directly here and not through prefs.
            val mgrPrefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val dev = mgrPrefs.getBoolean(AppPrefs.KEY_DEV_MODE, false)
            val test = mgrPrefs.getBoolean("test_mode", false)
            // Both flags must be true; otherwise nothing is drawn and any existing test image is
            // left in place.
            if (dev && test) ensureTestImage(ctx)
        } catch (t: Throwable) {
            Log.w(TAG, "ensure test image failed: $t")
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // An empty or unknown path gives a null cursor rather than an empty one.
        val parsed = parse(uri) ?: return null
        val pref = prefs[parsed.prefName] ?: return null
        // Any column other than key, value or type makes row throw IllegalArgumentException.
        val cols = projection ?: HookPrefsProtocol.DEFAULT_COLUMNS
        val cursor = MatrixCursor(cols)
        // 读取失败时返回空 cursor，不把异常抛给调用方。
        val all: Map<String, *> = try {
            pref.all
        } catch (t: Throwable) {
            Log.w(TAG, "read prefs ${parsed.prefName} failed: $t")
            return cursor
        }
        // A row is added even when the key is absent, e.g. /main/missing yields key "missing",
        // value null and typeOf(null).
        if (parsed.key != null) {
            cursor.addRow(row(cols, parsed.key, all[parsed.key]))
        } else {
            for ((k, v) in all) cursor.addRow(row(cols, k, v))
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val cv = values ?: return null
        val parsed = parse(uri) ?: return null
        val pref = prefs[parsed.prefName] ?: return null
        // An empty "key" string counts as no key.
        val key = cv.getAsString("key")?.takeIf { it.isNotEmpty() }
        // Keys given in both places must match, e.g. URI /p/a with key "b" returns null.
        if (parsed.key != null && key != null && parsed.key != key) {
            Log.w(TAG, "Conflicting keys specified in URI and ContentValues")
            return null
        }
        // If neither place gives a key, applyValue accepts only TYPE_NULL, which clears the whole
        // file.
        val targetKey = key ?: parsed.key
        val editor = pref.edit()
        val ok = applyValue(editor, targetKey, cv)
        if (!ok) return null
        // Because commit is synchronous, a returned URI means the value was written.
        if (editor.commit()) return buildUri(parsed.prefName, targetKey)
        return null
    }

    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
        if (values.isEmpty()) return 0
        val parsed = parse(uri) ?: return 0
        val pref = prefs[parsed.prefName] ?: return 0
        // Each item carries its own key, so a URI naming one key is refused.
        if (parsed.key != null) {
            Log.w(TAG, "Cannot bulk insert with single key URI")
            return 0
        }
        // One editor serves the whole batch. Any rejected item returns 0 before commit, so nothing
        // from the batch is written.
        val editor = pref.edit()
        for (cv in values) {
            val key = cv.getAsString("key")?.takeIf { it.isNotEmpty() }
            val ok = applyValue(editor, key, cv)
            if (!ok) return 0
        }
        // On success the count equals the number of items, not the number of changed keys.
        return if (editor.commit()) values.size else 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val parsed = parse(uri) ?: return 0
        val pref = prefs[parsed.prefName] ?: return 0
        val editor = pref.edit()
        // This returns 1 whenever commit succeeds, even if the key was not present.
        if (parsed.key != null) editor.remove(parsed.key) else editor.clear()
        return if (editor.commit()) 1 else 0
    }

    /**
     * Null values mean delete; otherwise this behaves as insert, mapped to 1 or 0.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = if (values == null) delete(uri, selection, selectionArgs)
    else if (insert(uri, values) != null) 1 else 0

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // 按引用反查 prefName。
        val prefName = prefs.entries.firstOrNull { it.value === sharedPreferences }?.key ?: return
        try {
            // A null key produces the file-level URI, so observers of /prefName still hear about
            // it.
            context?.contentResolver?.notifyChange(buildUri(prefName, key), null)
        } catch (t: Throwable) {
            Log.w(TAG, "notifyChange failed for $prefName/$key: $t")
        }
    }

    private fun parse(uri: Uri): ParsedUri? {
        val segments = uri.pathSegments
        if (segments.isEmpty()) {
            Log.w(TAG, "Invalid URI: $uri")
            return null
        }
        val prefName = segments[0]
        if (prefs[prefName] == null) {
            Log.w(TAG, "Unknown preference file name: $prefName")
            return null
        }
        return ParsedUri(prefName, segments.getOrNull(1))
    }

    private fun buildUri(prefName: String, key: String?): Uri {
        // The authority is fixed here, so returned and notified URIs use it whatever authority the
        // request used.
        val b = Uri.parse("content://cardface.preference.example").buildUpon().appendPath(prefName)
        if (!key.isNullOrEmpty()) b.appendPath(key)
        return b.build()
    }

    private fun row(cols: Array<out String>, key: String?, value: Any?): Array<Any?> {
        val r = arrayOfNulls<Any>(cols.size)
        for (i in cols.indices) {
            // Values follow the caller's projection order, so the cursor columns match the order
            // they asked for.
            r[i] = when (cols[i]) {
                "key" -> key
                "value" -> when (value) {
                    // 过滤掉非 String 元素再 encodeStringSet。
                    is Set<*> -> HookPrefsProtocol.encodeStringSet(value.filterIsInstance<String>().toSet())
                    // Boolean 统一以 1/0 输出。
                    is Boolean -> if (value) 1 else 0
                    else -> value
                }
                "type" -> HookPrefsProtocol.typeOf(value)
                else -> throw IllegalArgumentException("Invalid column name: ${cols[i]}")
            }
        }
        return r
    }

    /**
     * insert/bulkInsert 共享的 type+value 校验并写入 editor。
     * 类型不匹配返回 false，调用方据此返回 null/0。
     */
    private fun applyValue(editor: SharedPreferences.Editor, key: String?, cv: ContentValues): Boolean {
        // A missing type rejects the item before any value is looked at.
        val type = cv.getAsInteger("type")
        if (type == null) {
            Log.w(TAG, "Invalid or no preference type specified")
            return false
        }
        val value = cv.get("value")
        // TYPE_NULL must arrive with a null value.
        if (type == HookPrefsProtocol.TYPE_NULL && value != null) {
            Log.w(TAG, "Expected null, got non-null value")
            return false
        }
        // Without a key only TYPE_NULL is allowed, and it means clearing the file.
        if (key == null) {
            if (type == HookPrefsProtocol.TYPE_NULL) {
                editor.clear()
                return true
            }
            Log.w(TAG, "Attempting to insert preference with null or empty key")
            return false
        }
        return try {
            when (type) {
                HookPrefsProtocol.TYPE_NULL -> editor.remove(key)
                // A non-String value makes applyValue return false without writing.
                HookPrefsProtocol.TYPE_STRING -> editor.putString(key, value as? String ?: return false)
                HookPrefsProtocol.TYPE_STRING_SET -> {
                    // 接受两种 value 形态：String / Set<*>
                    val set = when (value) {
                        is String -> HookPrefsProtocol.decodeStringSet(value)
                        is Set<*> -> value.filterIsInstance<String>().toSet()
                        else -> return false
                    }
                    editor.putStringSet(key, set)
                }
                // A non-Number value throws ClassCastException, caught below. For example, Long 5
                // sent as TYPE_INT is stored as 5.
                HookPrefsProtocol.TYPE_INT -> editor.putInt(key, (value as Number).toInt())
                HookPrefsProtocol.TYPE_LONG -> editor.putLong(key, (value as Number).toLong())
                HookPrefsProtocol.TYPE_FLOAT -> editor.putFloat(key, (value as Number).toFloat())
                // Numbers are accepted to match the 1/0 output of row, e.g. 2 becomes true and 0
                // becomes false.
                HookPrefsProtocol.TYPE_BOOLEAN -> editor.putBoolean(
                    key,
                    when (value) {
                        is Boolean -> value
                        is Number -> value.toInt() != 0
                        else -> return false
                    }
                )
                else -> {
                    Log.w(TAG, "Unknown type: $type")
                    return false
                }
            }
            true
        } catch (e: ClassCastException) {
            Log.w(TAG, "Expected type $type, got $value", e)
            false
        }
    }

    /**
     * 通过 ImageStore 生成测试图，文件名固定为 cardface-test.png；已存在则跳过。
     */
    private fun ensureTestImage(context: Context) {
        val store = ImageStore(context)
        // An existing file is kept, so the image is drawn at most once per missing file.
        if (store.find(TEST_IMAGE_NAME) != null) return
        val w = 960
        val h = 606
        val bmp = android.graphics.Bitmap.createBitmap(
            w, h,
            android.graphics.Bitmap.Config.ARGB_8888
        )
        try {
            val canvas = android.graphics.Canvas(bmp)
            val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                shader = android.graphics.LinearGradient(
                    0f, 0f, w.toFloat(), h.toFloat(),
                    intArrayOf(0xFF2F6BFF.toInt(), 0xFF9457FF.toInt(), 0xFFFF7A59.toInt()),
                    null,
                    android.graphics.Shader.TileMode.CLAMP
                )
            }
            // The gradient runs corner to corner across the full 960 by 606 rectangle and is
            // clamped at the ends.
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

            val circlePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x2EFFFFFF
            }
            // The circle centre is (787.2, 109.08) with radius 606 × 0.42 = 254.52, so part of it
            // falls outside the canvas.
            canvas.drawCircle(w * 0.82f, h * 0.18f, h * 0.42f, circlePaint)
            canvas.drawCircle(w * 0.12f, h * 0.88f, 181.8f, circlePaint)

            val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                textSize = 96f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            // The text baseline sits at half height, y = 303.
            canvas.drawText("测试卡面", w * 0.09f, h * 0.5f, textPaint)

            val subPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xE6FFFFFF.toInt()
                textSize = 42f
            }
            canvas.drawText("CARD FACE TEST", w * 0.095f, h * 0.62f, subPaint)
            canvas.drawText("测试模式生效中 · 关闭后恢复原图", w * 0.095f, h * 0.72f, subPaint)

            // 以固定文件名保存。
            store.save(bmp, TEST_IMAGE_NAME)
            // The saved path is found by looking the file up again, which logs null if saving
            // produced nothing.
            Log.i(TAG, "test image created: ${store.find(TEST_IMAGE_NAME)?.absolutePath}")
        } catch (t: Throwable) {
            Log.w(TAG, "draw test image failed: $t")
        } finally {
            // Recycling in finally frees the pixels whether drawing or saving failed, so
            // store.save must be done with bmp by then.
            bmp.recycle()
        }
    }
}
