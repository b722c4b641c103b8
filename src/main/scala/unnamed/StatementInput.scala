/*
 * A predicate and value pair of strings, decoded from JSON with circe's default configured
 * derivation.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

final case class StatementInput(predicate: String, value: String)

object StatementInput:

  given Decoder[StatementInput] = ConfiguredDecoder.derived[StatementInput](using Configuration.default)
