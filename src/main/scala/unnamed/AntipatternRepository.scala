/*
 * Stores Antipattern records in a SQLite table, keeps a change history through KnowledgeVersionStore, and
 * offers lookup, paging and two kinds of search over them. migrate must run first: it builds the
 * tables, adds later columns to older databases and sets up the antipatterns_fts full-text index
 * that the writes and searchScored rely on. Each write (save, full update, version bump, delete)
 * changes the row and its history inside one runInTransaction block on a single connection. Save,
 * update and bump then copy the searchable text into antipatterns_fts after the block, while
 * delete removes the FTS row before it. mapRow is the one decoder from a result row to an
 * Antipattern, and toJson builds the embedding-free snapshot stored in history entries.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax.*

import java.sql.{Connection, ResultSet, Types}
import java.time.Instant
import scala.collection.mutable.ListBuffer
import scala.util.Try

/**
 * The pool is only passed in and exposed as getPool; no method here reads it directly. Every
 * method gets its connection through runWithConnection from DatabaseAccess, and writes group their
 * steps with runInTransaction on that same connection.
 */
private[unnamed] class AntipatternRepository(
    val getPool: ConnectionPool
) extends LazyLogging with DatabaseAccess:

  // ----- schema -------------------------------------------------------------

  def migrate(): Unit = runWithConnection { connection =>
    // The CREATE statements all use IF NOT EXISTS, so migrate can run against a new or an existing
    // database. One plain Statement is reused for every step and closed at the end.
    val statement = connection.createStatement()

    statement.execute(
      "\n" +
      "        CREATE TABLE IF NOT EXISTS antipatterns (\n" +
      "          id TEXT PRIMARY KEY,\n" +
      "          version INTEGER NOT NULL,\n" +
      "          name TEXT NOT NULL,\n" +
      "          description TEXT NOT NULL,\n" +
      "          category TEXT NOT NULL,\n" +
      "          model_tags TEXT NOT NULL,\n" +
      "          source TEXT NOT NULL,\n" +
      "          created_at TEXT NOT NULL,\n" +
      "          updated_at TEXT NOT NULL,\n" +
      "          indicators TEXT NOT NULL,\n" +
      "          embedding BLOB,\n" +
      "          severity TEXT NOT NULL,\n" +
      "          consequence TEXT NOT NULL,\n" +
      "          mitigation TEXT NOT NULL,\n" +
      "          alternatives TEXT NOT NULL DEFAULT '[]',\n" +
      "          detection_rate REAL NOT NULL,\n" +
      "          false_positive_rate REAL NOT NULL,\n" +
      "          status TEXT NOT NULL,\n" +
      "          superseded_by TEXT\n" +
      "        )\n" +
      "      "
    )

    // These indexes cover the three optional filters of findPage. The status index also serves the
    // status = 'Active' filters in searchScored, findIdsByIndicator and countActive.
    statement.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_status ON antipatterns(status)")
    statement.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_category ON antipatterns(category)")
    statement.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_severity ON antipatterns(severity)")

    // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given. The 'global'
    // default fills every existing row, and mapRow passes that value to KnowledgeScope.fromTypeAndId
    // together with a NULL scope_id.
    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN scope TEXT NOT NULL DEFAULT 'global'"
    )

    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN scope_id TEXT"
    )

    // This index must come after both ALTERs. On a database created before the scope columns
    // existed, building it earlier would reference missing columns and fail.
    statement.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_scope ON antipatterns(scope, scope_id)")

    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN usage_count INTEGER NOT NULL DEFAULT 0"
    )

    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN last_used TEXT"
    )

    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN embedding_model TEXT"
    )

    // Provenance: id of the source activity; NULL when there is none.
    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN source_activity_id TEXT"
    )

    // This index follows the source_activity_id ALTER for the same reason. It backs the equality
    // lookup in findBySourceActivity.
    statement.execute(
      "CREATE INDEX IF NOT EXISTS idx_antipatterns_activity ON antipatterns(source_activity_id)"
    )

    // The '[]' default gives older rows a valid JSON array, so mapRow decodes their keywords to an
    // empty list instead of falling back.
    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN keywords TEXT NOT NULL DEFAULT '[]'"
    )

    // Provenance: source language; NULL when it is unknown.
    TextSearch.executeIgnoreDuplicateColumn(
      statement,
      "ALTER TABLE antipatterns ADD COLUMN source_language TEXT"
    )

    // The composite primary key allows at most one stored row per (id, version) pair. The extra
    // index on id alone serves lookups of all versions of one item.
    statement.execute(
      "\n" +
      "        CREATE TABLE IF NOT EXISTS antipattern_versions (\n" +
      "          id TEXT NOT NULL,\n" +
      "          version INTEGER NOT NULL,\n" +
      "          name TEXT NOT NULL,\n" +
      "          description TEXT NOT NULL,\n" +
      "          category TEXT NOT NULL,\n" +
      "          indicators TEXT NOT NULL,\n" +
      "          severity TEXT NOT NULL,\n" +
      "          consequence TEXT NOT NULL,\n" +
      "          mitigation TEXT NOT NULL,\n" +
      "          detection_rate REAL NOT NULL,\n" +
      "          status TEXT NOT NULL,\n" +
      "          changed_at TEXT NOT NULL,\n" +
      "          change_reason TEXT,\n" +
      "          PRIMARY KEY (id, version)\n" +
      "        )\n" +
      "      "
    )

    statement.execute("CREATE INDEX IF NOT EXISTS idx_antipattern_versions_id ON antipattern_versions(id)")

    // The FTS table keeps its own copy of the six listed columns, keyed by antipatterns' rowid. Its column order is the order of the bm25 weights in
    // searchScored and of the pairs passed by syncFts.
    try {
      statement.execute(
        "\n" +
        "          CREATE VIRTUAL TABLE IF NOT EXISTS antipatterns_fts USING fts5(\n" +
        "            name, description, mitigation, indicators, consequence, keywords,\n" +
        "          )\n" +
        "        "
      )
      // An older table without the keywords column fails this read and is rebuilt below.
      statement.execute("SELECT keywords FROM antipatterns_fts LIMIT 0")
    } catch
      // Any SQLException from the first create or the column check drops antipatterns_fts and
      // creates it again without IF NOT EXISTS. That leaves the virtual table with exactly the six
      // columns the rest of this class uses, refilled from every stored row, and the debug line
      // reports it as the keywords migration.
      case e: java.sql.SQLException =>
        try {
          statement.execute("DROP TABLE IF EXISTS antipatterns_fts")
          statement.execute(
            "\n" +
            "              CREATE VIRTUAL TABLE antipatterns_fts USING fts5(\n" +
            "                name, description, mitigation, indicators, consequence, keywords,\n" +
            "              )\n" +
            "            "
          )
          val resultSet = statement.executeQuery("SELECT * FROM antipatterns")
          val rows = Iterator.continually(resultSet).takeWhile(_.next()).map(mapRow).toList
          resultSet.close()
          rows.foreach(syncFts(connection, _))
          logger.debug("Migrated antipatterns_fts to include keywords column")
        } catch
          // When the rebuild also fails, the error is only logged, so migrate still returns
          // normally and closes the statement. searchScored and the save, update and bump paths
          // then meet the missing table inside their own SQLException catches.
          case e2: java.sql.SQLException =>
            logger.debug(s"FTS5 table antipatterns_fts migration failed: ${e2.getMessage}")

    statement.close()
  }

  // ----- public API ---------------------------------------------------------

  def trySave(p: Antipattern, changeReason: Option[String]): Try[Unit] = Try(runSave(p, changeReason))

  def findById(id: String): Option[Antipattern] =
    runWithConnection { connection =>
      // No status filter is applied, so Inactive and superseded rows are returned too.
      val statement = connection.prepareStatement("SELECT * FROM antipatterns WHERE id = ?")
      statement.setString(1, id)
      val resultSet = statement.executeQuery()
      val result = if resultSet.next() then Some(mapRow(resultSet)) else None
      resultSet.close()
      statement.close()
      result
    }

  def findPage(
      status: Option[KnowledgeStatus],
      category: Option[String],
      severity: Option[AntipatternSeverity],
      limit: Int,
      offset: Int
  ): (List[Antipattern], Int) =
    runWithConnection { connection =>
      // Each present filter adds one placeholder. The list keeps the order status, category,
      // severity, and both binding passes below follow that same order, so parameter positions
      // line up.
      val conditions = List(
        status.map(_ => "status = ?"),
        category.map(_ => "category = ?"),
        severity.map(_ => "severity = ?")
      ).flatten

      val whereClause = if conditions.nonEmpty then "WHERE " + conditions.mkString(" AND ") else ""

      // The count uses the same WHERE clause but no LIMIT or OFFSET. total is therefore the number
      // of all matching rows, not the size of the returned page.
      val countStatement = connection.prepareStatement(s"SELECT COUNT(*) FROM antipatterns $whereClause")
      var index = 1
      status.foreach { s => countStatement.setString(index, s.toString); index += 1 }
      category.foreach { c => countStatement.setString(index, c); index += 1 }
      severity.foreach { s => countStatement.setString(index, s.toString); index += 1 }
      val countSet = countStatement.executeQuery()
      val total = if countSet.next() then countSet.getInt(1) else 0
      countSet.close()
      countStatement.close()

      val dataStatement = connection.prepareStatement(
        s"SELECT * FROM antipatterns $whereClause ORDER BY updated_at DESC LIMIT ? OFFSET ?"
      )
      // The counter restarts at 1 for the second statement. Example: with status and severity set
      // and no category, the clause is "WHERE status = ? AND severity = ?", which binds 1 and 2;
      // limit then goes to position 3 and offset to 4.
      index = 1
      status.foreach { s => dataStatement.setString(index, s.toString); index += 1 }
      category.foreach { c => dataStatement.setString(index, c); index += 1 }
      severity.foreach { s => dataStatement.setString(index, s.toString); index += 1 }
      dataStatement.setInt(index, limit); index += 1
      dataStatement.setInt(index, offset)
      val dataSet = dataStatement.executeQuery()
      // Rows come back newest updated_at first. Every row goes through mapRow, so a malformed
      // created_at or updated_at throws and fails the whole page.
      val items = Iterator.continually(dataSet).takeWhile(_.next()).map(mapRow).toList
      dataSet.close()
      dataStatement.close()

      (items, total)
    }

  /**
   * Both the FTS removal and the transactional delete run inside the Try, so an SQLException from
   * either becomes a Failure.
   */
  def tryDelete(id: String): Try[Boolean] = Try(runDelete(id))

  def trySetStatus(id: String, status: KnowledgeStatus, now: Instant): Try[Boolean] =
    Try(runWithConnection { connection =>
      // Only status and updated_at change. The version stays the same, no history entry is written
      // and antipatterns_fts is not touched, since status is not one of its columns.
      val statement = connection.prepareStatement(
        "UPDATE antipatterns SET status = ?, updated_at = ? WHERE id = ?"
      )
      statement.setString(1, status.toString)
      statement.setString(2, now.toString)
      statement.setString(3, id)
      val affected = statement.executeUpdate()
      statement.close()
      affected > 0
    })

  /**
   * Full item UPDATE — overwrites all item columns from `p` and records a change-history entry
   * with `changeReason`.
   */
  def tryUpdate(p: Antipattern, changeReason: Option[String]): Try[Boolean] = Try(runUpdate(p, changeReason))

  /**
   * Version-bump UPDATE — changes only revision-worthy columns (indicators, keywords, mitigation,
   * embedding, embedding_model, version, updated_at) and records a revision-history entry via
   * `KnowledgeVersionStore.recordUpdated` with the provided `reason`.
   */
  def tryBumpVersion(p: Antipattern, reason: Option[String]): Try[Boolean] = Try(runBumpVersion(p, reason))

  /** Antipatterns whose `source_activity_id` is the given activity id. */
  def findBySourceActivity(activityId: String): List[Antipattern] =
    runWithConnection { connection =>
      // Rows of every status are returned, in no set order; the result is an empty list when the
      // activity has none.
      val statement = connection.prepareStatement(
        "SELECT * FROM antipatterns WHERE source_activity_id = ?"
      )
      statement.setString(1, activityId)
      val resultSet = statement.executeQuery()
      val items = Iterator.continually(resultSet).takeWhile(_.next()).map(mapRow).toList
      resultSet.close()
      statement.close()
      items
    }

  /**
   * Look up an antipattern by its exact name. The column has no unique constraint so duplicates
   * can exist; the first match is returned. Returns `None` when no row matches.
   */
  def findByName(name: String): Option[Antipattern] =
    runWithConnection { connection =>
      // There is no ORDER BY, so when names repeat, the row returned is whichever one SQLite reads
      // first.
      val statement = connection.prepareStatement("SELECT * FROM antipatterns WHERE name = ? LIMIT 1")
      statement.setString(1, name)
      val resultSet = statement.executeQuery()
      val result = if resultSet.next() then Some(mapRow(resultSet)) else None
      resultSet.close()
      statement.close()
      result
    }

  /**
   * BM25 keyword search via FTS5 with column weights (name×5, description×2, mitigation×1,
   * indicators×10, consequence×3, keywords×12). Scores are negated so that higher is better.
   */
  def searchScored(query: String, limit: Int): List[(String, Double)] =
    // A blank query returns at once without opening a connection.
    if query.isBlank then List.empty
    else
      runWithConnection { connection =>
        val sanitized = toFtsQuery(query)
        // FTS5 bm25 gives lower, more negative values to better matches, so ORDER BY score
        // ascending puts the best first. Example: raw scores -8.5 and -2.0 come back as (id, 8.5)
        // then (id, 2.0). LIMIT applies after the Active filter.
        val statement = connection.prepareStatement(
          "\n          SELECT a.id, bm25(antipatterns_fts, 5.0, 2.0, 1.0, 10.0, 3.0, 12.0) as score\n          FROM antipatterns_fts \n          JOIN antipatterns a ON antipatterns_fts.rowid = a.rowid\n          WHERE antipatterns_fts MATCH ?\n          AND a.status = 'Active'\n          ORDER BY score\n          LIMIT ?\n        "
        )
        statement.setString(1, sanitized)
        statement.setInt(2, limit)
        try {
          val resultSet = statement.executeQuery()
          val buffer = ListBuffer[(String, Double)]()
          while resultSet.next() do {
            val id = resultSet.getString("id")
            val score = -resultSet.getDouble("score")
            buffer += ((id, score))
          }
          resultSet.close()
          buffer.toList
        } catch {
          // A missing FTS table or a query the MATCH parser rejects both end here, and the caller
          // gets an empty list rather than an error.
          case e: java.sql.SQLException =>
            logger.debug(s"FTS5 search failed (table may not exist): ${e.getMessage}")
            List.empty
        } finally statement.close()
      }

  /** Ids of active antipatterns having an indicator that occurs in the normalized response. */
  def findIdsByIndicator(response: String, limit: Int): List[String] =
    if response.isBlank then List.empty
    else {
      // The response is normalized once, before any row is read, and reused for every indicator
      // test.
      val responseNormalized = TextSearch.normalizeText(response)

      runWithConnection { connection =>
        val statement = connection.prepareStatement(
          "SELECT id, indicators FROM antipatterns WHERE status = 'Active'"
        )
        try {
          val resultSet = statement.executeQuery()
          // Iterator.continually makes the scan lazy. take(limit) stops reading the cursor once
          // limit ids have matched, so later Active rows are never decoded. Each row counts once,
          // however many of its indicators match.
          val matches = Iterator.continually(resultSet).takeWhile(_.next())
            .flatMap { rs =>
              val indicatorsJson = rs.getString("indicators")
              decode[List[String]](indicatorsJson) match {
                case Right(indicators) =>
                  if indicators.exists(i => TextSearch.containsWord(responseNormalized, i)) then Some(rs.getString("id"))
                  else None
                // A row whose indicators column is not a JSON string array is skipped and the scan
                // continues with the next row.
                case Left(error) =>
                  logger.debug(
                    s"Skipping antipattern ${rs.getString("id")} in indicator search - undecodable indicators: ${error.getMessage}"
                  )
                  None
              }
            }
            .take(limit)
            .toList
          resultSet.close()
          matches
        } catch {
          case e: java.sql.SQLException =>
            logger.debug(s"Indicator search failed: ${e.getMessage}")
            List.empty
        } finally statement.close()
      }
    }

  /** Count of all active (status = 'Active') antipatterns, regardless of scope. */
  def countActive(): Int = runWithConnection { connection =>
    val statement = connection.createStatement()
    val resultSet = statement.executeQuery("SELECT COUNT(*) FROM antipatterns WHERE status = 'Active'")
    val count = if resultSet.next() then resultSet.getInt(1) else 0
    resultSet.close()
    statement.close()
    count
  }

  // ----- internals ----------------------------------------------------------

  private def syncFts(connection: Connection, p: Antipattern): Unit =
    // The FTS columns get flat text rather than the JSON stored in antipatterns. Example:
    // indicators ["retry loop", "no backoff"] become "retry loop; no backoff", and keywords
    // ["cache", "ttl"] become "cache ttl".
    TextSearch.replaceRowById(
      connection,
      "antipatterns",
      "antipatterns_fts",
      p.id,
      Seq("name" -> p.name,
      "description" -> p.description,
      "mitigation" -> p.mitigation,
      "indicators" -> p.indicators.mkString("; "),
      "consequence" -> p.consequence,
      "keywords" -> p.keywords.mkString(" "))
    )

  /** JSON snapshot of `p` for the change-history log, with `embedding` left out (always `None`). */
  private def toJson(p: Antipattern): String =
    // Each field is copied by name except embedding. A field added to Antipattern appears in
    // history snapshots only once it is also passed here.
    Antipattern(
      id = p.id,
      version = p.version,
      name = p.name,
      description = p.description,
      category = p.category,
      modelTags = p.modelTags,
      source = p.source,
      createdAt = p.createdAt,
      updatedAt = p.updatedAt,
      indicators = p.indicators,
      keywords = p.keywords,
      embedding = None,
      embeddingModel = p.embeddingModel,
      severity = p.severity,
      consequence = p.consequence,
      mitigation = p.mitigation,
      detectionRate = p.detectionRate,
      falsePositiveRate = p.falsePositiveRate,
      status = p.status,
      supersededBy = p.supersededBy,
      scope = p.scope,
      usageCount = p.usageCount,
      lastUsed = p.lastUsed,
      sourceActivityId = p.sourceActivityId,
      sourceLanguage = p.sourceLanguage
    ).asJson.noSpaces

  // Undecodable or unreadable columns fall back to defaults.
  private def mapRow(resultSet: ResultSet): Antipattern =
    // Only created_at and updated_at have no fallback: Instant.parse throws on a bad value and the
    // whole read fails. An unknown severity string becomes Medium and an unknown status becomes
    // Active. JDBC getInt reads a NULL usage_count as 0, and a NULL embedding becomes None.
    Antipattern(
      id = resultSet.getString("id"),
      version = resultSet.getInt("version"),
      name = resultSet.getString("name"),
      description = resultSet.getString("description"),
      category = resultSet.getString("category"),
      modelTags = decode[List[ModelTag]](resultSet.getString("model_tags")).getOrElse(List.empty),
      source = decode[KnowledgeSource](resultSet.getString("source"))
        .getOrElse(KnowledgeSource.fromString("unknown")),
      createdAt = Instant.parse(resultSet.getString("created_at")),
      updatedAt = Instant.parse(resultSet.getString("updated_at")),
      indicators = decode[List[String]](resultSet.getString("indicators")).getOrElse(List.empty),
      keywords = Try(decode[List[String]](resultSet.getString("keywords")).getOrElse(List.empty))
        .getOrElse(List.empty),
      embedding = Option(resultSet.getBytes("embedding")).map(decodeEmbedding),
      embeddingModel = Try(Option(resultSet.getString("embedding_model"))).getOrElse(None),
      severity = AntipatternSeverity.values.find(_.toString == resultSet.getString("severity")).getOrElse(AntipatternSeverity.Medium),
      consequence = resultSet.getString("consequence"),
      mitigation = resultSet.getString("mitigation"),
      detectionRate = resultSet.getFloat("detection_rate"),
      falsePositiveRate = resultSet.getFloat("false_positive_rate"),
      status = KnowledgeStatus.values.find(_.toString == resultSet.getString("status"))
        .getOrElse(KnowledgeStatus.Active),
      supersededBy = Option(resultSet.getString("superseded_by")),
      scope = Try(KnowledgeScope.fromTypeAndId(resultSet.getString("scope"), Option(resultSet.getString("scope_id"))))
        .getOrElse(KnowledgeScope.Global),
      usageCount = Try(resultSet.getInt("usage_count")).getOrElse(0),
      lastUsed = Try(Option(resultSet.getString("last_used")).map(Instant.parse)).getOrElse(None),
      sourceActivityId = Try(Option(resultSet.getString("source_activity_id"))).getOrElse(None),
      sourceLanguage = Try(Option(resultSet.getString("source_language"))).getOrElse(None)
    )

  private def runSave(p: Antipattern, changeReason: Option[String]): Unit = runWithConnection { connection =>
    // The old row is read inside the transaction and before the INSERT OR REPLACE, because
    // writeHistory needs its version and its snapshot once the row has been overwritten.
    runInTransaction(connection) {
      val previous = selectById(connection, p.id)

      // INSERT OR REPLACE removes any row with the same id and inserts a fresh one. All 26 columns
      // are listed so that no stored value silently falls back to a column default. The
      // placeholder order below must match this column list.
      val statement = connection.prepareStatement(
        "\n" +
        "          INSERT OR REPLACE INTO antipatterns (\n" +
        "            id, version, name, description, category, model_tags, source,\n" +
        "            created_at, updated_at, indicators, embedding, severity,\n" +
        "            consequence, mitigation, detection_rate,\n" +
        "            false_positive_rate, status, superseded_by, source_activity_id, keywords,\n" +
        "            embedding_model, usage_count, last_used, scope, scope_id, source_language\n" +
        "          ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
        "        "
      )

      statement.setString(1, p.id)
      statement.setInt(2, p.version)
      statement.setString(3, p.name)
      statement.setString(4, p.description)
      statement.setString(5, p.category)
      statement.setString(6, p.modelTags.asJson.noSpaces)
      statement.setString(7, p.source.asJson.noSpaces)
      statement.setString(8, p.createdAt.toString)
      statement.setString(9, p.updatedAt.toString)
      statement.setString(10, p.indicators.asJson.noSpaces)
      // An embedding is stored as bytes from encodeEmbedding, and None as SQL NULL, which mapRow
      // reads back as None.
      p.embedding match
        case Some(emb) => statement.setBytes(11, encodeEmbedding(emb))
        case None => statement.setNull(11, Types.BLOB)
      statement.setString(12, p.severity.toString)
      statement.setString(13, p.consequence)
      statement.setString(14, p.mitigation)
      statement.setFloat(15, p.detectionRate)
      statement.setFloat(16, p.falsePositiveRate)
      statement.setString(17, p.status.toString)
      p.supersededBy match
        case Some(v) => statement.setString(18, v)
        case None => statement.setNull(18, Types.VARCHAR)
      p.sourceActivityId match
        case Some(v) => statement.setString(19, v)
        case None => statement.setNull(19, Types.VARCHAR)
      statement.setString(20, p.keywords.asJson.noSpaces)
      p.embeddingModel match
        case Some(v) => statement.setString(21, v)
        case None => statement.setNull(21, Types.VARCHAR)
      statement.setInt(22, p.usageCount)
      p.lastUsed match
        case Some(v) => statement.setString(23, v.toString)
        case None => statement.setNull(23, Types.VARCHAR)
      // The scope is split into a type string and an optional id. mapRow rejoins the pair through
      // KnowledgeScope.fromTypeAndId.
      val (scopeStr, scopeIdOpt) = KnowledgeScope.scopeToPair(p.scope)
      statement.setString(24, scopeStr)
      scopeIdOpt match
        case Some(v) => statement.setString(25, v)
        case None => statement.setNull(25, Types.VARCHAR)
      p.sourceLanguage match
        case Some(v) => statement.setString(26, v)
        case None => statement.setNull(26, Types.VARCHAR)
      statement.executeUpdate()
      statement.close()
      // History is written on the same connection inside the same transaction, so the row change
      // and its audit entry share one transaction.
      writeHistory(connection, p, previous, changeReason)
    }
    // FTS sync runs outside the transaction — a failure here must not roll it back.
    try {
      syncFts(connection, p)
    } catch {
      case e: java.sql.SQLException =>
        logger.debug(s"FTS sync failed for antipattern ${p.id}: ${e.getMessage}")
    }
  }

  // First write of an id records a creation; a version bump records an update carrying the
  // superseded state; any other re-save records nothing.
  private def writeHistory(
      connection: Connection,
      p: Antipattern,
      previous: Option[Antipattern],
      changeReason: Option[String]
  ): Unit = previous match {
    case None =>
      KnowledgeVersionStore.tryRecord(
        KnowledgeVersionStore.recordCreated(connection, "antipattern", p.id, p.name, p.version, changeReason)
      )
    // Example: stored version 3 and saved version 4 record an update carrying the JSON of version
    // 3 and the name of the new record.
    case Some(prev) if p.version > prev.version =>
      KnowledgeVersionStore.tryRecord(
        KnowledgeVersionStore.recordUpdated(connection, "antipattern", p.id, p.name, p.version, toJson(prev), changeReason)
      )
    // A save with the same or a lower version still overwrites the row but records nothing.
    case Some(_) => ()
  }

  /**
   * Revision persist: single UPDATE statement + FTS sync.
   *
   * Changes only the revision-worthy columns (`indicators`, `keywords`, `mitigation`, `embedding`,
   * `embedding_model`, `version`, `updated_at`) of rows that are not `Inactive`, and records the
   * prior state as a revision-history entry.
   */
  private def runBumpVersion(p: Antipattern, reason: Option[String]): Boolean =
    runWithConnection { connection =>
      // runInTransaction returns the block's Boolean. It is false when no row with this id exists
      // or the row is Inactive, and then the FTS step is skipped.
      val updated = runInTransaction(connection) {
        bumpVersion(connection, p, reason)
      }
      if updated then
        // FTS indexes name/description/mitigation/indicators/consequence/keywords — `indicators` and
        // `mitigation` are revised here, so the index must follow.
        val statement = connection.prepareStatement("SELECT * FROM antipatterns WHERE id = ?")
        try {
          statement.setString(1, p.id)
          val resultSet = statement.executeQuery()
          try {
            if resultSet.next() then {
              // The row is read back instead of reusing p, because the UPDATE keeps the stored
              // name, description and consequence and computes the version in SQL. The index
              // therefore gets the stored text. If the row is gone by now, nothing is synced.
              try syncFts(connection, mapRow(resultSet))
              catch {
                case e: java.sql.SQLException =>
                  logger.debug(s"FTS sync failed for antipattern ${p.id}: ${e.getMessage}")
              }
            } else ()
          } finally resultSet.close()
        } finally statement.close()
      else ()
      updated
    }

  /**
   * p.version is ignored: the new version is always the stored one plus one. Only the columns set
   * below come from p.
   */
  private def bumpVersion(connection: Connection, p: Antipattern, reason: Option[String]): Boolean =
    // Prior item state, read before the UPDATE overwrites it, is what the revision captures.
    val previous = selectById(connection, p.id)
    // The status guard leaves Inactive rows untouched: executeUpdate then returns 0 and no
    // revision is recorded. Example: a stored Active row at version 2 becomes version 3.
    val statement = connection.prepareStatement(
      "\n" +
      "          UPDATE antipatterns SET\n" +
      "            indicators = ?, keywords = ?, mitigation = ?,\n" +
      "            embedding = ?, embedding_model = ?, version = version + 1, updated_at = ?\n" +
      "          WHERE id = ? AND status <> 'Inactive'\n" +
      "        "
    )
    statement.setString(1, p.indicators.asJson.noSpaces)
    statement.setString(2, p.keywords.asJson.noSpaces)
    statement.setString(3, p.mitigation)
    p.embedding match
      case Some(emb) => statement.setBytes(4, encodeEmbedding(emb))
      case None => statement.setNull(4, Types.BLOB)
    p.embeddingModel match
      case Some(v) => statement.setString(5, v)
      case None => statement.setNull(5, Types.VARCHAR)
    statement.setString(6, p.updatedAt.toString)
    statement.setString(7, p.id)
    val updated = statement.executeUpdate()
    statement.close()
    // A revision is recorded only when a row changed and a prior state was read. The update and
    // its revision share the caller's transaction.
    if updated > 0 then
      previous.foreach(prev =>
        KnowledgeVersionStore.tryRecord(recordRevision(connection, p, prev, reason))
      )
    else ()
    updated > 0

  private def recordRevision(
      connection: Connection,
      current: Antipattern,
      previous: Antipattern,
      reason: Option[String]
  ): Unit =
    // previous.version + 1 equals the version the UPDATE just stored, since both start from the
    // same row. Example: previous version 2 gives an entry for version 3 holding the JSON of
    // version 2. The name comes from previous because a bump never changes it.
    KnowledgeVersionStore.recordUpdated(
      connection,
      "antipattern",
      current.id,
      previous.name,
      previous.version + 1,
      toJson(previous),
      reason
    )

  private def runUpdate(p: Antipattern, changeReason: Option[String]): Boolean =
    runWithConnection { connection =>
      val updated = runInTransaction(connection) {
        updateRow(connection, p, changeReason)
      }
      // updateRow wrote every indexed column from p, so p itself is the correct FTS content. The
      // sync runs only when a row was actually updated.
      if updated then
        try {
          syncFts(connection, p)
        } catch {
          case e: java.sql.SQLException =>
            logger.debug(s"FTS sync failed for antipattern ${p.id}: ${e.getMessage}")
        }
      else ()
      updated
    }

  /**
   * Full-item UPDATE. Overwrites the item's columns from `p` and, when a row was updated, writes
   * the history entry for the change.
   */
  private def updateRow(connection: Connection, p: Antipattern, changeReason: Option[String]): Boolean =
    // The version is written exactly as given, not incremented. writeHistory then records an
    // update only when p.version is above the stored version, and nothing for an equal or lower
    // one.
    val previous = selectById(connection, p.id)
    // There is no status guard, unlike bumpVersion, and a missing id updates nothing and inserts
    // nothing, unlike trySave. created_at is overwritten from p as well.
    val statement = connection.prepareStatement(
      "\n" +
      "          UPDATE antipatterns SET\n" +
      "            version = ?, name = ?, description = ?, category = ?, model_tags = ?, source = ?,\n" +
      "            created_at = ?, updated_at = ?, indicators = ?, embedding = ?, severity = ?,\n" +
      "            consequence = ?, mitigation = ?, detection_rate = ?, false_positive_rate = ?,\n" +
      "            status = ?, superseded_by = ?, source_activity_id = ?, keywords = ?,\n" +
      "            embedding_model = ?, usage_count = ?, last_used = ?, scope = ?, scope_id = ?, source_language = ?\n" +
      "          WHERE id = ?\n" +
      "        "
    )

    statement.setInt(1, p.version)
    statement.setString(2, p.name)
    statement.setString(3, p.description)
    statement.setString(4, p.category)
    statement.setString(5, p.modelTags.asJson.noSpaces)
    statement.setString(6, p.source.asJson.noSpaces)
    statement.setString(7, p.createdAt.toString)
    statement.setString(8, p.updatedAt.toString)
    statement.setString(9, p.indicators.asJson.noSpaces)
    p.embedding match
      case Some(emb) => statement.setBytes(10, encodeEmbedding(emb))
      case None => statement.setNull(10, Types.BLOB)
    statement.setString(11, p.severity.toString)
    statement.setString(12, p.consequence)
    statement.setString(13, p.mitigation)
    statement.setFloat(14, p.detectionRate)
    statement.setFloat(15, p.falsePositiveRate)
    statement.setString(16, p.status.toString)
    p.supersededBy match
      case Some(v) => statement.setString(17, v)
      case None => statement.setNull(17, Types.VARCHAR)
    p.sourceActivityId match
      case Some(v) => statement.setString(18, v)
      case None => statement.setNull(18, Types.VARCHAR)
    statement.setString(19, p.keywords.asJson.noSpaces)
    p.embeddingModel match
      case Some(v) => statement.setString(20, v)
      case None => statement.setNull(20, Types.VARCHAR)
    statement.setInt(21, p.usageCount)
    p.lastUsed match
      case Some(v) => statement.setString(22, v.toString)
      case None => statement.setNull(22, Types.VARCHAR)
    val (scopeStr, scopeIdOpt) = KnowledgeScope.scopeToPair(p.scope)
    statement.setString(23, scopeStr)
    scopeIdOpt match
      case Some(v) => statement.setString(24, v)
      case None => statement.setNull(24, Types.VARCHAR)
    p.sourceLanguage match
      case Some(v) => statement.setString(25, v)
      case None => statement.setNull(25, Types.VARCHAR)

    // Position 26 is the WHERE id, after the 25 SET values.
    statement.setString(26, p.id)
    val updated = statement.executeUpdate()
    statement.close()
    if updated > 0 then writeHistory(connection, p, previous, changeReason)
    updated > 0

  /**
   * The nested try/finally blocks close the result set and the statement even when mapRow throws.
   * Callers pass their transaction's connection, so the read sees that transaction's state.
   */
  private def selectById(connection: Connection, id: String): Option[Antipattern] =
    val statement = connection.prepareStatement("SELECT * FROM antipatterns WHERE id = ?")
    try {
      statement.setString(1, id)
      val resultSet = statement.executeQuery()
      try {
        if resultSet.next() then Some(mapRow(resultSet)) else None
      } finally resultSet.close()
    } finally statement.close()

  private def deleteRow(connection: Connection, id: String): Boolean =
    val statement = connection.prepareStatement("DELETE FROM antipatterns WHERE id = ?")
    statement.setString(1, id)
    val affected = statement.executeUpdate()
    statement.close()
    // The version history is deleted whether or not a row was removed, and before the Boolean
    // result is formed.
    KnowledgeVersionStore.tryRecord(KnowledgeVersionStore.deleteItemVersions(connection, "antipattern", id))
    affected > 0

  // Removes the FTS row first, then the item and its version history in one transaction.
  private def runDelete(id: String): Boolean = runWithConnection { connection =>
    // The FTS removal runs while the item row still exists and outside the transaction, so it is
    // not undone if the transactional delete later fails.
    TextSearch.deleteRowById(connection, "antipatterns", "antipatterns_fts", id)
    runInTransaction(connection) { deleteRow(connection, id) }
  }
