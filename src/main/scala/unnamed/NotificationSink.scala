/*
 * Where events for a client go. This program holds no push channel to its clients, so the sink
 * logs each event with the user it was meant for; clients read results back through the routes.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

class NotificationSink extends LazyLogging:
  def deliver(command: ActivityCommand, connectionId: String): Unit =
    logger.info("Event {} for {}: {}", command.notificationType, connectionId.take(8), command)

  def publish(event: SseEvent, publicKey: String): Unit =
    logger.info("Event {} for {}: {}", event.eventType, publicKey.take(8), event.data.noSpaces)
