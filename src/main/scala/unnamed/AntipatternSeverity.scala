/*
 * Defines four antipattern severity levels and their JSON codecs from shared enum helpers.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum AntipatternSeverity {
  case Critical, High, Medium, Low
}

object AntipatternSeverity {
  import CodecFactory.{enumEncoder, enumDecoder}
  given Encoder[AntipatternSeverity] = enumEncoder
  /**
   * Passing values means newly added cases reach the decoder without edits here.
   */
  given Decoder[AntipatternSeverity] = enumDecoder(AntipatternSeverity.values, "antipattern severity")
}
