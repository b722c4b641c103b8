/*
 * Keeps an append-only SQL table of knowledge item versions. Writes run on a connection the caller
 * supplies during mutations, and reads borrow one from a ConnectionPool; createTables must have
 * run before either. recordCreated and recordUpdated both insert through insertVersion, and
 * recordUpdated then prunes so only the ten newest update rows keep their JSON snapshot. tryRecord
 * and readOrElse turn SQLException into debug logs and empty results. readVersions decodes the
 * stored snapshots by item type, while the activity readers return lightweight change entries
 * grouped by activity id.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import unnamed.VersionedItem.{ResolvedAntipattern as ResolvedAntipatternMirror, ResolvedEntity as ResolvedEntityMirror, ResolvedSkill as ResolvedSkillMirror}

import java.sql.{Connection, SQLException}
import java.time.Instant

/**
 * Writes and reads knowledge version history.
 * Handles both bookkeeping during mutations and reading snapshots of the knowledge.
 *
 * Bookkeeping:
 *
 * The history records creations and updates. On each update, a snapshot of the item
 * is saved. Update snapshots are only kept for the latest 10 updates of the item;
 * for older updates the snapshot is pruned.
 *
 * Reading:
 *
 * The reading functions swallow SQLException and return empty results instead.
 */
object KnowledgeVersionStore extends LazyLogging {

  /**
   * Bounds how many update rows keep a snapshot, not how many rows exist; rows are removed only by
   * deleteItemVersions.
   */
  private val MaxVersionsPerItem = 10
  /**
   * Stored in the kind column; pruning filters on UpdatedKind, so created rows never count toward
   * the ten kept snapshots.
   */
  private val CreatedKind = "created"
  private val UpdatedKind = "updated"

  /** Max. SQL query parameters to use for one query. */
  private val MaxQueryParams = 500

  /**
   * Every statement uses IF NOT EXISTS, so calling this repeatedly on an existing database changes
   * nothing.
   */
  def createTables(implicit pool: ConnectionPool): Unit = pool.withConnection { connection =>
    val statement = connection.createStatement()
    try {
      // Every created or updated version of a knowledge item.
      statement.execute(
        """
          CREATE TABLE IF NOT EXISTS knowledge_versions (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            item_type TEXT NOT NULL,
            item_id TEXT NOT NULL,
            version INTEGER NOT NULL,
            kind TEXT NOT NULL,
            item_name TEXT NOT NULL,
            snapshot TEXT,
            activity_id TEXT,
            recorded_at TEXT NOT NULL
          )
        """)
      // Serves the per-item lookups in pruneSnapshots, readVersions and deleteItemVersions,
      // including their ordering by version.
      statement.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_versions_item ON knowledge_versions(item_type, item_id, version)")
      // Serves both the single activity_id = ? lookup and the batched IN lists.
      statement.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_versions_activity ON knowledge_versions(activity_id)")
    } finally {
      statement.close()
    }
  }

  /** Records the creation of an item, without a snapshot. */
  def recordCreated(connection: Connection, itemType: String, itemId: String, itemName: String, version: Int, activityId: Option[String]): Unit = {
    // The snapshot is NULL here, so a created row never shows up in readVersions, which returns
    // only rows with a snapshot.
    insertVersion(connection, itemType, itemId, CreatedKind, itemName, version, None, activityId)
  }

  /**
   * Records a new update version of the item together with its snapshot.
   * The snapshots of the older update versions are pruned.
   */
  def recordUpdated(connection: Connection, itemType: String, itemId: String,
                    itemName: String, version: Int, snapshot: String, activityId: Option[String]): Unit = {
    insertVersion(connection, itemType, itemId, UpdatedKind, itemName, version, Some(snapshot), activityId)
    // Pruning runs after the insert so the new row is ranked among the latest ten; e.g. with
    // versions 1 to 10 holding snapshots, inserting version 11 nulls only the snapshot of version
    // 1 and returns 1.
    pruneSnapshots(connection, itemType, itemId)
  }

