package com.melrotec.miuix.cardface.core

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Release list of the project: the newest release, all release notes and the update check. */
object Updates {

    data class Release(val versionName: String, val body: String, val htmlUrl: String, val downloadUrl: String, val changelog: String)

    data class ReleaseEntry(val versionName: String, val date: String, val body: String)

    sealed class UpdateResult {
        data class Available(val release: Release) : UpdateResult()
        object UpToDate : UpdateResult()
        data class Error(val message: String) : UpdateResult()
    }

    /** The release list, newest first; the property `cardface.releases.url` points it elsewhere. */
    private fun releasesUrl(): String =
        System.getProperty("cardface.releases.url") ?: "https://code.example/cardface/releases"

    /** Reads the release list; throws on any network or format failure. */
    private fun load(): JSONArray {
        val connection = URL(releasesUrl()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("User-Agent", "cardface-miuix")
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            require(status == 200) { "HTTP $status" }
            return JSONArray(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            connection.disconnect()
        }
    }

    private fun release(o: JSONObject): Release {
        val body = o.optString("body")
        return Release(o.optString("version"), body, o.optString("html_url"), o.optString("download_url"), body)
    }

    /** The newest release, or null when it can't be read. */
    fun fetchLatest(): Release? = runCatching { load().optJSONObject(0)?.let(::release) }.getOrNull()

    /** Every release's notes, or null when they can't be read. */
    fun fetchReleases(): List<ReleaseEntry>? = runCatching {
        val arr = load()
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            ReleaseEntry(o.optString("version"), o.optString("date"), o.optString("body"))
        }
    }.getOrNull()

    suspend fun checkLatest(current: String): UpdateResult = withContext(Dispatchers.IO) {
        try {
            val latest = load().optJSONObject(0)?.let(::release)
            if (latest != null && latest.versionName.isNotBlank() && isNewer(latest.versionName, current)) {
                UpdateResult.Available(latest)
            } else UpdateResult.UpToDate
        } catch (e: Exception) {
            UpdateResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    /** True when dotted version [a] is above [b] ("v" prefix and suffixes like "-beta" ignored, missing parts 0). */
    fun isNewer(a: String, b: String): Boolean {
        fun parts(v: String) = v.trim().removePrefix("v").removePrefix("V").split('.')
            .map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
