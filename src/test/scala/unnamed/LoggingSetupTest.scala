/*
 * Checks the installed logging filter. It drops a "Websocket handler failed" error whose argument
 * is the session-resumability abort, and lets both other arguments and unrelated errors through.
 */
package unnamed

import ch.qos.logback.classic.{Logger, LoggerContext}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters.*

class LoggingSetupTest:

  @Test def benignWebsocketAbortIsDroppedAndOtherErrorsPass(): Unit =
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    val logger = context.getLogger("logging-setup-test")
    val appender = new ListAppender[ILoggingEvent]()
    appender.setContext(context)
    appender.start()
    logger.addAppender(appender)
    logger.error("Websocket handler failed with {}", new RuntimeException("aborted to preserve session resumability"))
    logger.error("Websocket handler failed with {}", "a broken pipe")
    logger.error("an unrelated failure")
    // The first event is dropped. The second keeps its argument "a broken pipe", and the third has
    // no arguments, so it maps to null.
    assertEquals(List("a broken pipe", null), appender.list.asScala.toList.map(e => Option(e.getArgumentArray).flatMap(_.headOption).map(String.valueOf).orNull))
