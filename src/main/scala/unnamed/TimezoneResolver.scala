/*
 * Works out which time zone prompt datetimes use, trying the TZ environment variable, then the
 * target of the localtime symlink, then the JVM default, and stopping at the first that gives a
 * valid ZoneId. The answer is computed once, under the object's lock, and cached in memoized. The
 * two probe functions supply the raw inputs, so the parsing and logging logic never reads the
 * environment or the filesystem path directly. The chosen zone, its source label and any fallback
 * reason go into a ResolvedZone, which drives the final WARN, DEBUG and INFO logging.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Files
import java.nio.file.LinkOption
import java.time.ZoneId
import java.time.ZoneOffset
import java.nio.file.Path
import scala.util.{Failure, Success, Try}

object TimezoneResolver extends LazyLogging {

  /**
   * These labels are passed as the source to ResolvedZoneFactory.create and appear in the INFO
   * line that reports the adopted zone.
   */
  private val TzSourceLabel = "TZ"
  private val LocaltimeSourceLabel = "/etc/localtime"
  private val JvmDefaultSourceLabel = "JVM default"

  /**
   * The zone id is everything after the first occurrence of this segment; for example,
   * "/usr/share/zoneinfo/Europe/Paris" yields "Europe/Paris".
   */
  private val ZoneinfoSegment = "/zoneinfo/"

  private val ProductionLocaltime: Path = Path.of("/etc/localtime")

  /** Prefixes of offset-style zone ids ("GMT+05:30", "UTC-08:00", "UT+..."). When the chain falls back
   *  to the JVM default and that default is a fixed-offset zone (a bare ZoneOffset, the "GMT" id, or
   *  an id with one of these prefixes), the fallback is logged at WARN rather than DEBUG. */
  private val OffsetIdPrefixes: List[String] = List("GMT+", "GMT-", "UTC+", "UTC-", "UT+", "UT-")

  /**
   * Only read and written inside the synchronized promptZone. Once it is Some, the probes are
   * never called again.
   */
  private var memoized: Option[ZoneId] = None

  /**
   * Returns the raw value, untrimmed; blank and ':'-prefixed values are filtered out later in
   * promptZone.
   */
  private var tzProbe: () => Option[String] = () => sys.env.get("TZ")

  /** The `/etc/localtime`-style probe. Production pins the canonical absolute path. */
  private var localtimePathProbe: () => Option[Path] = () => Some(ProductionLocaltime)

  /** Resolve (memoized) the prompt timezone, short-circuiting on the first source that yields a
   *  parseable `ZoneId.of`:
   *    1. the `TZ` environment variable (after trim + empty check, and skipping a value with a
   *       leading ':'),
   *    2. the `/etc/localtime` symlink's `/zoneinfo/` target (read via `Files.readSymbolicLink`,
   *       never followed), with a relative target resolved lexically into an absolute one,
   *    3. the JVM default zone; if `ZoneId.systemDefault()` throws, `ZoneOffset.UTC` is used with a
   *       WARN.
   *  When the JVM default is adopted because a TZ value or a localtime path was present but
   *  unresolvable, the reason is logged: at WARN if the adopted zone is a fixed-offset zone, else at
   *  DEBUG. The adopted zone is logged at INFO with its source label. */
  def promptZone(): ZoneId = synchronized {
    memoized match {
      case Some(id) => id
      case None =>
        val tzRaw = tzProbe()
        // A value of "   " or ":/etc/localtime" becomes None here, so resolution moves on to the
        // localtime probe.
        val tzOption = tzRaw.filter(_.trim.nonEmpty).filterNot(_.startsWith(":"))
        val fromTz: Option[ZoneId] = tzOption match {
          case Some(s) =>
            // ZoneId.of throws on an unknown or malformed id; Try turns that into None instead of
            // failing the resolution.
            val parsed = Try(ZoneId.of(s)).toOption
            if (parsed.isEmpty) logger.debug("TZ value '{}' is not a parseable zone id", s)
            parsed
          case None => None
        }
        val resolved: ResolvedZone = fromTz match {
          case Some(id) => ResolvedZoneFactory.create(id, TzSourceLabel, None)
          case None =>
            val localtimePath = localtimePathProbe()
            val fromLocaltime: Option[ZoneId] = localtimePath.flatMap { path =>
              // NOFOLLOW_LINKS makes a dangling symlink count as present, so it can still be read
              // below.
              if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) None
              else {
                // readSymbolicLink throws when the path is a regular file rather than a link; the
                // Try then yields None, and that path falls through to the JVM default.
                val id = Try(Files.readSymbolicLink(path)).toOption.flatMap { linkTarget =>
                  val absoluteOption =
                    if (linkTarget.isAbsolute) Some(linkTarget)
                    else
                      // A relative symlink target would defeat the ZoneinfoSegment guard below. Resolve
                      // it lexically against the symlink's parent instead of following the link;
                      // normalize collapses any ".." hops.
                      Option(path.getParent).flatMap { parent =>
                        // For example, "/etc/localtime" pointing at
                        // "../usr/share/zoneinfo/Asia/Tokyo" normalizes to
                        // "/usr/share/zoneinfo/Asia/Tokyo".
                        val normalized = parent.resolve(linkTarget).normalize()
                        if (normalized.isAbsolute) {
                          logger.debug("Localtime path '{}' is a relative symlink to '{}'; resolved lexically to '{}'", path, linkTarget, normalized)
                          Some(normalized)
                        }
                        else None
                      }
                  absoluteOption.flatMap { p =>
                    val s = p.toString
                    // A target with no "/zoneinfo/" segment, such as "/opt/tz/custom", gives no
                    // zone id.
                    val i = s.indexOf(ZoneinfoSegment)
                    if (i < 0) None
                    else Try(ZoneId.of(s.substring(i + ZoneinfoSegment.length))).toOption
                  }
                }
                if (id.isEmpty) logger.debug("Localtime path '{}' is present but yields no zone id", path)
                id
              }
            }
            fromLocaltime match {
              case Some(id) => ResolvedZoneFactory.create(id, LocaltimeSourceLabel, None)
              case None =>
                val id = Try(ZoneId.systemDefault()) match {
                  case Success(zone) => zone
                  case Failure(e) =>
                    logger.warn("JVM default zone unavailable ({}); using UTC for prompt datetimes", e.toString)
                    ZoneOffset.UTC
                }
                // True for any non-blank raw TZ value, including a ':'-prefixed one that was
                // skipped rather than parsed.
                val tzExplicitButUnparseable = tzRaw.exists(_.trim.nonEmpty)
                val localtimePresentButUnresolvable = localtimePath.exists(Files.exists(_, LinkOption.NOFOLLOW_LINKS))
                // None means nothing was tried and failed, so adopting the JVM default is logged
                // only at INFO.
                val fallbackReason =
                  if (!tzExplicitButUnparseable && !localtimePresentButUnresolvable) None
                  else if (tzExplicitButUnparseable && !localtimePresentButUnresolvable) Some("the TZ environment variable was set but not a parseable zone id")
                  else if (!tzExplicitButUnparseable && localtimePresentButUnresolvable) Some("the localtime path was present but yielded no valid zone id")
                  else Some("the TZ environment variable and the localtime path were both present but unresolvable")
                ResolvedZoneFactory.create(id, JvmDefaultSourceLabel, fallbackReason)
            }
        }
        resolved.fallbackReason.foreach { reason =>
          // ZoneOffset.UTC, which the failure branch above adopts, is itself a ZoneOffset, so it
          // always takes the WARN path. An id like "UTC+05:00" also warns, while "Europe/Berlin"
          // logs only at DEBUG.
          val fellBackToFixedOffset = resolved.zone match {
            case _: ZoneOffset => true
            case other =>
              val zoneId = other.getId
              zoneId == "GMT" || OffsetIdPrefixes.exists(zoneId.startsWith)
          }
          if (fellBackToFixedOffset) {
            logger.warn("Prompt timezone fell back to the JVM default zone because {}; the adopted zone '{}' is only a fallback and may not match the operating system timezone", reason, resolved.zone.getId)
          } else {
            logger.debug("Prompt timezone fell back to the JVM default zone '{}' because {}", resolved.zone.getId, reason)
          }
        }
        logger.info("Resolved prompt timezone '{}' from {}", resolved.zone.getId, resolved.source)
        // Caching happens after logging, so the fallback and INFO lines are written only on the
        // first resolution.
        memoized = Some(resolved.zone)
        resolved.zone
    }
  }
}
