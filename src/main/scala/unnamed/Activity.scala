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
  error: Option[ErrorInfo],
  stopReason: Option[String],
  continuationRounds: Int
)

/**
 * Supplies a circe JSON encoder for Activity, derived from its fields.
 */
object Activity:
  import ErrorInfoCodec.given
  private given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default
  given io.circe.Encoder[Activity] =
    io.circe.derivation.ConfiguredEncoder.derived[Activity]
