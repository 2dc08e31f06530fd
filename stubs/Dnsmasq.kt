/*
 * Stand-in for the provider's DNS resolver: Debian's dnsmasq (package dnsmasq-base), started on
 * 127.0.0.53:53 with the data folder's hosts file. Listed names answer their addresses, blocked
 * ones the provider's stop page; other names under the hosts file's top-level domains are
 * NXDOMAIN (--local), and nothing is forwarded.
 */
package ch.velnero.checker.stubs

import java.io.File

object Dnsmasq {
    const val ADDRESS = "127.0.0.53"
    private const val STARTED = "checker.stubs.dnsmasq"

    /** Once per JVM, like [StubBackend.start]; stopped when the JVM ends. */
    fun start(data: File) {
        if (System.getProperty(STARTED) != null) return
        val hosts = File(data, "hosts").absoluteFile
        val topLevelDomains = hosts.readLines()
            .mapNotNull { it.trim().split(Regex("\\s+")).getOrNull(1)?.substringAfterLast('.') }
            .distinct()
        val log = File(data, "dnsmasq.log")
        val process = ProcessBuilder(
            listOf(
                "dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts", "--addn-hosts=$hosts",
                "--listen-address=$ADDRESS", "--bind-interfaces", "--port=53", "--user=root",
                "--pid-file=", "--log-facility=-",
            ) + topLevelDomains.map { "--local=/$it/" }
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!log.readText().contains("read $hosts")) {
            check(process.isAlive && System.nanoTime() < deadline) { "dnsmasq startete nicht: ${log.readText()}" }
            Thread.sleep(20)
        }
        System.setProperty(STARTED, ADDRESS)
    }
}
