/*
 * Serves every read and listener call straight from the local store, while each edit() returns a
 * MirrorEditor that writes to the local editor and, when the mode is not LOCAL, also queues each
 * write as a lambda. On commit() or apply() the editor takes a snapshot of its queued lambdas and
 * clear flag, resets both, and replays them on the remote group through RemotePrefsBridge. The
 * mode supplier is read at every write and again at finish, so a mode change partway through an
 * edit decides which writes reach the remote side.
 */
package com.melrotec.miuix.cardface.core

import android.content.SharedPreferences

/**
 * SharedPreferences 装饰器：读取一律走本地 prefs，写入先落本地，再按 [mode] 镜像到远端分组 [remoteGroup]。
 *
 *  - LOCAL：只写本地；
 *  - 其他模式：本地写入的同时，把同样的操作回放到远端。
 *
 * edit() 用内部 [MirrorEditor] 追踪每次写/清，commit()/apply() 时经 [RemotePrefsBridge] 把这些操作回放到远端。
 */
class MirrorPrefs(
    private val local: SharedPreferences,
    private val remoteGroup: String,
    private val mode: () -> SyncMode,
) : SharedPreferences {

    override fun getAll(): MutableMap<String, *> = local.all

    override fun getString(key: String, defValue: String?): String? = local.getString(key, defValue)

    /**
     * The set is copied, so a caller that changes the result cannot change the set held by the
     * local prefs; a null result stays null.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        local.getStringSet(key, defValues)?.toMutableSet()

    override fun getInt(key: String, defValue: Int): Int = local.getInt(key, defValue)

    override fun getLong(key: String, defValue: Long): Long = local.getLong(key, defValue)

    override fun getFloat(key: String, defValue: Float): Float = local.getFloat(key, defValue)

    override fun getBoolean(key: String, defValue: Boolean): Boolean = local.getBoolean(key, defValue)

    override fun contains(key: String): Boolean = local.contains(key)

    /**
     * Each call wraps a fresh local editor, so the queued remote writes and the clear flag belong
     * to that one editor only.
     */
    override fun edit(): SharedPreferences.Editor = MirrorEditor(local.edit())

    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) =
        local.registerOnSharedPreferenceChangeListener(l)

    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) =
        local.unregisterOnSharedPreferenceChangeListener(l)

    private inner class MirrorEditor(private val localEditor: SharedPreferences.Editor) : SharedPreferences.Editor {
        // Remote writes kept in call order, to be replayed later against the remote editor.
        private val remoteOps = ArrayList<(SharedPreferences.Editor) -> Unit>()
        // clear() is kept as a flag rather than queued, so on replay it runs before every queued
        // write; e.g. put a, clear, put b ends with a and b kept remotely, matching the local
        // editor, which also applies clear first.
        private var clear = false

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            localEditor.putString(key, value); addRemote { it.putString(key, value) }; return this
        }

        override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
            localEditor.putStringSet(key, values); addRemote { it.putStringSet(key, values) }; return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            localEditor.putInt(key, value); addRemote { it.putInt(key, value) }; return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            localEditor.putLong(key, value); addRemote { it.putLong(key, value) }; return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            localEditor.putFloat(key, value); addRemote { it.putFloat(key, value) }; return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            localEditor.putBoolean(key, value); addRemote { it.putBoolean(key, value) }; return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            localEditor.remove(key); addRemote { it.remove(key) }; return this
        }

        override fun clear(): SharedPreferences.Editor {
            // Unlike the put methods, this sets the flag whatever the mode is; finish drops it if
            // the mode is LOCAL by then.
            localEditor.clear(); clear = true; return this
        }

        override fun commit(): Boolean {
            // finish still replays to the remote side even when the local commit returns false.
            val ok = localEditor.commit()
            finish(ok)
            return ok
        }

        override fun apply() {
            localEditor.apply()
            finish(true) // apply 异步不回写，按成功处理
        }

        private fun addRemote(op: (SharedPreferences.Editor) -> Unit) {
            // A write made while the mode is LOCAL is never queued, even if the mode changes
            // before commit.
            if (mode() != SyncMode.LOCAL) remoteOps.add(op)
        }

        // Mode is read again here; if it is now LOCAL, the queued ops and the clear flag are
        // dropped. Either way they are taken out of the editor, so a reused editor replays only
        // what was written since. Only the local result is returned.
        private fun finish(localOk: Boolean): Boolean {
            // Taking the snapshot before the reset gives the remote block its own copy, untouched
            // by later writes on this editor.
            val ops = remoteOps.toList(); val cleared = clear
            remoteOps.clear(); clear = false
            if (mode() != SyncMode.LOCAL) {
                RemotePrefsBridge.apply(remoteGroup) {
                    val re = this
                    if (cleared) re.clear()
                    ops.forEach { it(re) }
                }
            }
            return localOk
        }
    }
}
