/*
 * Stores conversations, their activities and actions, activity embeddings and external-thread
 * mappings in SQLite, with every call borrowing its own pooled connection and returning its result
 * in a Try. Construction runs in a fixed order. The schema block creates tables and adds any
 * missing columns, then initVecIndex tries to load vec0 and create vec_activities, and sets the
 * shared _vecReady flag only if that works. Each vector path checks the flag and reloads the
 * extension on the connection it borrows. Multi-table deletes and the usage-stats
 * read-modify-write run in BEGIN IMMEDIATE transactions with rollback. The mapping helpers turn
 * stored lowercase status text and JSON columns back into domain values, with defaults.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.{parse as parseJson}
import io.circe.syntax.*
import io.circe.{Json, parser}
import ErrorInfoCodec.given

import java.sql.{Connection, ResultSet, SQLException}
import java.time.Instant
import scala.util.{Success, Try, Using}

/**
 * SQLite-backed storage for Conversations, Activities, and Actions.
 *
 * Activity vector search uses the sqlite-vec extension when a path to it is configured;
 * otherwise activity search falls back to text matching.
 *
 * @param pool              the shared connection pool
 * @param vecExtensionPath  optional path to vec0 extension for activity vector search
 */
class ConversationStore(pool: ConnectionPool, vecExtensionPath: Option[String])
    extends LazyLogging:

  /**
   * Only initVecIndex writes this flag, during construction, and every vector path reads it. It is
   * volatile so all threads sharing the store see the final value. While it is false,
   * vec_activities is never touched, saveEmbedding skips the vec mirror and
   * searchSimilarActivities returns an empty list.
   */
  @volatile private var _vecReady = false
  /**
   * Each call gets a fresh connection from the pool. Every caller wraps it in Using, so it is
   * closed even when a statement throws, and nothing is shared between calls except the pool.
   */
  private def openConnection() = pool.ds.getConnection

  // Initialize schema on creation
  Using(openConnection()) { conn =>
    // Schema setup is part of construction. A failure anywhere in this block is logged by the
    // recover below and then dropped, so the store is still built and later calls fail one by one
    // instead.
    val stmt = conn.createStatement()

    // Status columns hold the lowercased enum name written by saveConversation and
    // updateConversationStatus. Queries such as findActiveConversation and listConversations
    // compare against that lowercase text, so status must always be stored in lowercase.
    stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS conversations (
          id TEXT PRIMARY KEY,
          session_id TEXT NOT NULL,
          public_key TEXT NOT NULL,
          title TEXT NOT NULL,
          status TEXT NOT NULL,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          activity_count INTEGER NOT NULL DEFAULT 0,
          token_estimate INTEGER NOT NULL DEFAULT 0
        )
      """)

    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_conversations_public_key ON conversations(public_key)
      """)

    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_conversations_status ON conversations(status)
      """)

    // metadata_json, error_json and stop_reason are already declared here. On a fresh database the
    // matching ALTER statements below therefore fail and are ignored. They only add the columns to
    // activities tables that were created without them.
    stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS activities (
          id TEXT PRIMARY KEY,
          conversation_id TEXT NOT NULL,
          input_json TEXT NOT NULL,
          tags_json TEXT,
          enrichment_json TEXT,
          conversation_context TEXT,
          response TEXT,
          status TEXT NOT NULL,
          created_at TEXT NOT NULL,
          completed_at TEXT,
          metadata_json TEXT,
          error_json TEXT,
          stop_reason TEXT,
          FOREIGN KEY (conversation_id) REFERENCES conversations(id)
        )
      """)

    // Add metadata column if missing (existing databases)
    try stmt.executeUpdate("ALTER TABLE activities ADD COLUMN metadata_json TEXT")
    catch
      case _: Exception => () // Column already exists

    // Add error_json column if missing
    try stmt.executeUpdate("ALTER TABLE activities ADD COLUMN error_json TEXT")
    catch
      case _: Exception => () // Column already exists

    // Every exception counts as "column already exists". Any other failure of these ALTERs is also
    // dropped without a trace, and setup goes on to the next statement.
    try stmt.executeUpdate("ALTER TABLE activities ADD COLUMN stop_reason TEXT")
    catch
      case _: Exception => ()

    // usage_stats_json is not in the CREATE TABLE for conversations, so this ALTER is what adds it
    // on every new database. saveConversation and updateUsageStats write it, and mapConversation
    // reads it.
    try stmt.executeUpdate("ALTER TABLE conversations ADD COLUMN usage_stats_json TEXT")
    catch
      case _: Exception => ()

    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_activities_conversation_id ON activities(conversation_id)
      """)

    // Actions point at activities and activities point at conversations. The delete methods below
    // therefore remove rows child-first: actions and embeddings, then activities, then the
    // conversation.
    stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS actions (
          id TEXT PRIMARY KEY,
          activity_id TEXT NOT NULL,
          action_type TEXT NOT NULL,
          target TEXT NOT NULL,
          result_json TEXT,
          timestamp TEXT NOT NULL,
          FOREIGN KEY (activity_id) REFERENCES activities(id)
        )
      """)

    // activity_embeddings is an ordinary rowid table. Its implicit rowid is the key that ties each
    // stored embedding to its row in the vec_activities virtual table, and saveEmbeddingInVec and
    // the delete methods depend on that link.
    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_actions_activity_id ON actions(activity_id)
      """)

    // Activity embeddings for semantic similarity search
    stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS activity_embeddings (
          activity_id TEXT PRIMARY KEY,
          embedding BLOB NOT NULL,
          FOREIGN KEY (activity_id) REFERENCES activities(id)
        )
      """)

    // Durable bridge from external thread/session keys to canonical conversation IDs.
    stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS conversation_bridge_map (
          channel_type TEXT NOT NULL,
          external_thread_id TEXT NOT NULL,
          conversation_id TEXT NOT NULL,
          public_key TEXT NOT NULL,
          created_at TEXT NOT NULL,
          PRIMARY KEY (channel_type, external_thread_id)
        )
      """)

    // Add source_json column if missing (existing databases)
    try stmt.executeUpdate("ALTER TABLE conversations ADD COLUMN source_json TEXT")
    catch
      // Like usage_stats_json, source_json is missing from the CREATE TABLE, so this ALTER adds it
      // on every new database. saveConversation writes the column and mapConversation reads it
      // defensively.
      case _: Exception => () // Column already exists

    stmt.close()
    logger.debug("Conversation store schema initialized")
    ()
  }.recover {
    // Turns a failed schema setup (a thrown statement or no connection) into a logged success that
    // yields Unit, so the constructor still goes on to initVecIndex.
    case e: Throwable =>
      logger.error("Failed to initialize conversation store schema: {}", e.getMessage, e)
      ()
  }

  // Load vec extension and index (if configured)
  initVecIndex()

  // ---------------------------------------------------------------------------
  // Conversation operations
  // ---------------------------------------------------------------------------

  def saveConversation(conversation: Conversation): Try[Unit] =
    // INSERT OR REPLACE makes this an upsert on id. SQLite deletes any existing row with that id
    // and inserts the new one, so every column comes from the passed value. Missing usage stats or
    // source become NULL; present ones are stored as compact JSON.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO conversations 
        (id, session_id, public_key, title, status, created_at, updated_at, activity_count, token_estimate, usage_stats_json, source_json)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, conversation.id)
      stmt.setString(2, conversation.sessionId)
      stmt.setString(3, conversation.publicKey)
      stmt.setString(4, conversation.title)
      stmt.setString(5, conversation.status.toString.toLowerCase)
      stmt.setString(6, conversation.createdAt.toString)
      stmt.setString(7, conversation.updatedAt.toString)
      stmt.setInt(8, conversation.activityCount)
      stmt.setInt(9, conversation.tokenEstimate)
      stmt.setString(10, conversation.usageStats.map(_.asJson.noSpaces).orNull)
      stmt.setString(11, conversation.source.map(_.asJson.noSpaces).orNull)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  /**
   * id is the primary key, so at most one row matches and only the first is read. None means no
   * conversation has that id.
   */
  def findConversation(id: String): Try[Option[Conversation]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("SELECT * FROM conversations WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val conversation = if rs.next() then Some(mapConversation(rs)) else None
      stmt.close()
      conversation
    }

  /** Find the most recent non-archived conversation with matching sessionId. */
  def findActiveConversation(sessionId: String): Try[Option[Conversation]] =
    // Excludes archived conversations by comparing with the literal 'archived', so it depends on
    // statuses being stored lowercase. Among the rest, the most recent updated_at wins. Ties are
    // not broken.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("SELECT * FROM conversations WHERE session_id = ? AND status != 'archived' ORDER BY updated_at DESC LIMIT 1")
      stmt.setString(1, sessionId)
      val rs = stmt.executeQuery()
      val conversation = if rs.next() then Some(mapConversation(rs)) else None
      stmt.close()
      conversation
    }

  def listConversations(publicKey: String, status: Option[ConversationStatus], limit: Int, offset: Int): Try[List[Conversation]] =
    Using(openConnection()) { conn =>
      // The two SQL texts have different numbers of placeholders, so the bindings below must take
      // the same branch. With a status, limit and offset are parameters 3 and 4; without one, they
      // move to 2 and 3. Example: status None, limit 20, offset 40 binds publicKey, 20, 40 and
      // returns the 41st to 60th conversations by newest updated_at.
      val sql = status match
        case Some(_) => "SELECT * FROM conversations WHERE public_key = ? AND status = ? ORDER BY updated_at DESC LIMIT ? OFFSET ?"
        case None => "SELECT * FROM conversations WHERE public_key = ? ORDER BY updated_at DESC LIMIT ? OFFSET ?"

      val stmt = conn.prepareStatement(sql)
      stmt.setString(1, publicKey)
      status match
        case Some(st) =>
          stmt.setString(2, st.toString.toLowerCase)
          stmt.setInt(3, limit)
          stmt.setInt(4, offset)
        case None =>
          stmt.setInt(2, limit)
          stmt.setInt(3, offset)
      val rs = stmt.executeQuery()
      // Iterator.continually repeats the same ResultSet. takeWhile advances the cursor and
      // mapConversation reads the current row, so toList must finish before the statement is
      // closed on the next line.
      val results = Iterator.continually(rs).takeWhile(_.next()).map(mapConversation).toList
      stmt.close()
      results
    }

  def countConversations(publicKey: String, status: Option[ConversationStatus]): Try[Int] =
    Using(openConnection()) { conn =>
      val sql = status match
        case Some(_) => "SELECT COUNT(*) FROM conversations WHERE public_key = ? AND status = ?"
        case None => "SELECT COUNT(*) FROM conversations WHERE public_key = ?"

      val stmt = conn.prepareStatement(sql)
      stmt.setString(1, publicKey)
      // The second parameter is bound only when a status is given, which matches the extra
      // placeholder in that SQL. COUNT(*) always returns one row, so the 0 fallback only covers an
      // empty result set.
      status.foreach(st => stmt.setString(2, st.toString.toLowerCase))
      val rs = stmt.executeQuery()
      val result = if rs.next() then rs.getInt(1) else 0
      stmt.close()
      result
    }

  def updateConversationStatus(id: String, status: ConversationStatus): Try[Unit] =
    Using(openConnection()) { conn =>
      // Only the status changes. updated_at is left alone, so a status change does not move the
      // conversation in the updated_at ordering used by the list queries.
      val stmt = conn.prepareStatement("UPDATE conversations SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  def updateConversationTitle(id: String, title: String): Try[Unit] =
    Using(openConnection()) { conn =>
      // Unlike a status change, a title change also stamps updated_at with the current time, which
      // moves the conversation to the top of listConversations.
      val stmt = conn.prepareStatement("UPDATE conversations SET title = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, title)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  def deleteConversation(conversationId: String): Try[List[String]] =
    // Removes a conversation and everything under it in one transaction, and returns the IDs of
    // the removed activities. BEGIN IMMEDIATE takes SQLite's write lock before the first read, so
    // no other writer can add rows between collecting the IDs and the deletes.
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      stmt.execute("BEGIN IMMEDIATE")
      stmt.close()
      try {
        // Collect the IDs of the activities being deleted
        val idStmt = conn.prepareStatement(
          "SELECT id FROM activities WHERE conversation_id = ?"
        )
        idStmt.setString(1, conversationId)
        val idRs = idStmt.executeQuery()
        // IDs are collected before any delete, so the caller still gets the full list after the
        // rows are gone. An unknown conversation yields an empty list and every delete below
        // matches nothing.
        val activityIds = Iterator.continually(idRs).takeWhile(_.next()).map(_.getString("id")).toList
        idStmt.close()

        // Purge from vec_activities (needs extension) before deleting activity_embeddings
        if _vecReady then
          try {
            loadVecExtension(conn)
            val vecStmt = conn.prepareStatement(
              """DELETE FROM vec_activities WHERE rowid IN (
                   SELECT ae.rowid FROM activity_embeddings ae
                   JOIN activities a ON a.id = ae.activity_id
                   WHERE a.conversation_id = ?
                 )"""
            )
            vecStmt.setString(1, conversationId)
            vecStmt.executeUpdate()
            vecStmt.close()
          } catch
            case _: Exception => ()

        // Embeddings and actions are found through a subquery on activities, so both must go
        // before the activities rows. The conversation row is deleted last.
        val embStmt = conn.prepareStatement(
          "DELETE FROM activity_embeddings WHERE activity_id IN (SELECT id FROM activities WHERE conversation_id = ?)"
        )
        embStmt.setString(1, conversationId)
        embStmt.executeUpdate()
        embStmt.close()

        val actionStmt = conn.prepareStatement(
          "DELETE FROM actions WHERE activity_id IN (SELECT id FROM activities WHERE conversation_id = ?)"
        )
        actionStmt.setString(1, conversationId)
        actionStmt.executeUpdate()
        actionStmt.close()

        val activityStmt = conn.prepareStatement("DELETE FROM activities WHERE conversation_id = ?")
        activityStmt.setString(1, conversationId)
        activityStmt.executeUpdate()
        activityStmt.close()

        val convStmt = conn.prepareStatement("DELETE FROM conversations WHERE id = ?")
        convStmt.setString(1, conversationId)
        convStmt.executeUpdate()
        convStmt.close()

        val committed = conn.createStatement()
        committed.execute("COMMIT")
        committed.close()
        activityIds
      } catch {
        // Rolls back on any failure and ignores a failing rollback. The original exception is
        // rethrown, so Using hands it to the caller as a Failure and the transaction leaves no
        // partial delete.
        case e: Exception =>
          try {
            val rb = conn.createStatement()
            rb.execute("ROLLBACK")
            rb.close()
          } catch {
            case _: Exception =>
          }
          throw e
      }
    }

  /**
   * Deletes the anchor activity and every later activity in the same conversation in one BEGIN
   * IMMEDIATE transaction, and returns their IDs oldest first. Example: activities A, B, C, D in
   * created_at order with anchor C removes C and D, returns [C, D] and sets activity_count to 2.
   */
  def deleteActivitiesFromAnchor(conversationId: String, anchorActivityId: String): Try[List[String]] =
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      stmt.execute("BEGIN IMMEDIATE")
      stmt.close()
      try {
        // The anchor's created_at comes from a subquery limited to this conversation. If the
        // anchor ID is unknown or belongs to another conversation, the subquery yields NULL, the
        // >= comparison is never true and nothing is selected or deleted.
        val idStmt = conn.prepareStatement(
          """SELECT id FROM activities
              WHERE conversation_id = ?
                AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
              ORDER BY created_at ASC"""
        )
        // Every statement in this method binds the same three values in the same order:
        // conversation, anchor, then conversation again for the anchor subquery.
        idStmt.setString(1, conversationId)
        idStmt.setString(2, anchorActivityId)
        idStmt.setString(3, conversationId)
        val idRs = idStmt.executeQuery()
        val activityIds = Iterator.continually(idRs).takeWhile(_.next()).map(_.getString("id")).toList
        idStmt.close()

        // As in deleteConversation, vec rows must be removed while the join through
        // activity_embeddings and activities can still find them. A vec error is dropped and the
        // rest goes on.
        if _vecReady then
          try {
            loadVecExtension(conn)
            val vecStmt = conn.prepareStatement(
              """DELETE FROM vec_activities WHERE rowid IN (
                   SELECT ae.rowid FROM activity_embeddings ae
                   JOIN activities a ON a.id = ae.activity_id
                   WHERE a.conversation_id = ?
                     AND a.created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
                 )"""
            )
            vecStmt.setString(1, conversationId)
            vecStmt.setString(2, anchorActivityId)
            vecStmt.setString(3, conversationId)
            vecStmt.executeUpdate()
            vecStmt.close()
          } catch
            case _: Exception => ()

        val embStmt = conn.prepareStatement(
          """DELETE FROM activity_embeddings WHERE activity_id IN (
               SELECT id FROM activities
               WHERE conversation_id = ?
                 AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
             )"""
        )
        embStmt.setString(1, conversationId)
        embStmt.setString(2, anchorActivityId)
        embStmt.setString(3, conversationId)
        embStmt.executeUpdate()
        embStmt.close()

        val actionStmt = conn.prepareStatement(
          """DELETE FROM actions WHERE activity_id IN (
               SELECT id FROM activities
               WHERE conversation_id = ?
                 AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
             )"""
        )
        actionStmt.setString(1, conversationId)
        actionStmt.setString(2, anchorActivityId)
        actionStmt.setString(3, conversationId)
        actionStmt.executeUpdate()
        actionStmt.close()

        val activityStmt = conn.prepareStatement(
          """DELETE FROM activities
             WHERE conversation_id = ?
               AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)"""
        )
        activityStmt.setString(1, conversationId)
        activityStmt.setString(2, anchorActivityId)
        activityStmt.setString(3, conversationId)
        activityStmt.executeUpdate()
        activityStmt.close()

        // activity_count is recounted from the rows that remain rather than decremented, so it
        // matches the table afterwards. updated_at is stamped even when nothing was deleted.
        val updateStmt = conn.prepareStatement(
          "UPDATE conversations SET activity_count = (SELECT COUNT(*) FROM activities WHERE conversation_id = ?), updated_at = ? WHERE id = ?"
        )
        updateStmt.setString(1, conversationId)
        updateStmt.setString(2, Instant.now().toString)
        updateStmt.setString(3, conversationId)
        updateStmt.executeUpdate()
        updateStmt.close()

        val committed = conn.createStatement()
        committed.execute("COMMIT")
        committed.close()
        logger.debug("Deleted {} activities from conversation {} starting at anchor {}", activityIds.size, conversationId, anchorActivityId)
        activityIds
      } catch {
        case e: Exception =>
          try {
            val rb = conn.createStatement()
            rb.execute("ROLLBACK")
            rb.close()
          } catch {
            case _: Exception =>
          }
          throw e
      }
    }

  /**
   * The increment happens inside SQL, so concurrent calls do not overwrite each other's counts. An
   * unknown id updates no row and still returns Success.
   */
  def incrementActivityCount(conversationId: String): Try[Unit] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE conversations SET activity_count = activity_count + 1, updated_at = ? WHERE id = ?")
      stmt.setString(1, Instant.now().toString)
      stmt.setString(2, conversationId)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  /**
   * BEGIN IMMEDIATE is taken before the read, so reading, merging and writing back cannot
   * interleave with another writer's update of the same stats. A missing row, a NULL column or
   * JSON that cannot be decoded all start from defaultUsageStats.
   */
  def updateUsageStats(conversationId: String, delta: UsageStats): Try[UsageStats] =
    Using(openConnection()) { conn =>
      val begin = conn.createStatement()
      begin.execute("BEGIN IMMEDIATE")
      begin.close()
      try {
        val readStmt = conn.prepareStatement(
          "SELECT usage_stats_json FROM conversations WHERE id = ?"
        )
        readStmt.setString(1, conversationId)
        val rs = readStmt.executeQuery()
        val current = if rs.next() then
          Option(rs.getString("usage_stats_json"))
            .flatMap(str => parseJson(str).flatMap(_.as[UsageStats]).toOption)
            .getOrElse(defaultUsageStats)
        else defaultUsageStats
        readStmt.close()

        // If the conversation row does not exist, the UPDATE below changes nothing, but the merged
        // value is still returned as if it had been stored.
        val updated = current.merge(delta)
        val writeStmt = conn.prepareStatement(
          "UPDATE conversations SET usage_stats_json = ?, updated_at = ? WHERE id = ?"
        )
        writeStmt.setString(1, updated.asJson.noSpaces)
        writeStmt.setString(2, Instant.now().toString)
        writeStmt.setString(3, conversationId)
        writeStmt.executeUpdate()
        writeStmt.close()

        val committed = conn.createStatement()
        committed.execute("COMMIT")
        committed.close()
        updated
      } catch {
        // The conversation ID and error text go only to the debug log, and the warning carries no
        // detail. The exception is rethrown after rollback so the caller gets a Failure.
        case e: Exception =>
          logger.debug(
            "Rolling back usage stats transaction [conversationId={}, error={}]",
            conversationId,
            e.getMessage
          )
          logger.warn("Rolling back usage stats transaction")
          try {
            val rb = conn.createStatement()
            rb.execute("ROLLBACK")
            rb.close()
          } catch {
            case _: Exception =>
          }
          throw e
      }
    }

  // ---------------------------------------------------------------------------
  // Activity operations
  // ---------------------------------------------------------------------------

  def saveActivity(activity: Activity): Try[Unit] =
    // Upsert by id via INSERT OR REPLACE. The column list leaves out metadata_json, error_json and
    // stop_reason, so replacing an existing row resets those three to NULL, and tags_json is
    // always written as NULL. Call this before updateActivityMetadata or updateActivityResponse
    // for an activity, not after.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO activities 
        (id, conversation_id, input_json, tags_json, enrichment_json, conversation_context, response, status, created_at, completed_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, activity.id)
      stmt.setString(2, activity.conversationId)
      stmt.setString(3, activity.input.asJson.noSpaces)
      stmt.setString(4, null)
      stmt.setString(5, activity.enrichment.map(_.asJson.noSpaces).orNull)
      stmt.setString(6, activity.conversationContext.orNull)
      stmt.setString(7, activity.response.orNull)
      stmt.setString(8, activity.status.toString.toLowerCase)
      stmt.setString(9, activity.createdAt.toString)
      stmt.setString(10, activity.completedAt.map(_.toString).orNull)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  def findActivity(id: String): Try[Option[Activity]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("SELECT * FROM activities WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val activity = if rs.next() then Some(mapActivity(rs)) else None
      stmt.close()
      activity
    }

  /**
   * Takes the newest limit rows after skipping offset newer ones, then reverses them, so the
   * caller gets that page oldest first. Example: activities 1 to 10, limit 3, offset 0: the query
   * returns 10, 9, 8 and the method returns 8, 9, 10.
   */
  def listActivities(conversationId: String, limit: Int, offset: Int = 0): Try[List[Activity]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at DESC LIMIT ? OFFSET ?"
      )
      stmt.setString(1, conversationId)
      stmt.setInt(2, limit)
      stmt.setInt(3, offset)
      val rs = stmt.executeQuery()
      val results = Iterator.continually(rs).takeWhile(_.next()).map(mapActivity).toList
      stmt.close()
      results.reverse // Return in chronological order
    }

  /**
   * Returns the whole history of the conversation oldest first, with no limit.
   */
  def listActivitiesAscending(conversationId: String): Try[List[Activity]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at ASC"
      )
      stmt.setString(1, conversationId)
      val rs = stmt.executeQuery()
      val results = Iterator.continually(rs).takeWhile(_.next()).map(mapActivity).toList
      stmt.close()
      results
    }

  def updateActivityStatus(activityId: String, status: ActivityStatus): Try[Unit] =
    Using(openConnection()) { conn =>
      // Changes only the status. completed_at, response and error stay as they are, unlike
      // updateActivityResponse.
      val stmt = conn.prepareStatement("UPDATE activities SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, activityId)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  def updateActivityResponse(
    activityId: String, response: String, status: ActivityStatus,
    error: Option[ErrorInfo] = None, stopReason: Option[String] = None
  ): Try[Unit] =
    Using(openConnection()) { conn =>
      // completed_at is stamped only for Completed and Failed; any other status writes NULL and
      // clears an earlier completion time. error_json and stop_reason are always overwritten, so
      // leaving them at their defaults clears stored values.
      val now = status match
        case ActivityStatus.Completed => Instant.now().toString
        case ActivityStatus.Failed => Instant.now().toString
        case _ => null

      val stmt = conn.prepareStatement(
        "UPDATE activities SET response = ?, status = ?, completed_at = ?, error_json = ?, stop_reason = ? WHERE id = ?"
      )
      stmt.setString(1, response)
      stmt.setString(2, status.toString.toLowerCase)
      stmt.setString(3, now)
      stmt.setString(4, error.map(_.asJson.noSpaces).orNull)
      stmt.setString(5, stopReason.orNull)
      stmt.setString(6, activityId)
      stmt.executeUpdate()
      stmt.close()
      logger.debug(
        "Updated activity response [activityId={}, status={}, errorCode={}, stopReason={}]",
        activityId,
        status,
        error.map(_.code).getOrElse("none"),
        stopReason.getOrElse("none")
      )
      ()
    }

  def updateActivityEnrichment(activityId: String, enrichment: Enrichment): Try[Unit] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET enrichment_json = ? WHERE id = ?")
      stmt.setString(1, enrichment.asJson.noSpaces)
      stmt.setString(2, activityId)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  /**
   * Replaces the stored context text as a whole; nothing is appended.
   */
  def updateActivityContext(activityId: String, context: String): Try[Unit] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET conversation_context = ? WHERE id = ?")
      stmt.setString(1, context)
      stmt.setString(2, activityId)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  def updateActivityMetadata(
    activityId: String, reasoningLoops: List[ReasoningLoop], usageStats: Option[UsageStats],
    truncated: Boolean, finishReason: Option[String], continuationRounds: Int = 0
  ): Try[Unit] =
    Using(openConnection()) { conn =>
      // Builds one JSON object that replaces any earlier metadata as a whole. mapActivity reads
      // these exact keys back, so renaming a key needs the same change there. Missing usageStats
      // and finishReason are stored as JSON null rather than left out.
      val metadata = Json.obj(
        "reasoningLoops" -> reasoningLoops.asJson,
        "usageStats" -> usageStats.map(_.asJson).getOrElse(Json.Null),
        "truncated" -> Json.fromBoolean(truncated),
        "finishReason" -> finishReason.map(Json.fromString).getOrElse(Json.Null),
        "continuationRounds" -> Json.fromInt(continuationRounds)
      )
      val stmt = conn.prepareStatement("UPDATE activities SET metadata_json = ? WHERE id = ?")
      stmt.setString(1, metadata.noSpaces)
      stmt.setString(2, activityId)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  // ---------------------------------------------------------------------------
  // Bridge map operations (external threadId → conversationId)
  // ---------------------------------------------------------------------------

  /** Look up conversationId by channelType + threadId. Returns None if no mapping exists. */
  def findConversationIdByBridge(channelType: String, threadId: String): Try[Option[String]] =
    // The key pair channel_type and external_thread_id is the primary key, so at most one row
    // matches. public_key is not checked here.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "SELECT conversation_id FROM conversation_bridge_map WHERE channel_type = ? AND external_thread_id = ?"
      )
      stmt.setString(1, channelType)
      stmt.setString(2, threadId)
      val rs = stmt.executeQuery()
      val result = if rs.next() then Some(rs.getString("conversation_id")) else None
      stmt.close()
      result
    }

  /** Upsert a bridge mapping. Overwrites if the same channelType + threadId already exists. */
  def saveBridge(channelType: String, threadId: String, conversationId: String, publicKey: String): Try[Unit] =
    // On an existing channelType and threadId pair, the old row is replaced, so conversation_id
    // and public_key are overwritten and created_at is reset to now.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO conversation_bridge_map (channel_type, external_thread_id, conversation_id, public_key, created_at) VALUES (?, ?, ?, ?, ?)"
      )
      stmt.setString(1, channelType)
      stmt.setString(2, threadId)
      stmt.setString(3, conversationId)
      stmt.setString(4, publicKey)
      stmt.setString(5, Instant.now().toString)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  /**
   * Deleting a mapping that does not exist changes no rows and still returns Success.
   */
  def deleteBridge(channelType: String, threadId: String): Try[Unit] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "DELETE FROM conversation_bridge_map WHERE channel_type = ? AND external_thread_id = ?"
      )
      stmt.setString(1, channelType)
      stmt.setString(2, threadId)
      stmt.executeUpdate()
      stmt.close()
      ()
    }

  /**
   * Returns the activity ID of every stored embedding, in no defined order, whether or not the vec
   * index is ready.
   */
  def listEmbeddedActivityIds(): Try[List[String]] =
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery("SELECT activity_id FROM activity_embeddings")
      val ids = Iterator.continually(rs).takeWhile(_.next()).map(_.getString("activity_id")).toList
      rs.close()
      stmt.close()
      ids
    }

  // ---------------------------------------------------------------------------
  // Activity embedding operations (for vector search)
  // ---------------------------------------------------------------------------

  def saveEmbedding(activityId: String, embedding: Vector[Float]): Try[Unit] =
    // The relational row is written first. Only if that works and the index is ready is the vector
    // copied into vec_activities. A vec failure is logged inside runVecOperation and turned into
    // None, so this method still returns Success. A second save updates the row in place, so its
    // rowid, and with it the one vec row keyed by it, stays the same.
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement(
        "INSERT INTO activity_embeddings (activity_id, embedding) VALUES (?, ?) ON CONFLICT(activity_id) DO UPDATE SET embedding = excluded.embedding"
      )
      stmt.setString(1, activityId)
      // The same floatsToBytes conversion is used for the vec insert and for the search query, so
      // stored blobs, vec rows and query vectors all share one encoding.
      stmt.setBytes(2, TextSearch.floatsToBytes(embedding))
      stmt.executeUpdate()
      stmt.close()
      ()
    }.flatMap { _ =>
      if _vecReady then
        Try(saveEmbeddingInVec(activityId, embedding)).map(_ => ())
      else
        Success(())
    }

  private def saveEmbeddingInVec(activityId: String, embedding: Vector[Float]): Option[Unit] =
    runVecOperation { conn =>
      // The vec row is keyed by the activity_embeddings rowid, which is read back after
      // saveEmbedding's write. Deleting before inserting keeps at most one vec row for that rowid.
      // If no embedding row exists, nothing is written to the index.
      val rowidStmt = conn.prepareStatement(
        "SELECT rowid FROM activity_embeddings WHERE activity_id = ?"
      )
      rowidStmt.setString(1, activityId)
      val rs = rowidStmt.executeQuery()
      if rs.next() then
        val rowid = rs.getLong(1)
        rs.close()
        rowidStmt.close()

        val del = conn.prepareStatement("DELETE FROM vec_activities WHERE rowid = ?")
        del.setLong(1, rowid)
        del.executeUpdate()
        del.close()

        val ins = conn.prepareStatement(
          "INSERT INTO vec_activities(rowid, embedding) VALUES (?, ?)"
        )
        ins.setLong(1, rowid)
        ins.setBytes(2, TextSearch.floatsToBytes(embedding))
        ins.executeUpdate()
        ins.close()
        ()
      else
        rs.close()
        rowidStmt.close()
    }

  /** Nearest-neighbour search over activity embeddings through the vec index.
    * Returns (activityId, score) pairs ordered by similarity descending.
    */
  def searchSimilarActivities(embedding: Vector[Float], limit: Int): List[(String, Float)] =
    // Returns an empty list when the index is off, the query vector is empty or limit is not
    // positive, so vec0 never gets an empty MATCH or a k of zero. A failure inside runVecOperation
    // also ends as an empty list, so an empty result can also mean an error.
    if !_vecReady || embedding.isEmpty || limit <= 0 then List.empty
    else
      runVecOperation { conn =>
        // With no stored embeddings, the nearest-neighbour query is skipped and the result is
        // empty.
        val countStmt = conn.createStatement()
        val countRs = countStmt.executeQuery("SELECT COUNT(*) FROM activity_embeddings")
        val totalCount = if countRs.next() then countRs.getInt(1) else 0
        countRs.close()
        countStmt.close()
        if totalCount <= 0 then List.empty
        else
          // limit is an Int, so putting it into the SQL can only add digits. k sets how many
          // nearest rows vec0 returns, and the join then maps each returned rowid back to its
          // activity ID.
          val stmt = conn.prepareStatement(
            s"""
          SELECT ae.activity_id, sub.distance
          FROM (
            SELECT rowid, distance
            FROM vec_activities
            WHERE embedding MATCH ?
            AND k = $limit
          ) sub
          JOIN activity_embeddings ae ON ae.rowid = sub.rowid
        """)
          stmt.setBytes(1, TextSearch.floatsToBytes(embedding))
          val rs = stmt.executeQuery()
          val buffer = scala.collection.mutable.ListBuffer[(String, Float)]()
          while rs.next() do
            val id = rs.getString("activity_id")
            // vec_activities is declared with cosine distance, and the score is 1 minus that
            // distance. Distance 0.0 gives 1.0, and distance 0.25 gives 0.75.
            val score = 1.0f - rs.getFloat("distance")
            buffer += ((id, score))
          rs.close()
          stmt.close()
          // Sorting on the negated score puts the highest score first. sortBy is stable, so equal
          // scores keep the order the query returned.
          buffer.toList.sortBy { case (_, score) => -score }
      }.getOrElse(List.empty)

  // ---------------------------------------------------------------------------
  // Vec extension for activity vector search
  // ---------------------------------------------------------------------------

  private def initVecIndex(): Unit =
    // Runs once from the constructor, after schema setup. Only full success sets _vecReady. Any
    // exception leaves it false, and with no path configured it stays false.
    vecExtensionPath match
      case Some(_) =>
        try {
          pool.withConnection { conn =>
            loadVecExtension(conn)
            val stmt = conn.createStatement()
            val createVecTable =
              """
              CREATE VIRTUAL TABLE IF NOT EXISTS vec_activities USING vec0(
                embedding float[768] distance_metric=cosine
              )
            """
            try
              stmt.execute(createVecTable)
            catch
              // Only a SQLException whose message contains that initialization error leads to the
              // drop and recreate. The recreate leaves out IF NOT EXISTS, so a remaining conflict
              // raises instead of passing quietly. Dropping discards every indexed vector, while
              // the blobs in activity_embeddings stay.
              case e: SQLException if e.getMessage != null && e.getMessage.contains("error during initialization") =>
                logger.warn("Incompatible vec_activities table from previous version — dropping and recreating")
                stmt.execute("DROP TABLE IF EXISTS vec_activities")
                stmt.execute(createVecTable.replace("IF NOT EXISTS ", ""))
            stmt.close()
            _vecReady = true
            logger.debug("Activity vec index initialized")
          }
        } catch {
          case e: Exception =>
            logger.warn("Activity vec index unavailable (text fallback active): {}", e.getMessage)
            _vecReady = false
        }
      case None =>
        logger.debug("No vec extension configured — activity search will use text matching")

  // Loads the vec0 module into this connection unless it is already registered
  private def loadVecExtension(conn: Connection): Unit =
    // Does nothing when no path is configured. The module-list check stops a pooled connection
    // that already has vec0 from loading it again. A load failure is only logged, so the next vec
    // statement is the one that fails.
    vecExtensionPath.foreach { path =>
      try {
        val stmt = conn.createStatement()
        val rs = stmt.executeQuery("SELECT name FROM pragma_module_list WHERE name = 'vec0'")
        val loaded = rs.next()
        rs.close()
        stmt.close()
        if !loaded then
          val loadStmt = conn.prepareStatement("SELECT load_extension(?)")
          loadStmt.setString(1, path)
          loadStmt.execute()
          loadStmt.close()
      } catch {
        case e: SQLException =>
          logger.warn("Failed to load sqlite extension '{}': {} — {}", path, e.getMessage, SqliteExtensionLoader.describe(path))
      }
    }

  /**
   * Returns None when the index is off. recover only logs and rethrows, so the Try stays failed
   * and toOption turns every error into None. Some comes back only when f completes.
   */
  private def runVecOperation[T](f: Connection => T): Option[T] =
    if !_vecReady then None
    else
      Try(pool.withConnection { conn =>
        loadVecExtension(conn)
        f(conn)
      }).recover {
        case e =>
          logger.warn("Vec operation failed: {}", e.getMessage)
          throw e
      }.toOption

  // ---------------------------------------------------------------------------
  // Mapping helpers
  // ---------------------------------------------------------------------------

  private def mapConversation(rs: ResultSet): Conversation =
    // usage_stats_json is read directly, but source_json is read inside try because reading a
    // column the result set lacks throws. This way such rows still map, with no source.
    val usageStatsJson = Option(rs.getString("usage_stats_json"))
    val sourceJson = try Option(rs.getString("source_json")) catch case _: Exception => None
    // A status text that matches no ConversationStatus falls back to Idle. Malformed created_at or
    // updated_at text makes Instant.parse throw, which fails the enclosing Try.
    Conversation(
      id = rs.getString("id"),
      sessionId = rs.getString("session_id"),
      publicKey = rs.getString("public_key"),
      title = rs.getString("title"),
      status = ConversationStatus.values.find(_.toString.equalsIgnoreCase(rs.getString("status"))).getOrElse(ConversationStatus.Idle),
      createdAt = Instant.parse(rs.getString("created_at")),
      updatedAt = Instant.parse(rs.getString("updated_at")),
      activityCount = rs.getInt("activity_count"),
      tokenEstimate = rs.getInt("token_estimate"),
      usageStats = usageStatsJson.flatMap(s => parseJson(s).flatMap(_.as[UsageStats]).toOption),
      source = sourceJson.flatMap(s => parseJson(s).flatMap(_.as[ConversationSource]).toOption)
    )

  private def mapActivity(rs: ResultSet): Activity =
    // metadata_json is parsed once, and each field is read with its own cursor and default: no
    // reasoning loops, no usage stats, truncated false, no finish reason, zero continuation
    // rounds. input_json that cannot be parsed or decoded becomes unknownActivityInput.
    val inputJson = rs.getString("input_json")
    val enrichJson = Option(rs.getString("enrichment_json"))
    val metadataJson = Option(rs.getString("metadata_json"))
    val metadata = metadataJson.flatMap(parser.parse(_).toOption)
    // error_json and stop_reason are read inside try, so a result set without those columns maps
    // to None instead of failing.
    val errorJson = try Option(rs.getString("error_json")) catch case _: Exception => None
    val stopReason = try Option(rs.getString("stop_reason")) catch case _: Exception => None
    // finishReason is decoded as Option[String] and then flattened, so a JSON null and a missing
    // key both give None. An unknown status text falls back to Pending.
    Activity(
      id = rs.getString("id"),
      conversationId = rs.getString("conversation_id"),
      input = parseJson(inputJson).flatMap(_.as[ActivityInput]).getOrElse(unknownActivityInput),
      enrichment = enrichJson.flatMap(json => parseJson(json).flatMap(_.as[Enrichment]).toOption),
      conversationContext = Option(rs.getString("conversation_context")),
      reasoningLoops = metadata.flatMap(_.hcursor.downField("reasoningLoops").as[List[ReasoningLoop]].toOption).getOrElse(List.empty),
      response = Option(rs.getString("response")),
      status = ActivityStatus.values.find(_.toString.equalsIgnoreCase(rs.getString("status"))).getOrElse(ActivityStatus.Pending),
      createdAt = Instant.parse(rs.getString("created_at")),
      completedAt = Option(rs.getString("completed_at")).map(Instant.parse),
      usageStats = metadata.flatMap(_.hcursor.downField("usageStats").as[UsageStats].toOption),
      truncated = metadata.flatMap(_.hcursor.get[Boolean]("truncated").toOption).getOrElse(false),
      finishReason = metadata.flatMap(m => m.hcursor.get[Option[String]]("finishReason").toOption.flatten),
      error = errorJson.flatMap(json => parser.parse(json).flatMap(_.as[ErrorInfo]).toOption),
      stopReason = stopReason,
      continuationRounds = metadata.flatMap(_.hcursor.get[Int]("continuationRounds").toOption).getOrElse(0)
    )

  /**
   * Zeroed starting value for updateUsageStats when the row holds no usable stats.
   */
  private def defaultUsageStats: UsageStats =
    UsageStats(0, 0, None)

  /**
   * Used by mapActivity when input_json cannot be decoded, so that one bad column does not fail
   * the whole read.
   */
  private def unknownActivityInput: ActivityInput =
    ActivityInput("unknown", None, Nil)
