/*
 * The prompt time zone TimezoneResolver settled on, the label of the source it came from, and why
 * it fell back to the JVM default, if it did.
 */
package unnamed

import java.time.ZoneId

final case class ResolvedZone(zone: ZoneId, source: String, fallbackReason: Option[String])

object ResolvedZoneFactory:
  def create(zone: ZoneId, source: String, fallbackReason: Option[String]): ResolvedZone =
    ResolvedZone(zone, source, fallbackReason)