  /**
   * Prunes the snapshots of the old updates of the item, and leaves only the
   * snapshots of the latest 10 update versions.
   * @return the number of pruned update rows.
   */
  private def pruneSnapshots(connection: Connection, itemType: String, itemId: String): Int = {
    // The subquery ranks all update rows of the item by the version column, already-pruned ones
    // included, and the outer UPDATE clears any snapshot that falls outside the top ten.
    val statement = connection.prepareStatement(
      """
      UPDATE knowledge_versions SET snapshot = NULL
      WHERE item_type = ? AND item_id = ? AND kind = ? AND snapshot IS NOT NULL
        AND id NOT IN (
          SELECT id FROM knowledge_versions
          WHERE item_type = ? AND item_id = ? AND kind = ?
          ORDER BY version DESC
          LIMIT ?
        )
    """)
    try {
      statement.setString(1, itemType)
      statement.setString(2, itemId)
      statement.setString(3, UpdatedKind)
      statement.setString(4, itemType)
      statement.setString(5, itemId)
      statement.setString(6, UpdatedKind)
      // Binds the LIMIT of the subquery, the only non-string parameter.
      statement.setInt(7, MaxVersionsPerItem)
      val updated = statement.executeUpdate()
      if (updated > 0) {
        logger.debug("Pruned the snapshot of {} knowledge version rows of {}/{}", updated, itemType, itemId)
      }
      updated
    } finally {
      statement.close()
    }
  }

  /** Removes the whole version history of the item. */
  def deleteItemVersions(connection: Connection, itemType: String, itemId: String): Unit = {
    // Removes every kind of row for the item, the created row and all updates alike.
    val statement = connection.prepareStatement("DELETE FROM knowledge_versions WHERE item_type = ? AND item_id = ?")
    try {
      statement.setString(1, itemType)
      statement.setString(2, itemId)
      statement.executeUpdate()
    } finally {
      statement.close()
    }
    ()
  }

  /** Runs bookkeeping and swallows possible SQLException. */
  def tryRecord(f: => Unit): Unit = {
    // f is by-name, so it is evaluated inside the try; any exception other than SQLException still
    // propagates to the caller.
    try f
    catch {
      case e: SQLException => logger.debug("Knowledge version history not recorded: {}", e.getMessage)
    }
  }

