/*
 * Manages one server process shared by the whole test JVM. The port and URLs are fixed the first
 * time the object is used, and init publishes them as system properties, so Backend has to be
 * touched before the app reads them.
 */
package com.caldano.app.host

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Runs stubs/backend/BackendServer.java as a process on a free port for the whole test JVM, and
 * points the app's base URLs at it. stop() and start() take it down and bring it back on the
 * same port.
 */
object Backend {
    /**
     * Binding port 0 yields a free port, which is released at once; the server binds the same
     * number later.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    val updateFile: File = File.createTempFile("update-config", ".json").apply { deleteOnExit() }
    private var process: Process? = null

    init {
        System.setProperty("caldano.api.url", url)
        System.setProperty("caldano.update.url", url + "update-config")
        // The hook kills the server if the JVM exits while it is still running.
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /** No update offered unless a test writes a config. */
    fun offerUpdate(json: String?) {
        // A missing file means no update is offered.
        if (json == null) updateFile.delete() else updateFile.writeText(json)
    }

    fun start() {
        // A live process is reused, so repeated calls do nothing.
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/backend/BackendServer.java", "--port", "$port", "--update", updateFile.path)
            .redirectErrorStream(true)
            .redirectOutput(File("target/backend.log"))
            .start()
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // The server counts as ready once a TCP connection succeeds, checked every 100 ms for
            // up to 30 s.
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("backend did not start; see target/backend.log")
    }

    fun stop() {
        process?.destroy()
        // waitFor lets the process fully exit, freeing the port before a later start binds it
        // again.
        process?.waitFor()
        process = null
    }
}
