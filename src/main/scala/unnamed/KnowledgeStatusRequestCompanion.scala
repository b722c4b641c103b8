/*
 * Derives a circe JSON encoder and decoder for KnowledgeStatusRequest, so its status travels as a
 * plain string field.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

object KnowledgeStatusRequestCompanion:
  given io.circe.Encoder[KnowledgeStatusRequest] =
    ConfiguredEncoder.derived[KnowledgeStatusRequest](using Configuration.default)
  /**
   * Any string decodes here; nothing matches it against KnowledgeStatus values.
   */
  given io.circe.Decoder[KnowledgeStatusRequest] =
    ConfiguredDecoder.derived[KnowledgeStatusRequest](using Configuration.default)
