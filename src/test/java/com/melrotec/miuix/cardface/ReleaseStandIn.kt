/*
 * Runs the Python release server from stubs/servers on a free local port and points core.Updates
 * at it through the cardface.releases.url system property. The server reads either the given JSON,
 * written to a temp file, or the default releases.json. Construction starts it. stop and start can
 * take it down and bring it back on the same port, so a test can make a check fail and then retry.
 * close stops it and puts back the property's earlier value. listRequests counts request lines in
 * the server's stderr log.
 */
package com.melrotec.miuix.cardface

import java.io.File
import java.net.ServerSocket

/** Runs stubs/servers/release_server.py on a free port with [releases] and points core.Updates at it. */
class ReleaseStandIn(releases: String? = null) : AutoCloseable {
    /**
     * The socket is closed as soon as its port number is read, so the server process can bind that
     * port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val data = releases?.let { File.createTempFile("releases", ".json").apply { writeText(it) } }
        ?: File("stubs/servers/releases.json")
    private val log = File.createTempFile("release-server", ".log")
    private var process: Process? = null
    /**
     * Read before init overwrites the property, so close can restore it or clear it.
     */
    private val previous = System.getProperty(PROPERTY)

    init { System.setProperty(PROPERTY, "http://127.0.0.1:$port/releases"); start() }

    fun start() {
        val p = ProcessBuilder("python3", "stubs/servers/release_server.py", "--port", "$port", "--data", data.path)
            .redirectError(ProcessBuilder.Redirect.appendTo(log)).start()
        // Blocks until the server writes its first stdout line; a null line means the process
        // ended, and the error carries its log.
        p.inputStream.bufferedReader().readLine() ?: error("release server did not start: " + log.readText())
        process = p
    }

    /**
     * waitFor returns only after the process has exited, so start can run again on the same port.
     */
    fun stop() { process?.destroy(); process?.waitFor(); process = null }

    /** How many times the release list was asked for. */
    fun listRequests(): Int = log.readLines().count { "GET /releases " in it }

    override fun close() {
        stop()
        if (previous == null) System.clearProperty(PROPERTY) else System.setProperty(PROPERTY, previous)
    }

    companion object {
        const val PROPERTY = "cardface.releases.url"
        /** Releases no newer than the app's own version (2.0.0). */
        const val UP_TO_DATE = """[{"version":"1.9.0","date":"2024-11-02","apk":"a.apk","body":"- x"},
            {"version":"2.0.0","date":"2025-01-09","apk":"b.apk","body":"- y"}]"""
    }
}
