/*
 * LLM and instrument usage of an activity or a conversation: token counts, call counts, action
 * counts and their split by purpose. merge adds two records up; the codecs sit in the companion.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Only promptEvalCount, evalCount and model have no default. The lost* fields hold the counts
 * attributed as lost, and the reasoning*, instrument* and knowledge* fields split tokens and calls
 * by purpose.
 */
final case class UsageStats(
    promptEvalCount: Int,
    evalCount: Int,
    model: Option[String],
    actionCount: Int = 0,
    totalActionDurationMs: Long = 0L,
    instrumentUsage: Map[String, Int] = Map.empty,
    llmCallCount: Int = 0,
    knowledgeChanges: Map[String, Int] = Map.empty,
    lostPromptEvalCount: Int = 0,
    lostEvalCount: Int = 0,
    lostLlmCallCount: Int = 0,
    modelUsage: Map[String, Int] = Map.empty,
    reasoningPromptEvalCount: Int = 0,
    reasoningEvalCount: Int = 0,
    reasoningLlmCallCount: Int = 0,
    instrumentPromptEvalCount: Int = 0,
    instrumentEvalCount: Int = 0,
    instrumentLlmCallCount: Int = 0,
    knowledgePromptEvalCount: Int = 0,
    knowledgeEvalCount: Int = 0,
    knowledgeLlmCallCount: Int = 0,
    serviceCreditsUsed: Double = 0.0
):
  /**
   * Keys from both maps are kept, and a missing key counts as 0: Map("a"->1) with
   * Map("a"->2,"b"->1) gives Map("a"->3,"b"->1).
   */
  private def sum(a: Map[String, Int], b: Map[String, Int]): Map[String, Int] =
    (a.keySet ++ b.keySet).map(k => k -> (a.getOrElse(k, 0) + b.getOrElse(k, 0))).toMap

  /**
   * Every count, duration and credit total is added. model takes the other record's value when it
   * has one, so the later record wins: None merged with Some("m") gives Some("m").
   */
  def merge(other: UsageStats): UsageStats = UsageStats(
    promptEvalCount + other.promptEvalCount, evalCount + other.evalCount, other.model.orElse(model),
    actionCount + other.actionCount, totalActionDurationMs + other.totalActionDurationMs,
    sum(instrumentUsage, other.instrumentUsage), llmCallCount + other.llmCallCount,
    sum(knowledgeChanges, other.knowledgeChanges), lostPromptEvalCount + other.lostPromptEvalCount,
    lostEvalCount + other.lostEvalCount, lostLlmCallCount + other.lostLlmCallCount, sum(modelUsage, other.modelUsage),
    reasoningPromptEvalCount + other.reasoningPromptEvalCount, reasoningEvalCount + other.reasoningEvalCount,
    reasoningLlmCallCount + other.reasoningLlmCallCount, instrumentPromptEvalCount + other.instrumentPromptEvalCount,
    instrumentEvalCount + other.instrumentEvalCount, instrumentLlmCallCount + other.instrumentLlmCallCount,
    knowledgePromptEvalCount + other.knowledgePromptEvalCount, knowledgeEvalCount + other.knowledgeEvalCount,
    knowledgeLlmCallCount + other.knowledgeLlmCallCount, serviceCreditsUsed + other.serviceCreditsUsed
  )

  /** The record as it stands; it is immutable, so this is the record itself. */
  def snapshot: UsageStats = this

  /**
   * Only token, call, action and lost counts are summed, plus whether knowledgeChanges has any
   * key. A record with nothing but instrumentUsage, modelUsage, per-purpose counts, duration or
   * credits reports no usage.
   */
  def hasUsage: Boolean =
    promptEvalCount + evalCount + llmCallCount + actionCount + lostPromptEvalCount + lostEvalCount + lostLlmCallCount > 0 ||
      knowledgeChanges.nonEmpty

object UsageStats:
  /**
   * withDefaults lets a JSON object that lacks a field decode with that field's case-class
   * default. promptEvalCount and evalCount have no default, so they must be present.
   */
  private given Configuration = Configuration.default.withDefaults
  given Encoder[UsageStats] = ConfiguredEncoder.derived
  given Decoder[UsageStats] = ConfiguredDecoder.derived
  def empty: UsageStats = UsageStats(0, 0, None)
