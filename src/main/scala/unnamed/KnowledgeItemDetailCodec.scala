/*
 * Maps three record kinds (skills, antipatterns and entities) onto the one flat
 * KnowledgeItemDetail shape and provides the circe Encoder that serialises it. Each builder stamps
 * a fixed knowledgeType string, fills the fields its source has and sets the others to None. Empty
 * source collections become None rather than Some of an empty list. Status goes through toString,
 * and the source type is lowercased before KnowledgeSource.fromString resolves it.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import SkillExampleCodecs.given

object KnowledgeItemDetailCodec:
  /**
   * Configuration.default does not rename members, so JSON keys match the case class field names.
   */
  given Encoder[KnowledgeItemDetail] =
    ConfiguredEncoder.derived[KnowledgeItemDetail](using Configuration.default)

  given Decoder[KnowledgeItemDetail] =
    ConfiguredDecoder.derived[KnowledgeItemDetail](using Configuration.default)

  /**
   * Guidance and effectivenessScore are always Some here. A skill with an empty keywords list
   * yields keywords = None, not Some(List()). All antipattern-only fields stay None.
   */
  def fromSkill(skill: Skill): KnowledgeItemDetail =
    KnowledgeItemDetail(
      id = skill.id,
      knowledgeType = "skill",
      name = skill.name,
      description = skill.description,
      category = skill.category,
      status = skill.status.toString,
      guidance = Some(skill.guidance),
      indicators = None,
      modelTags = skill.modelTags.map(tag => ModelTagSummary(tag.modelId, tag.successRate)),
      source = KnowledgeSource.fromString(skill.source.sourceType.toString.toLowerCase),
      createdAt = skill.createdAt,
      updatedAt = skill.updatedAt,
      version = skill.version,
      entityDocuments = None,
      statements = None,
      aliases = None,
      triggerConditions = Option.when(skill.triggerConditions.nonEmpty)(skill.triggerConditions),
      keywords = Option.when(skill.keywords.nonEmpty)(skill.keywords),
      requiredInstruments = Option.when(skill.requiredInstruments.nonEmpty)(skill.requiredInstruments),
      examples = Option.when(skill.examples.nonEmpty)(skill.examples),
      effectivenessScore = Some(skill.effectivenessScore),
      severity = None,
      consequence = None,
      detectionRate = None,
      falsePositiveRate = None
    )

  /**
   * The mitigation text goes into the shared guidance slot. Indicators are always wrapped in Some,
   * even when empty, unlike keywords and consequence, which become None when empty.
   */
  def fromAntipattern(antipattern: Antipattern): KnowledgeItemDetail =
    KnowledgeItemDetail(
      id = antipattern.id,
      knowledgeType = "antipattern",
      name = antipattern.name,
      description = antipattern.description,
      category = antipattern.category,
      status = antipattern.status.toString,
      guidance = Some(antipattern.mitigation),
      indicators = Some(antipattern.indicators),
      modelTags = antipattern.modelTags.map(tag => ModelTagSummary(tag.modelId, tag.successRate)),
      source = KnowledgeSource.fromString(antipattern.source.sourceType.toString.toLowerCase),
      createdAt = antipattern.createdAt,
      updatedAt = antipattern.updatedAt,
      version = antipattern.version,
      entityDocuments = None,
      statements = None,
      aliases = None,
      triggerConditions = None,
      keywords = Option.when(antipattern.keywords.nonEmpty)(antipattern.keywords),
      requiredInstruments = None,
      examples = None,
      effectivenessScore = None,
      severity = Some(antipattern.severity.toString),
      consequence = Option.when(antipattern.consequence.nonEmpty)(antipattern.consequence),
      detectionRate = Some(antipattern.detectionRate),
      falsePositiveRate = Some(antipattern.falsePositiveRate)
    )

  /**
   * Relations come from the caller and become entityDocuments. The entity itself carries no model
   * tags, so modelTags is always an empty list.
   */
  def fromEntity(entity: Entity, relations: List[EntityDocMatch]): KnowledgeItemDetail =
    // Only the first statement with predicate "description" counts. For ("description","x")
    // followed by ("description","y"), the result is "x". With no such statement, the description
    // field becomes an empty string.
    val description = entity.statements.find(_.predicate == "description").map(_.value)
    // Every statement is summarised, including the one used for the description, so that text
    // appears in both fields.
    val statementSummaries = entity.statements.map(s => StatementSummary(s.predicate, s.value))
    KnowledgeItemDetail(
      id = entity.id,
      knowledgeType = "entity",
      name = entity.name,
      description = description.getOrElse(""),
      category = EntityType.typeName(entity.entityType),
      status = entity.status.toString,
      guidance = None,
      indicators = None,
      modelTags = List.empty,
      source = KnowledgeSource.fromString(entity.source.sourceType.toString.toLowerCase),
      createdAt = entity.createdAt,
      updatedAt = entity.updatedAt,
      version = entity.version,
      entityDocuments = Option.when(relations.nonEmpty)(relations),
      statements = Option.when(statementSummaries.nonEmpty)(statementSummaries),
      aliases = Option.when(entity.aliases.nonEmpty)(entity.aliases),
      triggerConditions = None,
      keywords = None,
      requiredInstruments = None,
      examples = None,
      effectivenessScore = None,
      severity = None,
      consequence = None,
      detectionRate = None,
      falsePositiveRate = None
    )
