/*
 * Pairs a predicate string with a value string, and derives its circe JSON encoder and decoder
 * under the default configuration, which leaves field names unchanged.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

case class StatementSummary(predicate: String, value: String)

object StatementSummary:
  given Encoder[StatementSummary] =
    ConfiguredEncoder.derived[StatementSummary](using Configuration.default)

  given Decoder[StatementSummary] =
    ConfiguredDecoder.derived[StatementSummary](using Configuration.default)
