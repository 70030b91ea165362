package com.melrotec.miuix.cardface.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Downloads an update APK and hands it to the system PackageInstaller. */
object UpdateInstaller {

    /** Downloads [url] to cacheDir/update.apk, reporting percent progress. */
    suspend fun download(context: Context, url: String, onProgress: (Int) -> Unit = {}): File? {
        if (url.isBlank()) return null
        val out = File(context.cacheDir, "update.apk")
        return try {
            var target = url
            var conn: HttpURLConnection
            var hops = 0
            while (true) {
                // At most five connection attempts while following redirects
                if (hops >= 5) return null
                conn = (URL(target).openConnection() as HttpURLConnection)
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("User-Agent", "cardface-miuix")
                val code = conn.responseCode
                if (code in 300..399) {
                    val next = conn.getHeaderField("Location") ?: return null
                    // Never step down from HTTPS to a plain connection while following redirects
                    if (conn.url.protocol.equals("https", ignoreCase = true) &&
                        !URL(next).protocol.equals("https", ignoreCase = true)
                    ) return null
                    target = next
                    conn.disconnect()
                    hops++
                    continue
                }
                if (code != 200) return null
                break
            }
            val total = conn.contentLength
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress(((done * 100) / total).toInt())
                    }
                }
            }
            conn.disconnect()
            if (out.length() > 0) out else null
        } catch (t: Throwable) {
            null
        }
    }

    /** True if the app may launch the package installer (Android 8+ unknown-sources permission). */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system screen to allow installing from this source. */
    fun openInstallPermission(context: Context) {
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
        }
    }

    /** Hands [apk] to the system package installer. Returns true if the intent was launched. */
    fun install(context: Context, apk: File): Boolean {
        return try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
