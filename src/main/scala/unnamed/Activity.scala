/*
 * Immutable record of one conversation activity, from input and reasoning loops through response,
 * status, timing, usage, truncation, error and continuation rounds.
 */
package unnamed

import java.time.Instant

case class Activity(
  id: String,
  conversationId: String,
  input: ActivityInput,
  enrichment: Option[Enrichment],
  conversationContext: Option[String],
  reasoningLoops: List[ReasoningLoop],
  response: Option[String],
  status: ActivityStatus,
  createdAt: Instant,
  completedAt: Option[Instant],
  usageStats: Option[UsageStats],
  truncated: Boolean,
  finishReason: Option[String],
  error: Option[ActivityError],
  stopReason: Option[String],
  continuationRounds: Int
)
