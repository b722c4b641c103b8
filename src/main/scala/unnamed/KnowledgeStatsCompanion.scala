/*
 * Builds KnowledgeStats from three active counts and supplies a circe JSON encoder for it.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredEncoder}

object KnowledgeStatsCompanion:
  def create(
    activeSkills: Int,
    activeAntipatterns: Int,
    activeEntities: Int
  ): KnowledgeStats =
    KnowledgeStats(
      activeSkills = activeSkills,
      activeAntipatterns = activeAntipatterns,
      activeEntities = activeEntities
    )

  /**
   * Default configuration keeps the Scala field names as the JSON keys.
   */
  given io.circe.Encoder[KnowledgeStats] = ConfiguredEncoder.derived(using Configuration.default)
