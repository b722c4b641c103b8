/*
 * The reasoning loop of one activity, and the helpers its side channels use to gather loops and
 * usage.
 */
package unnamed

object ActivityRunner:

  def truncatedResponseMessage(finishReason: Option[String], continuationRounds: Int): String =
    s"The model's reply was cut off (${finishReason.getOrElse("no finish reason")}) after $continuationRounds continuation round(s)"

  /** The loops with this one added, replacing an earlier record of the same loop. */
  def appendAction(loop: ReasoningLoop, loops: List[ReasoningLoop]): List[ReasoningLoop] =
    loops.filterNot(_.loopNumber == loop.loopNumber) :+ loop

  def mergeUsage(usage: UsageStats, total: UsageStats): UsageStats = total.merge(usage)
