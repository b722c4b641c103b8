/*
 * Folds a list of persistence events into one record of per-kind counts and the ids they carry,
 * keeping event order.
 */
package unnamed

final case class SkillPersistSummary(
  created: Int,
  merged: Int,
  replaced: Int,
  skippedUserStored: Int,
  droppedDeleted: Int,
  failed: Int,
  ids: List[String],
  skippedInactive: Int
)

object SkillPersistSummary:
  /**
   * Seed of the fold, so an empty event list summarizes to exactly this value.
   */
  val empty: SkillPersistSummary =
    SkillPersistSummary(0, 0, 0, 0, 0, 0, List.empty, 0)

  // Counts the events by kind and appends the ids of every event.
  def summarize(events: List[SkillPersistEvent]): SkillPersistSummary =
    events.foldLeft(empty): (m, r) =>
      val next = r match
        case _: SkillPersistEvent.Created   => m.copy(created = m.created + 1)
        case _: SkillPersistEvent.Merged    => m.copy(merged = m.merged + 1)
        case _: SkillPersistEvent.Replaced  => m.copy(replaced = m.replaced + 1)
        case _: SkillPersistEvent.SkippedUserStored => m.copy(skippedUserStored = m.skippedUserStored + 1)
        case _: SkillPersistEvent.SkippedInactive => m.copy(skippedInactive = m.skippedInactive + 1)
        case _: SkillPersistEvent.DroppedDeleted => m.copy(droppedDeleted = m.droppedDeleted + 1)
        // Failed is matched as a single value, not by type.
        case SkillPersistEvent.Failed       => m.copy(failed = m.failed + 1)
      // This runs for every kind, Failed included; List append copies the accumulated ids on each
      // step.
      next.copy(ids = next.ids ++ r.ids.toList)
