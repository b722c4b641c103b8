/*
 * Supplies circe JSON encoding and decoding for Antipattern, derived through circe's configured
 * derivation.
 */
package unnamed

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

object Antipattern {
  given Encoder[Antipattern] = 
    ConfiguredEncoder.derived[Antipattern]

  given Decoder[Antipattern] = 
    ConfiguredDecoder.derived[Antipattern]
}
