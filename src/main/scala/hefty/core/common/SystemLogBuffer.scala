/*
 * A logback appender that keeps the most recent log events in memory, each with the activity it
 * was logged for (MDC key activityId), so an activity's log lines can be read back.
 */
package hefty.core.common

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase

import java.time.Instant
import java.util.concurrent.ConcurrentLinkedDeque
import scala.jdk.CollectionConverters.*

class SystemLogBuffer extends AppenderBase[ILoggingEvent]:
  override def append(event: ILoggingEvent): Unit =
    SystemLogBuffer.add(SystemLogBuffer.Entry(Instant.ofEpochMilli(event.getTimeStamp), event.getLevel.toString,
      event.getLoggerName, event.getFormattedMessage, Option(event.getMDCPropertyMap.get("activityId"))))

object SystemLogBuffer:
  final case class Entry(timestamp: Instant, level: String, logger: String, message: String, activityId: Option[String])

  private val Capacity = 10000
  private val entries = new ConcurrentLinkedDeque[Entry]()

  private def add(entry: Entry): Unit =
    entries.addLast(entry)
    while entries.size > Capacity do entries.pollFirst()

  /** The newest entries of the activity, oldest first, at or above the level when one is given. */
  def recentForActivity(activityId: String, limit: Int, minLevel: Option[String]): Seq[Entry] =
    val floor = minLevel.map(Level.toLevel(_).toInt).getOrElse(Int.MinValue)
    entries.asScala.filter(e => e.activityId.contains(activityId) && Level.toLevel(e.level).toInt >= floor).toSeq.takeRight(limit)
