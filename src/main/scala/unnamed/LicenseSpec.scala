/*
 * Builds a LicenseSpec from an alias and a name, with its first flag set.
 */
package unnamed

final case class LicenseSpec(enabled: Boolean, alias: Option[String], name: Option[String])

object LicenseSpec {
  def createWithName(alias: Option[String], s: String): LicenseSpec =
    LicenseSpec(true, alias, Some(s))
}
