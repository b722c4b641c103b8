/*
 * Drops ERROR log events that report a websocket handler failure caused by an abort meant to
 * preserve session resumability, and leaves every other event NEUTRAL for later filters to decide.
 * `decide` gathers the format string, the parameter texts and the cause-chain messages, then
 * checks them for both phrases.
 */
package hefty.core.common

import ch.qos.logback.classic.turbo.TurboFilter
import ch.qos.logback.classic.{ Level, Logger }
import ch.qos.logback.core.spi.FilterReply
import org.slf4j.Marker

class BenignWebsocketAbortFilter extends TurboFilter {
  override def decide(
      marker: Marker,
      logger: Logger,
      level: Level,
      s: String,
      os: Array[AnyRef],
      e: Throwable
  ): FilterReply = {
    // A null format string returns NEUTRAL even when the throwable would match.
    if (level != Level.ERROR || s == null) return FilterReply.NEUTRAL

    // The two phrases may sit in different texts, e.g. the failure in the format string and the
    // abort in a cause's message.
    val messages = s :: (paramTexts(os) ::: throwableMessages(e))
    val isWebsocketFailure = messages.exists(_.contains("Websocket handler failed with"))
    val isBenignAbort = messages.exists(_.contains("aborted to preserve session resumability"))

    if (isWebsocketFailure && isBenignAbort) FilterReply.DENY else FilterReply.NEUTRAL
  }

  private def paramTexts(os: Array[AnyRef]): List[String] = {
    if (os == null) Nil
    else os.filter(_ != null).map(v => String.valueOf(v)).toList
  }

  // Collects messages along the cause chain, at most nine throwables deep.
  private def throwableMessages(e: Throwable): List[String] = {
    if (e == null) return Nil

    val builder = List.newBuilder[String]
    var index = 0
    var cur = e

    // With index counting from 0, the check `index <= 8` allows nine iterations.
    while (cur != null && index <= 8) {
      if (cur.getMessage != null) builder += cur.getMessage
      cur = cur.getCause
      index += 1
    }

    builder.result()
  }
}
