/*
 * Keeps handles to two remote preference groups from an Xposed service and routes writes to them.
 * On bind, the listener stores the service and groups under the pending lock, then replays queued
 * edits and calls every ready listener; on death it clears them all. apply writes at once when the
 * service and group are present, else queues a closure replayed against the next bound service.
 * migrateIfNeeded rides the ready signal to copy local prefs across once.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

object RemotePrefsBridge {
  private const val TAG = "CardFaceRemote"

  @Volatile private var service: XposedService? = null
  @Volatile private var settings: SharedPreferences? = null
  @Volatile private var cardUrls: SharedPreferences? = null
  /**
   * True only when the "settings" group loaded; cardUrls can still be null while this is true.
   */
  @Volatile var available: Boolean = false
    private set

  /**
   * Each queued edit runs once, since the flush removes it with poll.
   */
  private val pending = ConcurrentLinkedQueue<(XposedService) -> Unit>()
  /**
   * Listeners are never removed, so each one runs again on every later bind.
   */
  private val readyListeners = CopyOnWriteArrayList<() -> Unit>()

  fun init() {
    try {
      XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
        override fun onServiceBind(service: XposedService) {
          // Under the lock that onReady and apply take, so neither misses this bind.
          synchronized(pending) {
            this@RemotePrefsBridge.service = service
            // A group that fails to load becomes null instead of aborting the bind.
            settings = runCatching { service.getRemotePreferences("settings") }.getOrNull()
            cardUrls = runCatching { service.getRemotePreferences("card_urls") }.getOrNull()
            available = settings != null
          }
          Log.i(TAG, "service bound, remote available=$available")

          // Flush queued writes.
          while (true) {
            val op = pending.poll() ?: break
            // A failing edit is logged and the flush moves on to the rest of the queue.
            runCatching { op.invoke(service) }
                .onFailure { Log.w(TAG, "flush op failed", it) }
          }
          // Notify listeners.
          readyListeners.forEach { runCatching { it.invoke() } }
        }

        // Queued edits are left in place here and wait for the next bind.
        override fun onServiceDied(service: XposedService) {
          this@RemotePrefsBridge.service = null
          settings = null
          cardUrls = null
          available = false
          Log.i(TAG, "service died")
        }
      })
    } catch (t: Throwable) {
      Log.w(TAG, "init remote prefs failed", t)
    }
  }

  fun onReady(listener: () -> Unit) {
    synchronized(pending) {
      if (!available) {
        readyListeners += listener
        return
      }
    }
    runCatching { listener() }
  }

  /**
   * Any other name yields null, which apply treats as not ready, so that write gets queued.
   */
  fun group(name: String): SharedPreferences? =
      when (name) {
        "settings" -> settings
        "card_urls" -> cardUrls
        else -> null
      }

  fun apply(group: String, block: SharedPreferences.Editor.() -> Unit) {
    val svc = service
    val prefs = group(group)
    if (svc != null && prefs != null) {
      try {
        prefs.edit().apply(block).apply()
      } catch (t: Throwable) {
        Log.w(TAG, "remote write failed: $group", t)
      }
    } else synchronized(pending) {
      // A bind since the read above may already have flushed the queue, so the edit goes straight in.
      if (service != null && group(group) != null) return apply(group, block)
      pending += { s ->
        runCatching {
          // Reopens the group from the service handed to the flush; an unknown group such as
          // "other" hits return@runCatching, so its queued edit writes nothing.
          val p = s.getRemotePreferences(when (group) { "settings" -> "settings"; "card_urls" -> "card_urls"; else -> null } ?: return@runCatching)
          p.edit().apply(block).apply()
        }
      }
    }
  }

  /**
   * One-time migration from local (app-private) prefs to remote prefs.
   */
  fun migrateIfNeeded(context: Context) {
    onReady {
      val marker = context.getSharedPreferences("remote_sync", 0)
      // The marker lives in local prefs and is set only after both remote edits return without
      // throwing. Until both remote groups load, nothing is written and the next bind tries again.
      if (marker.getBoolean("migrated", false)) return@onReady
      // If either remote group is missing, the migration stops without setting the marker.
      val remoteSettings = settings ?: return@onReady
      val remoteCardUrls = cardUrls ?: return@onReady
      val localSettings = context.getSharedPreferences("settings", 0)
      val localCardUrls = context.getSharedPreferences("card_urls", 0)
      val skippedKeys = setOf(
          "hide_icon", "show_all_cards", "super_land", "test_mode", "debug",
          "dev_mode_open", "first_run", "class", "method", "method_arg",
          "load_url_from_arg", "replace_url_to_arg", "sync_mode",
          "auto_check_update")
      try {
        remoteSettings.edit().let { editor ->
          localSettings.all.forEach { (k, v) ->
            if (k !in skippedKeys && k != "last_hook_at" && v is String && v.isNotEmpty()) {
              editor.putString(k, v)
            }
          }
          editor.apply()
        }
        remoteCardUrls.edit().let { editor ->
          val urls: Set<String> = localCardUrls.getStringSet("all_card_url_set", emptySet()) ?: emptySet()
          if (urls.isNotEmpty()) editor.putStringSet("all_card_url_set", urls)
          editor.apply()
        }
        // Written last, so a throw in either remote edit leaves the migration to run again.
        marker.edit().putBoolean("migrated", true).apply()
        Log.i(TAG, "migrated local prefs to remote")
      } catch (t: Throwable) {
        Log.w(TAG, "migrate failed", t)
      }
    }
  }
}
