/*
 * Defines the data a reasoning loop carries through its rounds: errors for running too long or
 * staying truncated, the final result, and an immutable per-run state that each step replaces with
 * a copy. After a length-truncated round, a LoopDirective paired with text says how that round's
 * visible output joins what was already streamed. Two AtomicReference holders let other code
 * gather completed loops and usage totals outside the returned state.
 */
package unnamed

import io.circe.syntax._

import java.util.concurrent.atomic.AtomicReference

object ReasoningTypes {

  // ---- typed errors -----------

  // Thrown when the reasoning loop runs too long without the model deciding
  // an action.
  // The parameter is the loop count that was exceeded.
  final class LoopLimitException(loops: Int)
      extends RuntimeException(s"Exceeded the maximum number of reasoning loops ($loops) without a decision from the model")

  // Thrown when the model's visible output remained truncated after all
  // continuation rounds. Carries the partial text and the finish reason.
  final class IncompleteResponseException(
      val text: String,
      val finishReason: Option[String],
      continuationRounds: Int
  ) extends RuntimeException(ActivityRunner.truncatedResponseMessage(finishReason, continuationRounds))
  
  /**
   * The same finishReason and continuationRounds that feed the IncompleteResponseException message
   * are kept here, so a caller can report truncation without an exception being thrown.
   */
  final case class ReasoningResult(
      response: String,
      reasoningLoops: List[ReasoningLoop],
      usageStats: Option[UsageStats],
      finalContext: ConversationContext,
      // Visible output was still truncated after all continuation rounds.
      // When true, `response` is partial.
      truncated: Boolean,
      finishReason: Option[String],
      continuationRounds: Int
  )

  /**
   * Each step returns a new copy, so the defaults describe a run before its first loop: no
   * actions, zero counters and empty usage.
   */
  final case class LoopState(
                       context: ConversationContext,
                       allExecutedActions: List[ExecutedAction] = List.empty,
                       completedLoops: List[ReasoningLoop] = List.empty,
                       loopCount: Int = 0,
                       activityActionOffset: Int = 0,
                       usageStats: UsageStats = UsageStats.empty,
                       continuationRounds: Int = 0,
                       // Visible text accepted from truncated continuation
                       // rounds, prepended to a later complete round.
                       continuationPrefix: Option[String] = None,
                       // Number of re-emissions after a truncated round whose
                       // visible output had no safe overlap with the stream
                       // already delivered downstream.
                       truncationReattempts: Int = 0
                     ) {
    /**
     * Builds a new state holding the old totals merged with this round's usage and leaves the
     * receiver unchanged, so a caller that drops the returned value loses that usage.
     */
    def addUsageStats(usage: UsageStats): LoopState = {
      this.copy(usageStats = usageStats.merge(usage))
    }
  }

  // What to do after a length-truncated round, decided from the visible-text
  // overlap against what was already streamed downstream.
  sealed trait LoopDirective
  object LoopDirective {
    case object ReEmit extends LoopDirective // stream unchanged: safe to stream this round's visible part
    case object Restart extends LoopDirective // nothing usable or already streamed: replace the stream
    case object Tail extends LoopDirective // stream held: emit only the unseen tail
  }
  /**
   * Comparing a truncated round with the stream yields this pair, where kind decides how text is
   * applied downstream.
   */
  final case class ContinuationMerge(
                                      kind: LoopDirective,
                                      text: String
                                    )

  /**
   * Thread-safe holder for completed loops, used as a side-channel to collect
   * loop data.
   */
  final class CompletedLoopsRef {
    /**
     * Being private, this list changes only through addLoop. updateAndGet may run its function
     * more than once if another thread writes first.
     */
    private val ref = new AtomicReference[List[ReasoningLoop]](List.empty)

    def addLoop(loop: ReasoningLoop): Unit = {
      ref.updateAndGet(current => ActivityRunner.appendAction(loop, current))
    }

    def getLoops: List[ReasoningLoop] = ref.get()
  }

  /**
   * Thread-safe holder for accumulated usage stats, used as a side-channel to collect
   * usage data.
   */
  final class UsageStatsRef {
    /**
     * Public, with no getter defined, so totals are read through ref.get().
     */
    val ref = new AtomicReference[UsageStats](UsageStats.empty)

    def addUsage(usage: UsageStats): Unit = {
      // The trailing unit value discards the updated stats that updateAndGet returns.
      ref.updateAndGet(current => ActivityRunner.mergeUsage(usage, current))
      ()
    }
  }

  // A clean reasoning-loop boundary recorded for restart-from-beginning
  // skipping: `s` = RLE-compressed action count, `q` = exact-prefix
  // signature, `run` = run length of the repeated action.
  final case class RestartPoint(s: Int, q: Int, run: Int)
}
