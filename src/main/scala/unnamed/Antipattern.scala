/*
 * An antipattern: a way of working that went wrong, how to spot it and what to do instead. Its
 * circe JSON encoding and decoding are derived through circe's configured derivation.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

import java.time.Instant

final case class Antipattern(
    id: String,
    version: Int,
    name: String,
    description: String,
    category: String,
    modelTags: List[ModelTag],
    source: KnowledgeSource,
    createdAt: Instant,
    updatedAt: Instant,
    indicators: List[String],
    keywords: List[String] = Nil,
    embedding: Option[Vector[Float]],
    embeddingModel: Option[String] = None,
    severity: AntipatternSeverity,
    consequence: String,
    mitigation: String,
    detectionRate: Float,
    falsePositiveRate: Float,
    status: KnowledgeStatus,
    supersededBy: Option[String],
    scope: KnowledgeScope = KnowledgeScope.Global,
    usageCount: Int,
    lastUsed: Option[Instant] = None,
    sourceActivityId: Option[String],
    sourceLanguage: Option[String] = None
)

object Antipattern {
  import KnowledgeStatusCompanion.given
  private given Configuration = Configuration.default.withDefaults

  given Encoder[Antipattern] = 
    ConfiguredEncoder.derived[Antipattern]

  given Decoder[Antipattern] = 
    ConfiguredDecoder.derived[Antipattern]
}
