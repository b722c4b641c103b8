/*
 * A version record that carries a ResolvedItemView in place of a raw item, with circe JSON codecs
 * derived in its companion.
 */
package unnamed

import java.time.Instant

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

final case class KnowledgeVersionSummary(
    version: Int,
    recordedAt: Instant,
    activityId: Option[String],
    content: KnowledgeItemDetail
)

object KnowledgeVersionSummary:
  import KnowledgeItemDetailCodec.given

  /**
   * Configuration.default keeps the field names unchanged as JSON keys, and a None activityId
   * encodes as null.
   */
  given Encoder[KnowledgeVersionSummary] =
    ConfiguredEncoder.derived[KnowledgeVersionSummary](using Configuration.default)

  given Decoder[KnowledgeVersionSummary] =
    ConfiguredDecoder.derived[KnowledgeVersionSummary](using Configuration.default)