  private def insertVersion(connection: Connection, itemType: String, itemId: String, kind: String,
                    itemName: String, version: Int, snapshot: Option[String], activityId: Option[String]): Unit = {
    val statement = connection.prepareStatement(
      "INSERT INTO knowledge_versions (item_type, item_id, version, kind, item_name, snapshot, activity_id, recorded_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
    try {
      statement.setString(1, itemType)
      statement.setString(2, itemId)
      statement.setInt(3, version)
      statement.setString(4, kind)
      statement.setString(5, itemName)
      snapshot match {
        case Some(s) => statement.setString(6, s)
        case None => statement.setNull(6, java.sql.Types.VARCHAR)
      }
      activityId match {
        case Some(a) => statement.setString(7, a)
        case None => statement.setNull(7, java.sql.Types.VARCHAR)
      }
      // Stored as ISO-8601 text, the form that readVersions parses back with Instant.parse.
      statement.setString(8, Instant.now().toString)
      statement.executeUpdate()
    } finally {
      statement.close()
    }
    // The Integer ascription boxes the Int so it can be passed among the logger's Object
    // arguments.
    logger.debug("Recorded knowledge version entry: type={} id={} kind={} version={} activityId={}", itemType, itemId, kind, version: Integer, activityId)
  }

  /** Runs @f and returns the result, and returns the default @d if a SQLException is catched. */
  private def readOrElse[T](d: T)(f: => T): T = {
    // Because f is by-name, a SQLException thrown while obtaining the connection is also caught
    // and yields d.
    try f
    catch {
      case e: SQLException =>
        logger.debug("Knowledge version history not read: {}", e.getMessage)
        d
    }
  }

  /**
   * Returns an empty list instead of failing when the query throws SQLException.
   */
  def readVersions(implicit pool: ConnectionPool, itemType: String, itemId: String): List[KnowledgeVersionEntry] = readOrElse(List.empty) {
    pool.withConnection { connection =>
      // Only rows that still have a snapshot are decoded into versions, newest first.
      val statement = connection.prepareStatement(
        """
          SELECT snapshot, activity_id, recorded_at FROM knowledge_versions
          WHERE item_type = ? AND item_id = ? AND snapshot IS NOT NULL
          ORDER BY version DESC
        """)
      try {
        statement.setString(1, itemType)
        statement.setString(2, itemId)
        val set = statement.executeQuery()
        try {
          // Each step calls next() to advance the shared cursor; the toList below forces every row
          // before the finally closes the result set.
          Iterator.continually(set).takeWhile(_.next()).flatMap { set =>
            val snapshot = set.getString("snapshot")
            // The itemType argument chooses the codec for every row; an unrecognised type gives
            // Left for each row, so the result is empty.
            val versionedItem: Either[io.circe.Error, VersionedItem] = itemType match {
              case "entity" =>
                import Entity.given
                decode[Entity](snapshot).map(ResolvedEntityMirror(_))
              case "antipattern" =>
                import Antipattern.given
                decode[Antipattern](snapshot).map(ResolvedAntipatternMirror(_))
              case "skill" =>
                import Skill.given
                decode[Skill](snapshot).map(ResolvedSkillMirror(_))
              case _ => Left(io.circe.DecodingFailure("Unknown item type: " + itemType, List()))
            }
            versionedItem match {
              case Right(u) =>
                // The entry's version comes from the decoded snapshot, not from the row's version
                // column.
                val version = u match {
                  case ResolvedSkillMirror(s) => s.version
                  case ResolvedAntipatternMirror(r) => r.version
                  case ResolvedEntityMirror(e) => e.version
                }
                // activity_id is nullable, so a NULL column becomes None through Option.
                Some(KnowledgeVersionEntry(version, Instant.parse(set.getString("recorded_at")), Option(set.getString("activity_id")), u))
              case Left(e) =>
                logger.debug("Skipping undecodable knowledge version snapshot of {}/{}: {}", itemType, itemId, e.getMessage)
                None
            }
          }.toList
        } finally {
          set.close()
        }
      } finally {
        statement.close()
      }
    }
  }

  def readActivityVersions(implicit pool: ConnectionPool, activityId: String): List[KnowledgeChangeEntry] =
    // Drops the activity id from each pair and keeps the entries in recording order.
    readVersionsByActivityIds(pool, "activity_id = ?", List(activityId)).map(_._2)

  /**
   * Reads version entries for the items of the activties with the given `activityIds`.
   * @param condition the sql condition for the activityIds, only the `activity_id` value. Include the parameter marks.
   * @param activityIds values for the `activity_id` condition -- parameters for the `condition` query parameters.
   * @return Out put is a collection of (activity id, version entry) -pairs.
   */
  private def readVersionsByActivityIds(implicit pool: ConnectionPool, condition: String,
                                        activityIds: List[String]): List[(String, KnowledgeChangeEntry)] = readOrElse(List.empty) {
    pool.withConnection { connection =>
      // condition is spliced into the SQL text, so it must contain exactly one ? per element of
      // activityIds; ordering by id gives insertion order.
      val statement = connection.prepareStatement(s"SELECT item_type, item_id, item_name, kind, version, activity_id FROM knowledge_versions WHERE $condition ORDER BY id ASC")
      try {
        // JDBC parameters are 1-based, hence index + 1.
        for ((id, index) <- activityIds.zipWithIndex) statement.setString(index + 1, id)
        val set = statement.executeQuery()
        try {
          Iterator.continually(set).takeWhile(_.next()).map { set =>
            // Keys each entry by the activity_id read from the row, which readVersionsByActivities
            // groups on.
            set.getString("activity_id") -> KnowledgeChangeEntry(
              itemType = set.getString("item_type"),
              itemId = set.getString("item_id"),
              name = set.getString("item_name"),
              kind = set.getString("kind"),
              version = set.getInt("version"),
            )
          }.toList
        } finally {
          set.close()
        }
      } finally {
        statement.close()
      }
    }
  }

  /**
   * Returns the version entries of the given activities, each in the order they were recorded.
   * Multiple items may have changed in the same activity, in which case an activity is
   * related to multiple entries. If the activity ids are duplicated, the versions will be
   * returned only once.
   *
   * @return a map of activity ids, each having a list of their version entries, e.g.
   * {{{
   *   Map (
   *     "activity-id" -> List (KnowledgeChangeEntry(...), KnowledgeChangeEntry(...)),
   *     "activity-id-2" -> List (KnowledgeChangeEntry(...)),
   *   )
   * }}}
   */
  def readVersionsByActivities(implicit pool: ConnectionPool,
                               activityIds: List[String]): Map[String, List[KnowledgeChangeEntry]] = {
    // Ids are deduplicated and sent in batches of at most MaxQueryParams, so 1200 distinct ids run
    // three queries of 500, 500 and 200; an empty list runs no query and gives an empty map.
    activityIds.distinct.grouped(MaxQueryParams).flatMap { activityIds =>
      val placeholders = activityIds.map(_ => "?").mkString(",")
      // groupBy keeps row order within each activity, and because ids are distinct across batches
      // the final toMap never merges keys; a batch whose query fails contributes no entries.
      readVersionsByActivityIds(pool, s"activity_id IN ($placeholders)", activityIds).groupBy(_._1).view.mapValues(_.map(_._2)).toMap
    }.toMap
  }
}
