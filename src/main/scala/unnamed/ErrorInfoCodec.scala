/*
 * Builds ErrorInfo values tagged with a code from ErrorCodes and supplies given circe codecs for
 * them.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

object ErrorInfoCodec:
  def create(code: String, message: String): ErrorInfo =
    ErrorInfo(code, message)

  /**
   * The default configuration keeps field names as JSON keys on both sides, so encoded values
   * decode back unchanged.
   */
  given Encoder[ErrorInfo] = ConfiguredEncoder.derived[ErrorInfo](using Configuration.default)
  given Decoder[ErrorInfo] = ConfiguredDecoder.derived[ErrorInfo](using Configuration.default)

  def ofTimeout(message: String): ErrorInfo = create(ErrorCodes.timeout, message)
  def ofProviderFailure(message: String): ErrorInfo = create(ErrorCodes.providerFailure, message)
end ErrorInfoCodec
