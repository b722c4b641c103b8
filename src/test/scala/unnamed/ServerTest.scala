/*
 * This test checks that a port set in hefty.conf inside the data directory wins over the port
 * chosen by TestServer.config, and that an unknown path answers 404.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files

class ServerTest:

  @Test def portInUserConfigIsHonoured(): Unit =
    val dir = TestServer.dataDir()
    val port = TestServer.freePort()
    Files.writeString(dir.resolve("hefty.conf"), s"hefty.server.port = $port\n")
    val running = TestServer.start(TestServer.config(dir))
    try
      assertEquals(port, running.binding.localAddress.getPort)
      assertEquals(404, TestServer.get(running, "/nothing-here").statusCode())
    finally running.stop()
