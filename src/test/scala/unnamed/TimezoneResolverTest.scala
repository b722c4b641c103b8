/*
 * This test checks the order the resolver uses: TZ first, then the localtime symlink's target,
 * then the JVM default. It swaps the resolver's probe fields by reflection.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Path}
import java.time.ZoneId

class TimezoneResolverTest:

  // The resolver reads its inputs through two probes; the test points them at inputs it made.
  private def resolve(tz: Option[String], localtime: Option[Path]): ZoneId =
    // getClass on an object gives its module class, whose private fields hold the object's vals.
    // set therefore writes them on the TimezoneResolver instance.
    val cls = TimezoneResolver.getClass
    def set(name: String, value: AnyRef): Unit =
      val field = cls.getDeclaredField(name)
      field.setAccessible(true)
      field.set(TimezoneResolver, value)
    set("tzProbe", () => tz)
    set("localtimePathProbe", () => localtime)
    // Clearing memoized makes each promptZone call resolve again, instead of returning the first
    // result.
    set("memoized", None)
    TimezoneResolver.promptZone()

  @Test def takesTzThenLocaltimeLinkThenJvmDefault(): Unit =
    val dir = Files.createTempDirectory("tz")
    val link = Files.createSymbolicLink(dir.resolve("localtime"), Path.of("/usr/share/zoneinfo/Asia/Tokyo"))
    assertEquals(ZoneId.of("Europe/Paris"), resolve(Some("Europe/Paris"), Some(link)))
    // ":/etc/localtime" and "Not/AZone" are not zone ids, so both fall through to the link target
    // Asia/Tokyo.
    assertEquals(ZoneId.of("Asia/Tokyo"), resolve(Some(":/etc/localtime"), Some(link)))
    assertEquals(ZoneId.of("Asia/Tokyo"), resolve(Some("Not/AZone"), Some(link)))
    val plainFile = Files.writeString(dir.resolve("plain"), "x")
    // A plain file is not a link, so with no TZ the JVM default is used.
    assertEquals(ZoneId.systemDefault(), resolve(None, Some(plainFile)))
