/*
 * Persists knowledge entities in SQLite and reads them back, keeping each entity's statements in a
 * child table and a full-text row over its name, aliases, type and statement text. Writes follow
 * one path: load the prior row, write the entity row, delete and re-insert all of its statements,
 * and record an audit entry from the old and new versions, all inside runInTransaction. The
 * full-text row is then refreshed on the same connection outside that transaction, where a failure
 * is only logged. Reads pair readEntity for the row with loadStatements for the children on the
 * shared open connection. The public try* methods wrap the private writers so that exceptions come
 * back as Failure, and createSchema must run before any other call.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.*
import io.circe.syntax.EncoderOps

import java.sql.Types
import java.time.Instant
import scala.util.Try

/**
 * SQLite-backed store for knowledge entities and their statements.
 *
 * Schema:
 * - KNOWLEDGE_ENTITIES: full entity records with embedding blob
 * - KNOWLEDGE_STATEMENTS: child table of reified facts, FK to entities
 * - ENTITIES_FTS: FTS5 virtual table indexed on name, aliases, entity_type, statements_text
 */
class KnowledgeStore(pool: ConnectionPool)
  extends LazyLogging with DatabaseAccess:

  /**
   * Supplies the pool that DatabaseAccess uses for withConnection and runInTransaction.
   */
  override protected def getPool: ConnectionPool = pool

  /**
   * Inserts or fully replaces the entity. Any exception thrown inside doSave, including a failed
   * transaction, becomes a Failure. The Option is passed through unchanged to the audit calls.
   */
  def trySave(entity: Entity, changeReason: Option[String]): Try[Unit] = Try(doSave(entity, changeReason))

  /**
   * Exact id lookup that returns the entity with its statements attached. None when no row has
   * that id.
   */
  def findById(id: String): Option[Entity] =
    withConnection: conn =>
      val stmt = conn.prepareStatement("SELECT * FROM knowledge_entities WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val result = if rs.next() then
        val entity = readEntity(rs)
        // readEntity always leaves statements empty, so the children are loaded here on the same
        // connection before it closes.
        Some(entity.copy(statements = loadStatements(conn, entity.id)))
      else None
      rs.close()
      stmt.close()
      result

  /**
   * Matches the name case-insensitively and only among rows whose status text is exactly 'Active'.
   * LIMIT 1 without ORDER BY means that if several rows match, which one is returned is
   * unspecified.
   */
  def findActiveByName(name: String): Option[Entity] =
    withConnection: conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM knowledge_entities WHERE LOWER(name) = LOWER(?) AND status = 'Active' LIMIT 1")
      stmt.setString(1, name)
      val rs = stmt.executeQuery()
      val result = if rs.next() then
        val entity = readEntity(rs)
        Some(entity.copy(statements = loadStatements(conn, entity.id)))
      else None
      rs.close()
      stmt.close()
      result

  /**
   * Same case-insensitive name match as findActiveByName but with no status filter, so superseded
   * or inactive entities can also be returned.
   */
  def findByName(name: String): Option[Entity] =
    withConnection: conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM knowledge_entities WHERE LOWER(name) = LOWER(?) LIMIT 1")
      stmt.setString(1, name)
      val rs = stmt.executeQuery()
      val result = if rs.next() then
        val entity = readEntity(rs)
        Some(entity.copy(statements = loadStatements(conn, entity.id)))
      else None
      rs.close()
      stmt.close()
      result

  /**
   * Returns every entity linked to the activity id. Unlike the other finders it never calls
   * loadStatements, so each entity's statements list is empty.
   */
  def findBySourceActivity(activityId: String): List[Entity] =
    withConnection: conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM knowledge_entities WHERE source_activity_id = ?")
      stmt.setString(1, activityId)
      val rs = stmt.executeQuery()
      val results = Iterator.continually(rs).takeWhile(_.next()).map(readEntity).toList
      rs.close()
      stmt.close()
      results

  /**
   * Returns one page of entities, newest updated_at first, together with the total number of rows
   * matching the same filters, so callers can page with limit and offset.
   */
  def listEntities(status: Option[KnowledgeStatus], entityType: Option[EntityType], limit: Int, offset: Int): (List[Entity], Int) =
    withConnection: conn =>
      // Each filter adds a placeholder only when its Option is defined, and the binding below must
      // follow the same order: status first, then entity type.
      val filters = Seq(
        status.map(_ => "status = ?"),
        entityType.map(_ => "entity_type = ?"))
      val whereClause = filters.flatten match
        case parts if parts.nonEmpty => "WHERE " + parts.mkString(" AND ")
        case _                       => ""

      // The count query reuses whereClause without LIMIT/OFFSET, so total covers all matching
      // rows, not just this page.
      val countStmt = conn.prepareStatement(s"SELECT COUNT(*) FROM knowledge_entities $whereClause")
      // idx tracks the next placeholder position. For example, with only entityType set, the type
      // binds to 1; in the page query limit then takes 2 and offset 3.
      var idx = 1
      status.foreach: s =>
        countStmt.setString(idx, s.toString); idx += 1
      entityType.foreach: et =>
        countStmt.setString(idx, EntityType.encode(et)); idx += 1
      val countRs = countStmt.executeQuery()
      val total = if countRs.next() then countRs.getInt(1) else 0
      countRs.close()
      countStmt.close()

      val stmt = conn.prepareStatement(
        s"SELECT * FROM knowledge_entities $whereClause ORDER BY updated_at DESC LIMIT ? OFFSET ?")
      // Reset because the page query is a new statement whose placeholders start again at 1.
      idx = 1
      status.foreach: s =>
        stmt.setString(idx, s.toString); idx += 1
      entityType.foreach: et =>
        stmt.setString(idx, EntityType.encode(et)); idx += 1
      stmt.setInt(idx, limit); idx += 1
      stmt.setInt(idx, offset)
      val rs = stmt.executeQuery()
      val entities = Iterator.continually(rs).takeWhile(_.next()).map: row =>
        val entity = readEntity(row)
        entity.copy(statements = loadStatements(conn, entity.id))
      .toList
      rs.close()
      stmt.close()
      (entities, total)

  /**
   * Success(false) means no entity row had that id; exceptions become Failure.
   */
  def tryDelete(id: String): Try[Boolean] = Try(deleteById(id))

  /**
   * Changes only status and updated_at. The version, statements, full-text row and audit log are
   * left as they are.
   */
  def tryUpdateStatus(id: String, status: KnowledgeStatus, instant: Instant): Try[Boolean] =
    Try(updateStatus(status, instant, id))

  /**
   * Success(false) when no row with the entity's id exists, in which case nothing else is written.
   */
  def tryUpdate(entity: Entity, changeReason: Option[String]): Try[Boolean] = Try(updateAndSync(entity, changeReason))

  /**
   * Patches aliases, embedding and statements, bumps the version, and refreshes the full-text row
   * from the stored entity.
   */
  def tryPatchMetadata(entity: Entity, changeReason: Option[String]): Try[Boolean] = Try(patchMetadata(entity, changeReason))

  /**
   * Full-text search over active entities, returning id and relevance pairs with the best match
   * first and at most limit results. A blank query returns nothing without opening a connection.
   */
  def searchFts(query: String, limit: Int): List[(String, Double)] =
    if query.isBlank then return List.empty
    withConnection: conn =>
      // The raw text is converted by toFtsQuery before it is bound to MATCH.
      val ftsQuery = toFtsQuery(query)
      // bm25 weights follow the FTS5 column order: name 10, aliases 5, entity_type 1,
      // statements_text 3, so name hits dominate. bm25 gives lower values for better matches, so
      // ascending ORDER BY puts the best first.
      val stmt = conn.prepareStatement(
        """
          SELECT e.id, bm25(entities_fts, 10.0, 5.0, 1.0, 3.0) as score
          FROM entities_fts 
          JOIN knowledge_entities e ON entities_fts.rowid = e.rowid
          WHERE entities_fts MATCH ?
          AND e.status = 'Active'
          ORDER BY score
          LIMIT ?
        """)
      stmt.setString(1, ftsQuery)
      stmt.setInt(2, limit)
      try
        val rs = stmt.executeQuery()
        val results = scala.collection.mutable.ListBuffer[(String, Double)]()
        // The score is negated so that higher means better. For example, a bm25 of -7.2 is
        // returned as 7.2.
        while rs.next() do results += (rs.getString("id") -> -rs.getDouble("score"))
        rs.close()
        results.toList
      catch
        // Any SQL error, such as a missing full-text table or MATCH syntax it rejects, yields an
        // empty list rather than an exception.
        case e: java.sql.SQLException =>
          logger.debug(s"FTS5 entity search failed (table may not exist): ${e.getMessage}")
          List.empty
      finally
        stmt.close()

  /**
   * Returns up to limit ids of active entities where the normalized query contains the name or any
   * alias as a word, tested by TextSearch.containsWord. Every active row is scanned in table order,
   * because no ORDER BY is given.
   */
  def searchByNameOrAlias(query: String, limit: Int): List[String] =
    if query.isBlank then return List.empty
    val q = TextSearch.normalizeText(query)
    withConnection: conn =>
      val stmt = conn.prepareStatement(
        "SELECT id, name, aliases FROM knowledge_entities WHERE status = 'Active'")
      try
        val rs = stmt.executeQuery()
        // The iterator is lazy, so take(limit) stops reading rows once limit matches are found.
        val results = Iterator.continually(rs).takeWhile(_.next()).flatMap: row =>
          decode[List[String]](row.getString("aliases")) match
            case Right(aliases) =>
              val allNames = row.getString("name") :: aliases
              if allNames.exists(name => TextSearch.containsWord(q, name)) then Some(row.getString("id"))
              else None
            // A row whose aliases column is not a JSON string list is skipped entirely, even if
            // its name alone would have matched.
            case Left(e) =>
              logger.debug(s"Skipping entity ${row.getString("id")} in name/alias search - undecodable aliases: ${e.getMessage}")
              None
        .take(limit).toList
        rs.close()
        results
      catch
        case e: java.sql.SQLException =>
          logger.debug(s"Name/alias search failed: ${e.getMessage}")
          List.empty
      finally
        stmt.close()

  /**
   * Counts rows whose status text is exactly 'Active'; 0 if the query returns no row.
   */
  def countActive(): Int =
    withConnection: conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery("SELECT COUNT(*) FROM knowledge_entities WHERE status = 'Active'")
      val count = if rs.next() then rs.getInt(1) else 0
      rs.close()
      stmt.close()
      count

  /**
   * TextSearch.deleteRowById runs first and outside the transaction, receiving both table names and
   * the id; the entity row itself is deleted inside the transaction.
   */
  private def deleteById(id: String): Boolean =
    withConnection: conn =>
      TextSearch.deleteRowById(conn, "knowledge_entities", "entities_fts", id)
      runInTransaction(conn):
        deleteEntity(conn, id)

  /**
   * Creates or extends the tables and indexes. Every step is guarded by IF NOT EXISTS, an ignored
   * duplicate-column error, or a caught full-text error, so the method can be run again against an
   * existing database.
   */
  def createSchema(): Unit =
    withConnection: conn =>
      val stmt = conn.createStatement()

      stmt.execute(
        """
        CREATE TABLE IF NOT EXISTS knowledge_entities (
          id TEXT PRIMARY KEY,
          version INTEGER NOT NULL,
          entity_type TEXT NOT NULL,
          name TEXT NOT NULL,
          aliases TEXT NOT NULL,
          embedding BLOB,
          embedding_model TEXT,
          source TEXT NOT NULL,
          scope TEXT NOT NULL DEFAULT 'global',
          scope_id TEXT,
          confidence REAL NOT NULL DEFAULT 0.0,
          status TEXT NOT NULL DEFAULT 'Active',
          superseded_by TEXT,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          usage_count INTEGER NOT NULL DEFAULT 0,
          last_used TEXT,
          source_activity_id TEXT
        )
      """)

      stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_type ON knowledge_entities(entity_type)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_status ON knowledge_entities(status)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_scope ON knowledge_entities(scope, scope_id)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_name ON knowledge_entities(name)")

      // Adds the column to a table that lacks it. When the column already exists, the
      // duplicate-column error is ignored, so the ALTER is repeatable.
      TextSearch.executeIgnoreDuplicateColumn(stmt,
        "ALTER TABLE knowledge_entities ADD COLUMN source_activity_id TEXT")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_entities_activity ON knowledge_entities(source_activity_id)")

      // Migrate: add source_language column if missing
      TextSearch.executeIgnoreDuplicateColumn(stmt,
        "ALTER TABLE knowledge_entities ADD COLUMN source_language TEXT")

      // ON DELETE CASCADE lets deleting an entity row remove its statements; deleteEntity depends
      // on this and never deletes statements itself.
      stmt.execute(
        """
        CREATE TABLE IF NOT EXISTS knowledge_statements (
          id TEXT PRIMARY KEY,
          entity_id TEXT NOT NULL,
          predicate TEXT NOT NULL,
          value TEXT NOT NULL,
          confidence REAL NOT NULL DEFAULT 0.0,
          source TEXT NOT NULL,
          validated_at TEXT,
          FOREIGN KEY (entity_id) REFERENCES knowledge_entities(id) ON DELETE CASCADE
        )
      """)

      stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_statements_entity ON knowledge_statements(entity_id)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_statements_predicate ON knowledge_statements(predicate)")

      try
        // The index keeps its own copy of the text, so a row's old words can be deleted by rowid;
        // rowids match knowledge_entities.rowid in searchFts's join.
        stmt.execute(
          """
          CREATE VIRTUAL TABLE IF NOT EXISTS entities_fts USING fts5(
            name, aliases, entity_type, statements_text,
          )
        """)
        // An older table without statements_text fails this read.
        stmt.execute("SELECT statements_text FROM entities_fts LIMIT 0")
      catch
        case e: java.sql.SQLException =>
          // Table may exist with old schema (without statements_text) — drop, recreate and refill
          // from every stored entity
          try
            stmt.execute("DROP TABLE IF EXISTS entities_fts")
            stmt.execute(
              """
              CREATE VIRTUAL TABLE entities_fts USING fts5(
                name, aliases, entity_type, statements_text,
              )
            """)
            val rs = stmt.executeQuery("SELECT id FROM knowledge_entities")
            val ids = Iterator.continually(rs).takeWhile(_.next()).map(_.getString("id")).toList
            rs.close()
            ids.flatMap(loadEntity(conn, _)).foreach(updateFtsIndex(conn, _))
            logger.debug("Migrated entities_fts to include statements_text column")
          catch
            case e2: java.sql.SQLException =>
              // A failed rebuild is only logged, so createSchema still succeeds and closes the
              // statement. Full-text search then returns empty lists through searchFts's catch.
              logger.debug(s"FTS5 table entities_fts migration failed: ${e2.getMessage}")

      stmt.close()

  /**
   * Upserts the entity, replaces its statements and records the audit entry in one transaction,
   * then refreshes the full-text row afterwards.
   */
  private def doSave(entity: Entity, changeReason: Option[String]): Unit =
    withConnection: conn =>
      runInTransaction(conn):
        // The prior state is read inside the transaction before the write, so recordVersion can
        // compare its version with the new one.
        val prev = loadEntity(conn, entity.id)
        val (scopeType, scopeIdVal) = KnowledgeScope.scopeToPair(entity.scope)
        // INSERT OR REPLACE both creates and overwrites. The confidence column is not listed, so
        // the written row gets its default of 0.0.
        val stmt = conn.prepareStatement(
          """
          INSERT OR REPLACE INTO knowledge_entities (
            id, version, entity_type, name, aliases, embedding, embedding_model,
            source, scope, scope_id, status, superseded_by,
            created_at, updated_at, usage_count, last_used, source_activity_id, source_language
          ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """)

        stmt.setString(1, entity.id)
        stmt.setInt(2, entity.version)
        stmt.setString(3, EntityType.encode(entity.entityType))
        stmt.setString(4, entity.name)
        // Aliases and source are stored as compact JSON, which readEntity decodes back and which
        // searchByNameOrAlias decodes as a string list.
        stmt.setString(5, entity.aliases.asJson.noSpaces)
        entity.embedding match
          case Some(v) => stmt.setBytes(6, encodeEmbedding(v))
          case None    => stmt.setNull(6, Types.BLOB)
        entity.embeddingModel match
          case Some(v) => stmt.setString(7, v)
          case None    => stmt.setNull(7, Types.VARCHAR)
        stmt.setString(8, entity.source.asJson.noSpaces)
        stmt.setString(9, scopeType)
        scopeIdVal match
          case Some(v) => stmt.setString(10, v)
          case None    => stmt.setNull(10, Types.VARCHAR)
        // Status is stored as its toString; readEntity maps it back by comparing against the same
        // text.
        stmt.setString(11, entity.status.toString)
        entity.supersededBy match
          case Some(v) => stmt.setString(12, v)
          case None    => stmt.setNull(12, Types.VARCHAR)
        stmt.setString(13, entity.createdAt.toString)
        stmt.setString(14, entity.updatedAt.toString)
        stmt.setInt(15, entity.usageCount)
        entity.lastUsed match
          case Some(v) => stmt.setString(16, v.toString)
          case None    => stmt.setNull(16, Types.VARCHAR)
        entity.sourceActivityId match
          case Some(v) => stmt.setString(17, v)
          case None    => stmt.setNull(17, Types.VARCHAR)
        entity.sourceLanguage match
          case Some(v) => stmt.setString(18, v)
          case None    => stmt.setNull(18, Types.VARCHAR)

        stmt.executeUpdate()
        stmt.close()

        // Replace statements
        val deleteStmt = conn.prepareStatement("DELETE FROM knowledge_statements WHERE entity_id = ?")
        deleteStmt.setString(1, entity.id)
        deleteStmt.executeUpdate()
        deleteStmt.close()

        if entity.statements.nonEmpty then
          // confidence is not bound, so every inserted statement gets the column default.
          val insertStmt = conn.prepareStatement(
            """
            INSERT INTO knowledge_statements (id, entity_id, predicate, value, source, validated_at)
            VALUES (?, ?, ?, ?, ?, ?)
          """)
          entity.statements.foreach: c =>
            insertStmt.setString(1, c.id)
            insertStmt.setString(2, entity.id)
            insertStmt.setString(3, c.predicate)
            insertStmt.setString(4, c.value)
            insertStmt.setString(5, c.source.toString)
            c.validatedAt match
              case Some(v) => insertStmt.setString(6, v.toString)
              case None    => insertStmt.setNull(6, Types.VARCHAR)
            insertStmt.addBatch()
          insertStmt.executeBatch()
          insertStmt.close()

        // Writes the audit record inside the transaction so it commits or rolls back together with
        // the entity row.
        recordVersion(conn, entity, prev, changeReason)

      // Runs after the transaction. A full-text error is only logged, so the save still succeeds
      // with a stale index row.
      try updateFtsIndex(conn, entity)
      catch
        case e: java.sql.SQLException =>
          logger.debug(s"FTS sync failed for entity ${entity.id}: ${e.getMessage}")

  /**
   * Reads the entity and its statements on a caller's connection, closing both statement and
   * result set even if reading throws.
   */
  private def loadEntity(conn: java.sql.Connection, id: String): Option[Entity] =
    val stmt = conn.prepareStatement("SELECT * FROM knowledge_entities WHERE id = ?")
    try
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      try
        if rs.next() then
          val entity = readEntity(rs)
          Some(entity.copy(statements = loadStatements(conn, id)))
        else None
      finally rs.close()
    finally stmt.close()

  /**
   * Children for one entity id, ordered by confidence descending. A source value that matches no
   * StatementSource name becomes Extracted, and a null validated_at becomes None.
   */
  private def loadStatements(conn: java.sql.Connection, entityId: String): List[Statement] =
    val stmt = conn.prepareStatement(
      "SELECT * FROM knowledge_statements WHERE entity_id = ? ORDER BY confidence DESC")
    stmt.setString(1, entityId)
    val rs = stmt.executeQuery()
    val results = Iterator.continually(rs).takeWhile(_.next()).map: row =>
      Statement(
        id        = row.getString("id"),
        predicate = row.getString("predicate"),
        value     = row.getString("value"),
        source    = StatementSource.values.find(_.toString == row.getString("source")).getOrElse(StatementSource.Extracted),
        validatedAt = Option(row.getString("validated_at")).map(Instant.parse)
      )
    .toList
    rs.close()
    stmt.close()
    results

  /**
   * Maps the current row to an Entity without statements. Unreadable type, aliases, source or
   * status fall back to Concept, an empty list, the "unknown" source and Active. Malformed
   * created_at or updated_at text is not caught here, and Instant.parse throws.
   */
  private def readEntity(rs: java.sql.ResultSet): Entity =
    val id = rs.getString("id")
    val version = rs.getInt("version")
    val entityType = EntityType.decode(rs.getString("entity_type")).getOrElse(EntityType.Concept)
    val name = rs.getString("name")
    val aliases = decode[List[String]](rs.getString("aliases")).getOrElse(List.empty)
    val statements = List.empty[Statement] // loaded separately
    val embeddingBlob = Option(rs.getBytes("embedding")).map(decodeEmbedding)
    val embeddingModel = Option(rs.getString("embedding_model"))
    val sourceJson = rs.getString("source")
    val source = decode[KnowledgeSource](sourceJson).getOrElse(KnowledgeSource.fromName("unknown"))
    val scope = KnowledgeScope.fromTypeAndId(rs.getString("scope"), Option(rs.getString("scope_id")))
    val status = KnowledgeStatus.values.find(_.toString == rs.getString("status")).getOrElse(KnowledgeStatus.Active)
    val supersededBy = Option(rs.getString("superseded_by"))
    val createdAt = Instant.parse(rs.getString("created_at"))
    val updatedAt = Instant.parse(rs.getString("updated_at"))
    // These reads are wrapped in Try so that a failure reading the column yields 0 or None instead
    // of an exception.
    val usageCount = scala.util.Try(rs.getInt("usage_count")).getOrElse(0)
    val lastUsed = Option(rs.getString("last_used")).map(Instant.parse)
    val sourceActivityId = scala.util.Try(Option(rs.getString("source_activity_id"))).getOrElse(None)
    val sourceLanguage = scala.util.Try(Option(rs.getString("source_language"))).getOrElse(None)

    Entity(
      id                = id,
      version           = version,
      entityType        = entityType,
      name              = name,
      aliases           = aliases,
      statements        = statements,
      embedding         = embeddingBlob,
      embeddingModel    = embeddingModel,
      source            = source,
      scope             = scope,
      status            = status,
      supersededBy      = supersededBy,
      createdAt         = createdAt,
      updatedAt         = updatedAt,
      usageCount        = usageCount,
      lastUsed          = lastUsed,
      sourceActivityId  = sourceActivityId,
      sourceLanguage    = sourceLanguage
    )

  /**
   * Flattens statements into "predicate: value" pairs joined by "; ". For example, two statements
   * give "born: 1900; city: Paris". Aliases are joined by spaces, and everything is handed to
   * TextSearch.replaceRowById keyed by the entity id.
   */
  private def updateFtsIndex(conn: java.sql.Connection, entity: Entity): Unit =
    val stmtsText = entity.statements.map(s => s"${s.predicate}: ${s.value}").mkString("; ")
    TextSearch.replaceRowById(conn, "knowledge_entities", "entities_fts", entity.id, Seq(
      "name"            -> entity.name,
      "aliases"         -> entity.aliases.mkString(" "),
      "entity_type"     -> EntityType.encode(entity.entityType),
      "statements_text" -> stmtsText
    ))

  /**
   * Returns true when at least one row with the id was updated.
   */
  private def updateStatus(status: KnowledgeStatus, instant: Instant, id: String): Boolean =
    withConnection: conn =>
      val stmt = conn.prepareStatement(
        "UPDATE knowledge_entities SET status = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, status.toString)
      stmt.setString(2, instant.toString)
      stmt.setString(3, id)
      val updated = stmt.executeUpdate()
      stmt.close()
      updated > 0

  /**
   * Removes the entity row and then, through KnowledgeVersionStore.tryRecord, its stored audit versions. The
   * result reflects only whether the entity row existed.
   */
  private def deleteEntity(conn: java.sql.Connection, id: String): Boolean =
    val stmt = conn.prepareStatement("DELETE FROM knowledge_entities WHERE id = ?")
    stmt.setString(1, id)
    val updated = stmt.executeUpdate()
    stmt.close()
    // Statements cascade-delete via FK
    KnowledgeVersionStore.tryRecord:
      KnowledgeVersionStore.deleteItemVersions(conn, "entity", id)
    updated > 0

  /**
   * Overwrites every column of an existing row by id, unlike doSave it never inserts. When no row
   * matches, it returns false and skips the statement replacement and audit.
   */
  private def updateEntity(conn: java.sql.Connection, entity: Entity, changeReason: Option[String]): Boolean =
    // Loaded before the UPDATE so the audit entry can hold the pre-update JSON.
    val prev = loadEntity(conn, entity.id)
    val (scopeType, scopeIdVal) = KnowledgeScope.scopeToPair(entity.scope)
    val stmt = conn.prepareStatement(
      """
          UPDATE knowledge_entities SET
            version = ?, entity_type = ?, name = ?, aliases = ?, embedding = ?, embedding_model = ?,
            source = ?, scope = ?, scope_id = ?, status = ?, superseded_by = ?,
            created_at = ?, updated_at = ?, usage_count = ?, last_used = ?, source_activity_id = ?, source_language = ?
          WHERE id = ?
        """)

    stmt.setInt(1, entity.version)
    stmt.setString(2, EntityType.encode(entity.entityType))
    stmt.setString(3, entity.name)
    stmt.setString(4, entity.aliases.asJson.noSpaces)
    entity.embedding match
      case Some(v) => stmt.setBytes(5, encodeEmbedding(v))
      case None    => stmt.setNull(5, Types.BLOB)
    entity.embeddingModel match
      case Some(v) => stmt.setString(6, v)
      case None    => stmt.setNull(6, Types.VARCHAR)
    stmt.setString(7, entity.source.asJson.noSpaces)
    stmt.setString(8, scopeType)
    scopeIdVal match
      case Some(v) => stmt.setString(9, v)
      case None    => stmt.setNull(9, Types.VARCHAR)
    stmt.setString(10, entity.status.toString)
    entity.supersededBy match
      case Some(v) => stmt.setString(11, v)
      case None    => stmt.setNull(11, Types.VARCHAR)
    stmt.setString(12, entity.createdAt.toString)
    stmt.setString(13, entity.updatedAt.toString)
    stmt.setInt(14, entity.usageCount)
    entity.lastUsed match
      case Some(v) => stmt.setString(15, v.toString)
      case None    => stmt.setNull(15, Types.VARCHAR)
    entity.sourceActivityId match
      case Some(v) => stmt.setString(16, v)
      case None    => stmt.setNull(16, Types.VARCHAR)
    entity.sourceLanguage match
      case Some(v) => stmt.setString(17, v)
      case None    => stmt.setNull(17, Types.VARCHAR)

    stmt.setString(18, entity.id)

    val updated = stmt.executeUpdate()
    stmt.close()

    if updated > 0 then
      val deleteStmt = conn.prepareStatement("DELETE FROM knowledge_statements WHERE entity_id = ?")
      deleteStmt.setString(1, entity.id)
      deleteStmt.executeUpdate()
      deleteStmt.close()

      if entity.statements.nonEmpty then
        val insertStmt = conn.prepareStatement(
          """
              INSERT INTO knowledge_statements (id, entity_id, predicate, value, source, validated_at)
              VALUES (?, ?, ?, ?, ?, ?)
            """)
        entity.statements.foreach: c =>
          insertStmt.setString(1, c.id)
          insertStmt.setString(2, entity.id)
          insertStmt.setString(3, c.predicate)
          insertStmt.setString(4, c.value)
          insertStmt.setString(5, c.source.toString)
          c.validatedAt match
            case Some(v) => insertStmt.setString(6, v.toString)
            case None    => insertStmt.setNull(6, Types.VARCHAR)
          insertStmt.addBatch()
        insertStmt.executeBatch()
        insertStmt.close()

      recordVersion(conn, entity, prev, changeReason)

    updated > 0

  /**
   * Commits updateEntity in a transaction, then refreshes the full-text row only if a row was
   * updated. A full-text failure is logged and does not change the returned value.
   */
  private def updateAndSync(entity: Entity, changeReason: Option[String]): Boolean =
    withConnection: conn =>
      val ok = runInTransaction(conn):
        updateEntity(conn, entity, changeReason)
      if ok then
        try updateFtsIndex(conn, entity)
        catch
          case e: java.sql.SQLException =>
            logger.debug(s"FTS sync failed for entity ${entity.id}: ${e.getMessage}")
      ok

  /**
   * Patch aliases, embedding and embedding_model, bump version and updated_at,
   * and replace the entity's statements. Does not touch the FTS index.
   * Records an audit version entry (old pre-patch state) on success.
   */
  private def patchEntity(conn: java.sql.Connection, entity: Entity, changeReason: Option[String]): Boolean =
    // Loaded before the UPDATE; its JSON becomes the audit snapshot of the pre-patch state.
    val prev = loadEntity(conn, entity.id)
    val stmt = conn.prepareStatement(
      """
          UPDATE knowledge_entities SET
            aliases = ?, embedding = ?, embedding_model = ?, version = version + 1, updated_at = ?
          WHERE id = ? AND status <> 'Inactive'
        """)
    stmt.setString(1, entity.aliases.asJson.noSpaces)
    entity.embedding match
      case Some(v) => stmt.setBytes(2, encodeEmbedding(v))
      case None    => stmt.setNull(2, Types.BLOB)
    entity.embeddingModel match
      case Some(v) => stmt.setString(3, v)
      case None    => stmt.setNull(3, Types.VARCHAR)
    stmt.setString(4, entity.updatedAt.toString)
    stmt.setString(5, entity.id)
    val updated = stmt.executeUpdate()
    stmt.close()

    if updated > 0 then
      // Replace statements from the patch source
      val deleteStmt = conn.prepareStatement("DELETE FROM knowledge_statements WHERE entity_id = ?")
      deleteStmt.setString(1, entity.id)
      deleteStmt.executeUpdate()
      deleteStmt.close()

      if entity.statements.nonEmpty then
        val insertStmt = conn.prepareStatement(
          """
              INSERT INTO knowledge_statements (id, entity_id, predicate, value, source, validated_at)
              VALUES (?, ?, ?, ?, ?, ?)
            """)
        entity.statements.foreach: c =>
          insertStmt.setString(1, c.id)
          insertStmt.setString(2, entity.id)
          insertStmt.setString(3, c.predicate)
          insertStmt.setString(4, c.value)
          insertStmt.setString(5, c.source.toString)
          c.validatedAt match
            case Some(v) => insertStmt.setString(6, v.toString)
            case None    => insertStmt.setNull(6, Types.VARCHAR)
          insertStmt.addBatch()
        insertStmt.executeBatch()
        insertStmt.close()

      prev.foreach: prevEntity =>
        KnowledgeVersionStore.tryRecord:
          // prevEntity.version + 1 matches the version the SQL just wrote. For example, a row at
          // version 3 is audited as version 4, with version 3's JSON.
          KnowledgeVersionStore.recordUpdated(conn, "entity", entity.id, prevEntity.name, prevEntity.version + 1, toJson(prevEntity), changeReason)
    updated > 0

  /**
   * Patch entity metadata (aliases, embedding) and refresh FTS.
   * Increments version and records an audit version entry.
   */
  private def patchMetadata(entity: Entity, changeReason: Option[String]): Boolean =
    withConnection: conn =>
      val ok = runInTransaction(conn):
        patchEntity(conn, entity, changeReason)
      if ok then
        // The entity is reloaded so the index is built from what was actually stored, including
        // the bumped version and the name and type the patch did not change.
        loadEntity(conn, entity.id).foreach: reloaded =>
          try updateFtsIndex(conn, reloaded)
          catch
            case e: java.sql.SQLException =>
              logger.debug(s"FTS sync failed for entity ${entity.id}: ${e.getMessage}")
      ok

  /**
   * Audit snapshot of an entity, with the embedding removed so that vector is never serialized
   * into the audit JSON.
   */
  private def toJson(entity: Entity): String =
    entity.copy(embedding = None).asJson.noSpaces

  /**
   * Writes only audit entries, never the full-text index. With no prior row it records a creation;
   * with a lower prior version it records an update carrying the prior JSON. For example, prior
   * version 2 and new version 3 records version 3. Equal or lower new versions record nothing.
   */
  private def recordVersion(conn: java.sql.Connection, entity: Entity, prev: Option[Entity], changeReason: Option[String]): Unit =
    prev match
      case None =>
        KnowledgeVersionStore.tryRecord:
          KnowledgeVersionStore.recordCreated(conn, "entity", entity.id, entity.name, entity.version, changeReason)
      case Some(p) if entity.version > p.version =>
        KnowledgeVersionStore.tryRecord:
          KnowledgeVersionStore.recordUpdated(conn, "entity", entity.id, entity.name, entity.version, toJson(p), changeReason)
      case _ => ()
