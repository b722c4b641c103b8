/*
 * Holds one recorded version of a KnowledgeItem, with its recording time and optional activity id.
 */
package unnamed

import java.time.Instant

import unnamed.{VersionedItem as KnowledgeItem}

final case class KnowledgeVersionEntry(
    version: Int,
    recordedAt: Instant,
    activityId: Option[String],
    item: KnowledgeItem
)
