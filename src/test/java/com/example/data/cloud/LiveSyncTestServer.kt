package com.example.data.cloud

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/** The live-sync server stand-in (stubs/live-sync-server) on a free port for a test class; what it prints is kept. */
class LiveSyncTestServer {
    private val process = ProcessBuilder("python3", File("stubs/live-sync-server/live_sync_server.py").absolutePath, "--port", "0")
        .redirectErrorStream(true)
        .start()
    private val output = StringBuffer()
    val url: String

    init {
        val out = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
        url = Regex("(http://\\S+/api/live-sync)").find(out.readLine() ?: "")!!.groupValues[1]
        Thread { out.forEachLine { output.append(it).append('\n') } }.apply { isDaemon = true }.start()
    }

    /** The last sign-up code the server printed in an e-mail to [email], or null while there is none. */
    fun lastCodeSentTo(email: String): String? =
        Regex("To: ${Regex.escape(email)}\\s+Subject: [^\\n]*\\s+Your sign-up verification code is (\\d{6})")
            .findAll(output.toString()).lastOrNull()?.groupValues?.get(1)

    override fun toString() = output.toString()

    fun stop() = process.destroy()
}
