/*
 * Holds one knowledge item as an immutable record whose core fields are always present, while each
 * type-specific field is an Option that is None when absent.
 */
package unnamed

import java.time.Instant

/**
 * Case-class equality covers every field, so records differing only in version or updatedAt
 * compare unequal.
 */
case class KnowledgeItemDetail(
  id: String,
  knowledgeType: String,
  name: String,
  description: String,
  category: String,
  status: String,
  guidance: Option[String],
  indicators: Option[List[String]],
  modelTags: List[ModelTagSummary],
  source: KnowledgeSource,
  createdAt: Instant,
  updatedAt: Instant,
  version: Int,
  entityDocuments: Option[List[EntityDocMatch]],
  statements: Option[List[StatementSummary]],
  aliases: Option[List[String]],
  triggerConditions: Option[List[String]],
  keywords: Option[List[String]],
  requiredInstruments: Option[List[String]],
  examples: Option[List[SkillExample]],
  effectivenessScore: Option[Double],
  severity: Option[String],
  consequence: Option[String],
  detectionRate: Option[Double],
  falsePositiveRate: Option[Double]
)
