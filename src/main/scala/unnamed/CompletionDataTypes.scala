/*
 * Holds an immutable record of one completion's response, reasoning loops and final context.
 */
package unnamed

object CompletionDataTypes:
  /**
   * Only usageStats and finishReason may be absent; every other field must be given.
   */
  final case class CompletionData(
    activity: Activity,
    conversation: Conversation,
    response: String,
    reasoningLoops: List[ReasoningLoop],
    usageStats: Option[UsageStats],
    finalContext: ConversationContext,
    truncated: Boolean,
    finishReason: Option[String],
    continuationRounds: Int,
    autoLearningEnabled: Boolean
  )
