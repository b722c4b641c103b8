/*
 * Builds minimal Skill, Antipattern and Entity values for the knowledge tests. Each is Active, at
 * version 1, with fixed timestamps and a learned source tied to "activity-1", so tests vary only
 * ids, names and the text that search should find.
 */
package unnamed

import java.time.Instant

/** Knowledge items for tests. */
object Knowledge:
  /**
   * One fixed instant serves as both createdAt and updatedAt for every item, so stored values stay
   * reproducible between runs.
   */
  private val now = Instant.parse("2026-01-01T00:00:00Z")

  def skill(id: String, name: String, guidance: String, triggers: List[String] = Nil): Skill =
    Skill(id = id, version = 1, name = name, description = s"How to $name", category = "general", modelTags = Nil,
      source = KnowledgeSource.learned("activity-1"), createdAt = now, updatedAt = now, triggerConditions = triggers,
      requiredInstruments = Nil, embedding = None, guidance = guidance, examples = Nil, effectivenessScore = 0.5f,
      status = KnowledgeStatus.Active, supersededBy = None, usageCount = 0, sourceActivityId = Some("activity-1"))

  /**
   * The description is "Doing " plus the name, and severity is High, which the paged severity
   * search in the database test relies on.
   */
  def antipattern(id: String, name: String, indicators: List[String]): Antipattern =
    Antipattern(id = id, version = 1, name = name, description = s"Doing $name", category = "general", modelTags = Nil,
      source = KnowledgeSource.learned("activity-1"), createdAt = now, updatedAt = now, indicators = indicators,
      embedding = None, severity = AntipatternSeverity.High, consequence = "trouble", mitigation = "stop it",
      detectionRate = 0.5f, falsePositiveRate = 0.1f, status = KnowledgeStatus.Active, supersededBy = None,
      usageCount = 0, sourceActivityId = Some("activity-1"))

  def entity(id: String, name: String, facts: (String, String)*): Entity =
    // Statement ids come from the entity id and the fact's position, so facts ("river" ->
    // "Thames") on "e1" give "e1-s0". With no facts the entity has no statements.
    Entity(id = id, version = 1, entityType = EntityType.Location, name = name, aliases = Nil,
      statements = facts.toList.zipWithIndex.map { case ((p, v), i) => Statement(s"$id-s$i", p, v, StatementSource.Extracted, None) },
      embedding = None, embeddingModel = None, source = KnowledgeSource.learned("activity-1"), status = KnowledgeStatus.Active,
      createdAt = now, updatedAt = now, usageCount = 0, sourceLanguage = None)
