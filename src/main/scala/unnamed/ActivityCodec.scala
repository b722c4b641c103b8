/*
 * Supplies a circe JSON encoder for Activity, derived from its fields.
 */
package unnamed

object Activity:
  given io.circe.Encoder[Activity] =
    io.circe.derivation.ConfiguredEncoder.derived[Activity]
