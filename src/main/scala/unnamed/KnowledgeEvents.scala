/*
 * Defines the event carrying per-kind knowledge counts for one conversation and activity.
 */
package unnamed

import java.time.Instant

// ─── Knowledge Update Events ───────────────────────────────────────────────

object KnowledgeEvents {

  case class KnowledgeUpdatedEvent(
    conversationId: String,
    activityId:    String,
    timestamp:     Instant,
    skillCount:     Int,
    antipatternCount: Int,
    entityCount:     Int,
  ):
    /**
     * For example, counts of 2, 1 and 3 give a total of 6.
     */
    def totalCount: Int = skillCount + antipatternCount + entityCount
}
