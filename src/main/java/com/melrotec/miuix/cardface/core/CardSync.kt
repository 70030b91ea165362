package com.melrotec.miuix.cardface.core

import android.content.Context
import java.io.File

/**
 * Root pushes of mapping data and images into the wallet app's data
 * directory.
 *
 * [MAP_SNAPSHOT_NAME] — the current mapping, one `url<TAB>replacement` line
 * per entry, written by [writeMapSnapshot].
 *
 * [copyImage] pushes a replacement image into the wallet's images dir.
 */
object CardSync {

    const val MAP_SNAPSHOT_NAME = "cardface.map"

    /** Writes the snapshot and verifies the copy by reading it back. */
    fun writeMapSnapshot(context: Context, prefs: AppPrefs): Boolean {
        val app = WalletApps.primary(context) ?: return false
        val body = buildString {
            for ((url, replacement) in prefs.mappingPairs()) append(url).append('\t').append(replacement).append('\n')
        }
        return runCatching {
            // The body is staged in our cache and copied by the root shell; the cache file is not
            // removed afterwards.
            val tmp = File(context.cacheDir, MAP_SNAPSHOT_NAME)
            tmp.writeText(body)
            // The path goes through init's root view (/proc/1/root) to reach the wallet's data
            // dir.
            val filesRoot = "/proc/1/root/data/data/${app.packageName}/files"
            val dest = "$filesRoot/$MAP_SNAPSHOT_NAME"
            val copy = RootShell.exec(
                "mkdir -p \"$filesRoot\" && cp -f \"${tmp.absolutePath}\" \"$dest\" && chmod 644 \"$dest\"",
                timeoutMs = 8_000,
            )
            // The check compares only lengths: the copy counts as good when cat prints as many
            // characters as were written.
            copy.ok && RootShell.exec("cat \"$dest\"", timeoutMs = 5_000)
                .let { it.ok && it.stdout.length == body.length }
        }.getOrDefault(false)
    }

    fun walletImagesDir(context: Context): String? {
        val app = WalletApps.primary(context) ?: return null
        return "/proc/1/root/data/data/${app.packageName}/files/images"
    }

    /** Copy one of our stored images (by file name) into the wallet dir. */
    fun copyImage(context: Context, store: ImageStore, name: String, timeoutMs: Long = 8_000): Boolean {
        val imagesDir = walletImagesDir(context) ?: return false
        val src = store.find(name) ?: return false
        return RootShell.copyIntoDir(src.absolutePath, imagesDir, name, timeoutMs = timeoutMs).ok
    }

    /** Copies all mapped images into the wallet dir, then rewrites the snapshot. Returns the number copied. */
    fun syncAll(context: Context, prefs: AppPrefs, store: ImageStore): Int {
        val imagesDir = walletImagesDir(context) ?: return 0
        var copied = 0
        for (name in prefs.mappedImageNames()) {
            // Mapped names missing from the store are skipped and not counted.
            val src = store.find(name) ?: continue
            if (RootShell.copyIntoDir(src.absolutePath, imagesDir, name).ok) copied++
        }
        // The snapshot result is ignored, so the return value counts image copies only.
        writeMapSnapshot(context, prefs)
        return copied
    }
}
