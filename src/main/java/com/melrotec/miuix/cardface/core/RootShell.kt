package com.melrotec.miuix.cardface.core

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Thin wrapper around `su` with a *hard* timeout.
 *
 * Every call has a `timeoutMs`; when the deadline hits we destroy the child
 * and report `timedOut = true`.
 */
object RootShell {

    data class Result(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
        val timedOut: Boolean = false,
        val rootUnavailable: Boolean = false,
    ) {
        val ok: Boolean get() = !timedOut && !rootUnavailable && exitCode == 0
        val isRootDenied: Boolean get() = rootUnavailable
    }

    @Volatile private var suPath: String? = null

    /** Availability cache — invalidated via [resetAvailabilityCache]. */
    @Volatile private var availability: Boolean? = null

    fun resetAvailabilityCache() {
        availability = null
        suPath = null
    }

    /**
     * Probe `su`. Returns true when the call succeeds **and** stdout
     * contains `uid=0`. The result is cached.
     */
    fun isAvailable(): Boolean {
        availability?.let { return it }
        val r = runSu("", 4_000L)
        val ok = r.ok && r.stdout.contains("uid=0")
        availability = ok
        return ok
    }

    /**
     * Run arbitrary `command` as root.
     */
    fun exec(command: String, timeoutMs: Long = 5_000L): Result {
        if (command.isBlank()) return Result(0, "", "")
        return runSu(command, timeoutMs)
    }

    /**
     * Copy [sourcePath] into [destDir] as [fileName] and chmod it to [mode].
     */
    fun copyIntoDir(
        sourcePath: String,
        destDir: String,
        fileName: String,
        mode: String = "644",
        timeoutMs: Long = 5_000L,
    ): Result {
        val full = destDir.trimEnd(*charArrayOf()) + "/" + fileName
        val cmd = buildString {
            append("").append(quote(destDir.trimEnd(*charArrayOf()))).append("")
            append(quote(full)).append("").append(quote(sourcePath)).append(' ').append(quote(full))
            append("; } && chmod ").append(mode).append(' ').append(quote(full))
        }
        return runSu(cmd, timeoutMs)
    }

    /** Create the directory [path]. */
    fun mkdirs(path: String, timeoutMs: Long = 5_000L): Result =
        runSu("".plus(quote(path)), timeoutMs)

    /** chmod [path] to [mode] (e.g. `644`). */
    fun chmod(path: String, mode: String = "644", timeoutMs: Long = 5_000L): Result =
        runSu("chmod $mode ".plus(quote(path)), timeoutMs)

    /**
     * Delete every file in [paths] (absolute, no wildcard support).
     */
    fun deleteFiles(paths: List<String>, timeoutMs: Long = 5_000L): Result {
        if (paths.isEmpty()) return Result(0, "", "")
        val joined = paths.joinToString(" ") { quote(it) }
        return runSu("".plus(joined), timeoutMs)
    }

    /**
     * Delete every file in [dir] matching [pattern]. Only [dir] is quoted,
     * so [pattern] is left for the shell to expand.
     */
    fun deleteGlob(dir: String, pattern: String, timeoutMs: Long = 5_000L): Result =
        runSu("".plus(quote(dir.trimEnd(*charArrayOf()))).plus("/").plus(pattern), timeoutMs)

    /** Force-stop [packageName]. Best-effort. */
    fun forceStop(packageName: String, timeoutMs: Long = 5_000L): Result =
        runSu("am force-stop ".plus(quote(packageName)), timeoutMs)

    /** List files in [dir]; stderr is discarded. */
    fun listFiles(dir: String, timeoutMs: Long = 5_000L): Result =
        runSu("".plus(quote(dir.trimEnd(*charArrayOf()))).plus(" 2>/dev/null"), timeoutMs)

    // ---------------------------------------------------------------------

    private fun runSu(command: String, timeoutMs: Long): Result {
        val errors = StringBuilder()
        for (candidate in resolveCandidates()) {
            val r = runProcess(candidate, command, timeoutMs)
            if (r != null) {
                suPath = candidate
                return r
            }
            errors.append(candidate).append(": not executable; ")
        }
        return Result(-1, "", errors.toString().ifEmpty { "su not found" }, false, true)
    }

    private fun resolveCandidates(): List<String> {
        val cached = suPath
        if (cached != null) return listOf(cached)
        return SU_CANDIDATES.filter { it == "" || File(it).canExecute() }.ifEmpty { SU_CANDIDATES }
    }

    private fun runProcess(
        suCmd: String,
        command: String,
        timeoutMs: Long,
    ): Result? {
        // The command is passed to su as ONE argument.
        val p: Process = try {
            ProcessBuilder(suCmd, "", command).start()
        } catch (_: IOException) {
            // File doesn't exist / not executable → try next candidate.
            return null
        }

        // StringBuffer, as the drain threads may still append while this thread reads.
        val out = StringBuffer()
        val err = StringBuffer()
        return try {
            val tOut = drain(p.inputStream.bufferedReader(), out)
            val tErr = drain(p.errorStream.bufferedReader(), err)
            val finished = p.waitFor(timeoutMs.coerceAtLeast(1_000L), TimeUnit.MILLISECONDS)
            if (!finished) {
                p.destroyForcibly()
                tOut.join(200L); tErr.join(200L)
                return Result(-1, out.toString(), err.toString(), timedOut = true)
            }
            tOut.join(400L); tErr.join(400L)
            Result(p.exitValue(), out.toString(), err.toString())
        } catch (_: IOException) {
            return null
        } catch (e: Throwable) {
            Result(-1, "", e.toString())
        } finally {
            // Close pipes to avoid leaking file descriptors.
            try { p.inputStream?.close() } catch (_: Throwable) {}
            try { p.errorStream?.close() } catch (_: Throwable) {}
            try { p.outputStream?.close() } catch (_: Throwable) {}
        }
    }

    private fun drain(reader: BufferedReader, sink: StringBuffer): Thread {
        val t = Thread {
            try {
                reader.use { r -> r.lineSequence().forEach { sink.appendLine(it) } }
            } catch (_: Throwable) { /* best-effort */ }
        }
        t.isDaemon = true
        t.start()
        return t
    }

    fun quote(s: String): String =
        "'" + s.replace("'", "'\\''") + "'"

    private val SU_CANDIDATES = listOf("", "/system/bin/su", "/system/xbin/su", "/sbin/su")
}
