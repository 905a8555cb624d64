package de.seltetia.team

import com.google.gson.Gson
import java.io.File
import java.net.Socket
import kotlinx.coroutines.runBlocking

/** Runs the stand-in team server (stubs/TeamServer.java) in its own JVM on port 443; its log is target/stub-server.log. */
object Stub {
    private val logFile = File("target/stub-server.log")

    private fun up() = runCatching { Socket(TeamApi.HOST, 443).close() }.isSuccess

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "stub server: $what" }; Thread.sleep(100) }
    }

    /** Starts the server unless it runs, and empties its log. */
    fun start() {
        if (!up()) {
            val gson = Gson::class.java.getResource("Gson.class")!!.path.substringAfter("file:").substringBefore("!")
            val p = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "-cp", gson, "stubs/TeamServer.java",
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"),
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(logFile)).start()
            Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
            until("not up") { check(p.isAlive) { logFile.readText() }; up() }
        }
        logFile.writeText("")
    }

    /** Stops the server, whichever Robolectric sandbox's copy of this object started it. */
    fun stop() {
        ProcessHandle.current().children().filter { "stubs/TeamServer.java" in it.info().arguments().orElse(arrayOf()) }
            .forEach { it.destroy(); it.onExit().join() }
        until("still up") { !up() }
    }

    /** A new session of the one-business user. */
    fun session() = (runBlocking { TeamApi.login("anna", "kaffee123") } as LoginOutcome.Ok).session

    /** The actions the server has logged since [start], each as "action {request}". */
    fun log(): List<String> = logFile.readLines()
}
