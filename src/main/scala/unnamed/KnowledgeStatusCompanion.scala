/*
 * Supplies circe JSON codecs for KnowledgeStatus by delegating to CodecFactory, giving the decoder
 * every enum value and a label.
 */
package unnamed

import io.circe.{Decoder, Encoder}

object KnowledgeStatusCompanion:
  given Encoder[KnowledgeStatus] = CodecFactory.enumEncoder
  given Decoder[KnowledgeStatus] =
    CodecFactory.enumDecoder(KnowledgeStatus.values, "knowledge status")
