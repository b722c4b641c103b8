/*
 * Stores skills in a SQLite table and keeps an FTS5 search index and an audit history in step with
 * it. ensureSchema must run first: it creates the skills and skill_versions tables, adds later
 * columns to older databases and builds skills_fts. Each write reads the previous row on the same
 * connection before writing, so KnowledgeVersionStore can record a creation or a snapshot of the prior state,
 * and then refreshes skills_fts outside runOn, where a failure is only logged. Every read goes
 * through mapRow, which turns the JSON text columns back into typed values and falls back to
 * defaults when a value does not decode.
 */
package unnamed

import java.sql.{ResultSet, Types}
import java.time.Instant

import io.circe.parser.decode
import io.circe.syntax.*
import com.typesafe.scalalogging.LazyLogging

/**
 * Holds no state beyond getPool. Every public method gets its own connection through
 * withConnection, and the try* methods turn any exception that escapes into a Failure instead of
 * throwing it.
 */
class SkillRepository(protected val getPool: ConnectionPool)
    extends DatabaseAccess
    with LazyLogging:

  import Skill.given
  import SkillExampleCodecs.given
  import TextSearch.{deleteRowById, executeIgnoreDuplicateColumn, replaceRowById}

  /**
   * Every CREATE uses IF NOT EXISTS. Columns added after the first table layout go through
   * executeIgnoreDuplicateColumn, because SQLite has no ADD COLUMN IF NOT EXISTS and adding a
   * column that already exists raises an error.
   */
  def ensureSchema(): Unit =
    withConnection: connection =>
      val statement = connection.createStatement()
      statement.execute(
        """
        CREATE TABLE IF NOT EXISTS skills (
          id TEXT PRIMARY KEY,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          model_tags TEXT NOT NULL,
          source TEXT NOT NULL,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          trigger_conditions TEXT NOT NULL,
          required_instruments TEXT NOT NULL,
          embedding BLOB,
          guidance TEXT NOT NULL,
          examples TEXT NOT NULL,
          effectiveness_score REAL NOT NULL,
          status TEXT NOT NULL,
          superseded_by TEXT
        )
      """
      )
      statement.execute("CREATE INDEX IF NOT EXISTS idx_skills_status ON skills(status)")
      statement.execute("CREATE INDEX IF NOT EXISTS idx_skills_category ON skills(category)")

      // SQLite only lets ALTER TABLE add a NOT NULL column if it has a default, so scope,
      // usage_count and keywords carry 'global', 0 and '[]'. Those defaults fill every row that
      // existed before the column was added.
      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN scope TEXT NOT NULL DEFAULT 'global'")
      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN scope_id TEXT")
      // This index can only be created after scope and scope_id exist. Moving it above the ALTERs
      // would fail on a database that predates those columns.
      statement.execute("CREATE INDEX IF NOT EXISTS idx_skills_scope ON skills(scope, scope_id)")
      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN usage_count INTEGER NOT NULL DEFAULT 0")
      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN last_used TEXT")
      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN embedding_model TEXT")

      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN source_activity_id TEXT")
      // Same ordering rule as the scope index: source_activity_id must be added before it can be
      // indexed.
      statement.execute(
        "CREATE INDEX IF NOT EXISTS idx_skills_activity ON skills(source_activity_id)"
      )
      executeIgnoreDuplicateColumn(
        statement,
        "ALTER TABLE skills ADD COLUMN keywords TEXT NOT NULL DEFAULT '[]'"
      )
      executeIgnoreDuplicateColumn(statement, "ALTER TABLE skills ADD COLUMN source_language TEXT")

      // Skill version history table
      statement.execute(
        """
        CREATE TABLE IF NOT EXISTS skill_versions (
          id TEXT NOT NULL,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          guidance TEXT NOT NULL,
          trigger_conditions TEXT NOT NULL,
          required_instruments TEXT NOT NULL,
          effectiveness_score REAL NOT NULL,
          status TEXT NOT NULL,
          changed_at TEXT NOT NULL,
          change_reason TEXT,
          PRIMARY KEY (id, version)
        )
      """
      )
      statement.execute(
        "CREATE INDEX IF NOT EXISTS idx_skill_versions_id ON skill_versions(id)"
      )

      // skills_fts is an FTS5 table with its own copy of the text, keyed by skills rows' rowid, and its column order sets the weight order in searchRanked's bm25
      // call. Its entries are kept current by syncFts and deleteRowById.
      try
        statement.execute(
          """
          CREATE VIRTUAL TABLE IF NOT EXISTS skills_fts USING fts5(
            name, description, guidance, trigger_conditions, keywords,
          )
        """
        )
        // An older table without the keywords column fails this read.
        statement.execute("SELECT keywords FROM skills_fts LIMIT 0")
      catch
        // Existing table may lack the keywords column — drop and recreate
        case _: java.sql.SQLException =>
          try
            // Dropping discards the whole index, so it is refilled from every stored row.
            statement.execute("DROP TABLE IF EXISTS skills_fts")
            statement.execute(
              """
              CREATE VIRTUAL TABLE skills_fts USING fts5(
                name, description, guidance, trigger_conditions, keywords,
              )
            """
            )
            val resultSet = statement.executeQuery("SELECT * FROM skills")
            val rows = Iterator.continually(resultSet).takeWhile(_.next()).map(mapRow).toList
            resultSet.close()
            rows.foreach(syncFts(connection, _))
            logger.debug("Migrated skills_fts to include keywords column")
          catch
            // If the rebuild also fails, ensureSchema still finishes; searchRanked then hits an
            // SQLException and returns an empty list.
            case e: java.sql.SQLException =>
              logger.debug("FTS5 table skills_fts migration failed: {}", e.getMessage)

      statement.close()

  /**
   * Inserts the row, or replaces it whole if the id exists. The FTS sync failure is caught and
   * logged inside saveUnchecked, so it still yields Success.
   */
  def trySave(skill: Skill, changeReason: Option[String]): scala.util.Try[Unit] =
    scala.util.Try(saveUnchecked(skill, changeReason))

  /**
   * id is the primary key, so at most one row can match. The first row is mapped, or None is
   * returned when there is none.
   */
  def findById(id: String): Option[Skill] =
    withConnection: connection =>
      val statement = connection.prepareStatement("SELECT * FROM skills WHERE id = ?")
      statement.setString(1, id)
      val resultSet = statement.executeQuery()
      val result = if resultSet.next() then Some(mapRow(resultSet)) else None
      resultSet.close()
      statement.close()
      result

  def listSkills(
      status: Option[KnowledgeStatus],
      category: Option[String],
      limit: Int,
      offset: Int
  ): (List[Skill], Int) =
    // Each filter that is present adds one placeholder. Both statements below bind values in this
    // same order, status first and then category.
    val conditions = List(
      status.map(_ => "status = ?"),
      category.map(_ => "category = ?")
    ).flatten

    val whereClause = if conditions.nonEmpty then s"WHERE ${conditions.mkString(" AND ")}" else ""

    withConnection: connection =>
      val countStatement = connection.prepareStatement(s"SELECT COUNT(*) FROM skills $whereClause")
      // paramIndex tracks the next placeholder. For example, with only a category filter, the
      // category goes to 1, and in the page query limit goes to 2 and offset to 3.
      var paramIndex = 1
      // Status is compared by its toString, the same form updateRow and saveUnchecked write and
      // mapRow reads back.
      status.foreach(s =>
        countStatement.setString(paramIndex, s.toString)
        paramIndex += 1
      )
      category.foreach(c =>
        countStatement.setString(paramIndex, c)
        paramIndex += 1
      )
      val countResult = countStatement.executeQuery()
      // The count uses the same WHERE clause but no LIMIT or OFFSET, so total is the size of the
      // whole filtered set for paging, not the length of items.
      val total = if countResult.next() then countResult.getInt(1) else 0
      countResult.close()
      countStatement.close()

      val queryStatement = connection.prepareStatement(
        s"SELECT * FROM skills $whereClause ORDER BY updated_at DESC LIMIT ? OFFSET ?"
      )
      paramIndex = 1
      status.foreach(s =>
        queryStatement.setString(paramIndex, s.toString)
        paramIndex += 1
      )
      category.foreach(c =>
        queryStatement.setString(paramIndex, c)
        paramIndex += 1
      )
      // LIMIT and OFFSET always come after the filter values, so their indexes depend on how many
      // filters were bound.
      queryStatement.setInt(paramIndex, limit)
      queryStatement.setInt(paramIndex + 1, offset)
      val resultSet = queryStatement.executeQuery()
      // Rows come newest updated_at first. An offset past the end gives an empty list while total
      // still counts every match.
      val items = Iterator.continually(resultSet).takeWhile(_.next()).map(mapRow).toList
      resultSet.close()
      queryStatement.close()
      new _root_.scala.Tuple2(items, total)

  def tryDelete(id: String): scala.util.Try[Boolean] =
    scala.util.Try(deleteById(id))

  def tryUpdateStatus(id: String, status: KnowledgeStatus, at: Instant): scala.util.Try[Boolean] =
    // Changes only status and updated_at. It writes no history and does not touch version or
    // skills_fts.
    scala.util.Try(updateStatus(status, at, id))

  def tryUpdate(skill: Skill, changeReason: Option[String]): scala.util.Try[Boolean] =
    // Success(false) means no row had this id.
    scala.util.Try(updateAndSync(skill, changeReason))

  def tryPatch(skill: Skill, changeReason: Option[String]): scala.util.Try[Boolean] =
    // Success(false) means the id was absent or the row's status is 'Inactive'. The version stored
    // in skill is not used: the database increments its own.
    scala.util.Try(patchAndSync(skill, changeReason))

  /**
   * previous is the row as read before the write on the same connection. None records a creation.
   * An existing row records an update only when the version rose.
   */
  private def recordHistory(connection: java.sql.Connection, skill: Skill, previous: Option[Skill], changeReason: Option[String]): Unit =
    previous match
      case None =>
        KnowledgeVersionStore.tryRecord(KnowledgeVersionStore.recordCreated(connection, "skill", skill.id, skill.name, skill.version, changeReason))
      case Some(prev) =>
        // Example: stored version 3 and new version 4 records version 4 with the version-3
        // snapshot; saving version 3 again records nothing.
        if skill.version > prev.version then
          KnowledgeVersionStore.tryRecord(KnowledgeVersionStore.recordUpdated(connection, "skill", skill.id, skill.name, skill.version, toJson(prev), changeReason))

  /**
   * Rebuilds the skill with embedding set to None, so the history snapshot keeps every field
   * except the vector. embeddingModel is still kept.
   */
  private def toJson(skill: Skill): String =
    Skill(
      id = skill.id,
      version = skill.version,
      name = skill.name,
      description = skill.description,
      category = skill.category,
      modelTags = skill.modelTags,
      source = skill.source,
      createdAt = skill.createdAt,
      updatedAt = skill.updatedAt,
      triggerConditions = skill.triggerConditions,
      keywords = skill.keywords,
      requiredInstruments = skill.requiredInstruments,
      embedding = None,
      embeddingModel = skill.embeddingModel,
      guidance = skill.guidance,
      examples = skill.examples,
      effectivenessScore = skill.effectivenessScore,
      status = skill.status,
      supersededBy = skill.supersededBy,
      scope = skill.scope,
      usageCount = skill.usageCount,
      lastUsed = skill.lastUsed,
      sourceActivityId = skill.sourceActivityId,
      sourceLanguage = skill.sourceLanguage
    ).asJson.noSpaces

  /**
   * Uses the caller's connection, so write paths can read the prior row inside the same runOn
   * block before changing it. The nested finally blocks close the result set and the statement
   * even when mapping throws.
   */
  private def queryById(connection: java.sql.Connection, id: String): Option[Skill] =
    val statement = connection.prepareStatement("SELECT * FROM skills WHERE id = ?")
    try
      statement.setString(1, id)
      val resultSet = statement.executeQuery()
      try if resultSet.next() then Some(mapRow(resultSet)) else None
      finally resultSet.close()
    finally statement.close()


  /**
   * Returns every skill made from the given activity, in no set order. An unknown id gives an
   * empty list.
   */
  def findBySourceActivity(sourceActivityId: String): List[Skill] =
    withConnection: connection =>
      val statement = connection.prepareStatement(
        "SELECT * FROM skills WHERE source_activity_id = ?"
      )
      statement.setString(1, sourceActivityId)
      val resultSet = statement.executeQuery()
      val items = Iterator
        .continually(resultSet)
        .takeWhile(_.next())
        .map(mapRow)
        .toList
      resultSet.close()
      statement.close()
      items

  /**
   * 'Active' must equal the toString of the Active status value, since that is what is stored.
   * When several active rows share the name, no ORDER BY decides which one comes back;
   * listActiveByName returns them newest first.
   */
  def findActiveByName(name: String): Option[Skill] =
    withConnection: connection =>
      val statement = connection.prepareStatement(
        "SELECT * FROM skills WHERE name = ? AND status = 'Active' LIMIT 1"
      )
      statement.setString(1, name)
      val resultSet = statement.executeQuery()
      val result = if resultSet.next() then Some(mapRow(resultSet)) else None
      resultSet.close()
      statement.close()
      result

  /**
   * Ignores status, so it can return a superseded or inactive skill.
   */
  def findByName(name: String): Option[Skill] =
    withConnection: connection =>
      val statement = connection.prepareStatement(
        "SELECT * FROM skills WHERE name = ? LIMIT 1"
      )
      statement.setString(1, name)
      val resultSet = statement.executeQuery()
      val result = if resultSet.next() then Some(mapRow(resultSet)) else None
      resultSet.close()
      statement.close()
      result

  def listActiveByName(name: String): List[Skill] =
    withConnection: connection =>
      val statement = connection.prepareStatement(
        "SELECT * FROM skills WHERE name = ? AND status = 'Active' ORDER BY updated_at DESC"
      )
      statement.setString(1, name)
      val resultSet = statement.executeQuery()
      val items = Iterator.continually(resultSet).takeWhile(_.next()).map(mapRow).toList
      resultSet.close()
      statement.close()
      items

  /**
   * A blank query returns before any connection is taken. Results pair each active skill id with
   * its relevance, best first.
   */
  def searchRanked(query: String, limit: Int): List[(String, Double)] =
    if query.isBlank then return List.empty
    withConnection: connection =>
      val ftsQuery = toFtsQuery(query)
      // bm25 weights follow the skills_fts column order: name 5, description 2, guidance 1,
      // trigger_conditions 10, keywords 12. Keyword and trigger hits count most. bm25 gives lower
      // scores to better matches, so ascending ORDER BY puts the best first.
      val statement = connection.prepareStatement(
        """
          SELECT s.id, bm25(skills_fts, 5.0, 2.0, 1.0, 10.0, 12.0) as score
          FROM skills_fts 
          JOIN skills s ON skills_fts.rowid = s.rowid
          WHERE skills_fts MATCH ?
          AND s.status = 'Active'
          ORDER BY score
          LIMIT ?
        """
      )
      statement.setString(1, ftsQuery)
      statement.setInt(2, limit)
      try
        val resultSet = statement.executeQuery()
        val results = scala.collection.mutable.ListBuffer[(String, Double)]()
        while resultSet.next() do
          // Negating turns bm25 into higher-is-better. For example, -8.2 becomes 8.2 and outranks
          // -3.1, which becomes 3.1.
          results += (resultSet.getString("id") -> -resultSet.getDouble("score"))
        resultSet.close()
        results.toList
      catch
        // A missing skills_fts table or a MATCH expression FTS5 rejects both land here and yield
        // an empty list rather than an error.
        case e: java.sql.SQLException =>
          logger.debug("FTS5 search failed (table may not exist): {}", e.getMessage)
          List.empty
      finally statement.close()

  /**
   * Matches in Scala, not SQL: each active row's trigger_conditions JSON is decoded, and the id is
   * kept when any trigger is found by TextSearch.containsWord in the normalized context.
   */
  def searchByTrigger(context: String, limit: Int): List[String] =
    if context.isBlank then return List.empty
    // The context is normalized once, outside the row loop, so each row does not normalize it
    // again.
    val normalizedContext = TextSearch.normalizeText(context)
    withConnection: connection =>
      val statement = connection.prepareStatement(
        "SELECT id, trigger_conditions FROM skills WHERE status = 'Active'"
      )
      try
        val resultSet = statement.executeQuery()
        // The iterator is lazy, so take(limit) stops reading rows once limit ids match. Which ids
        // are returned depends on the order the database yields rows; a limit of 0 returns
        // nothing.
        val results = Iterator
          .continually(resultSet)
          .takeWhile(_.next())
          .flatMap: rs =>
            // Three outcomes: decoded with a matching trigger keeps the id; undecodable JSON logs
            // the row and skips it; decoded with no match skips it silently.
            decode[List[String]](rs.getString("trigger_conditions")) match
              case Right(triggers)
                  if triggers.exists(trigger => TextSearch.containsWord(normalizedContext, trigger)) =>
                Some(rs.getString("id"))
              case Left(err) =>
                logger.debug(
                  "Skipping skill {} in trigger search - undecodable trigger_conditions: {}",
                  rs.getString("id"),
                  err.getMessage
                )
                None
              case _ => None
          .take(limit)
          .toList
        resultSet.close()
        results
      catch
        case e: java.sql.SQLException =>
          logger.debug("Trigger condition search failed: {}", e.getMessage)
          List.empty
      finally statement.close()

  /**
   * Counts rows whose status string is exactly 'Active'.
   */
  def countActive(): Int =
    withConnection: connection =>
      val statement = connection.createStatement()
      val resultSet = statement.executeQuery("SELECT COUNT(*) FROM skills WHERE status = 'Active'")
      val count = if resultSet.next() then resultSet.getInt(1) else 0
      resultSet.close()
      statement.close()
      count

  /**
   * Writes the skill's searchable text into skills_fts under the skills row with this id. The
   * names must match the skills_fts columns. Lists are flattened to plain text: triggers ["a",
   * "b"] become "a; b", and keywords become space-separated.
   */
  private def syncFts(connection: java.sql.Connection, skill: Skill): Unit =
    replaceRowById(connection, "skills", "skills_fts", skill.id, Seq(
      "name"               -> skill.name,
      "description"        -> skill.description,
      "guidance"           -> skill.guidance,
      "trigger_conditions" -> skill.triggerConditions.mkString("; "),
      "keywords"           -> skill.keywords.mkString(" ")
    ))

  /**
   * Decoding falls back instead of failing. Bad JSON lists become empty lists, an unreadable
   * source becomes "unknown", and an unknown status string becomes Active. created_at and
   * updated_at are parsed without a fallback, so a malformed timestamp throws.
   */
  private def mapRow(set: ResultSet): Skill =
    // A NULL embedding gives null here and maps to None. Only non-null bytes go through
    // decodeEmbedding.
    val embeddingBytes = set.getBytes("embedding")
    // Columns added by ALTER in ensureSchema (scope, usage_count, last_used, source_activity_id,
    // source_language, embedding_model, keywords) are read inside Try. A row or result set lacking
    // them still maps, using defaults.
    Skill(
      id = set.getString("id"),
      version = set.getInt("version"),
      name = set.getString("name"),
      description = set.getString("description"),
      category = set.getString("category"),
      modelTags = decode[List[ModelTag]](set.getString("model_tags")).getOrElse(
        List.empty
      ),
      source = decode[KnowledgeSource](set.getString("source")).getOrElse(
        KnowledgeSource.fromString("unknown")
      ),
      createdAt = Instant.parse(set.getString("created_at")),
      updatedAt = Instant.parse(set.getString("updated_at")),
      triggerConditions = decode[List[String]](set.getString("trigger_conditions")).getOrElse(
        List.empty
      ),
      keywords = scala.util.Try {
        // Two guards: the outer Try covers getString throwing, and getOrElse covers JSON that does
        // not decode. Either way the result is an empty list.
        decode[List[String]](set.getString("keywords")).getOrElse(List.empty)
      }.getOrElse(List.empty),
      requiredInstruments = decode[List[String]](set.getString("required_instruments")).getOrElse(
        List.empty
      ),
      embedding =
        if embeddingBytes != null then Some(decodeEmbedding(embeddingBytes))
        else None,
      embeddingModel = scala.util.Try(Option(set.getString("embedding_model"))).getOrElse(None),
      guidance = set.getString("guidance"),
      examples = decode[List[SkillExample]](set.getString("examples")).getOrElse(
        List.empty
      ),
      effectivenessScore = set.getFloat("effectiveness_score"),
      status = KnowledgeStatus.values
        .find(_.toString == set.getString("status"))
        .getOrElse(KnowledgeStatus.Active),
      supersededBy = Option(set.getString("superseded_by")),
      // Read safely to handle pre-migration rows
      scope = scala.util.Try {
        // A scope that cannot be rebuilt from scope and scope_id, or is missing, falls back to
        // KnowledgeScope.Global.
        KnowledgeScope.fromTypeAndId(set.getString("scope"), Option(set.getString("scope_id")))
      }.getOrElse(KnowledgeScope.Global),
      usageCount = scala.util.Try(set.getInt("usage_count")).getOrElse(0),
      lastUsed = scala.util.Try(Option(set.getString("last_used")).map(Instant.parse)).getOrElse(None),
      sourceActivityId = scala.util.Try(Option(set.getString("source_activity_id"))).getOrElse(None),
      sourceLanguage = scala.util.Try(Option(set.getString("source_language"))).getOrElse(None)
    )

  /**
   * Overwrites every column of the row with this id, created_at included, and writes skill.version
   * as given. History is recorded only when the caller has raised the version. Returns false,
   * recording nothing, when no row has the id.
   */
  private def updateRow(connection: java.sql.Connection, skill: Skill, changeReason: Option[String]): Boolean =
    // Must run before the UPDATE; read afterwards it would return the new values, and the history
    // snapshot would lose the prior state.
    val previous = queryById(connection, skill.id)
    val statement = connection.prepareStatement(
      """
          UPDATE skills SET
            version = ?, name = ?, description = ?, category = ?, model_tags = ?, source = ?,
            created_at = ?, updated_at = ?, trigger_conditions = ?, required_instruments = ?,
            embedding = ?, guidance = ?, examples = ?, effectiveness_score = ?, status = ?, superseded_by = ?,
            source_activity_id = ?, keywords = ?, embedding_model = ?, usage_count = ?, last_used = ?,
            scope = ?, scope_id = ?, source_language = ?
          WHERE id = ?
        """
    )
    // Placeholder numbers follow the SET list exactly, with id last at 25. Adding a column means
    // renumbering everything after it.
    statement.setInt(1, skill.version)
    statement.setString(2, skill.name)
    statement.setString(3, skill.description)
    statement.setString(4, skill.category)
    statement.setString(5, skill.modelTags.asJson.noSpaces)
    statement.setString(6, skill.source.asJson.noSpaces)
    statement.setString(7, skill.createdAt.toString)
    statement.setString(8, skill.updatedAt.toString)
    statement.setString(9, skill.triggerConditions.asJson.noSpaces)
    statement.setString(10, skill.requiredInstruments.asJson.noSpaces)
    skill.embedding match
      case Some(vector) => statement.setBytes(11, encodeEmbedding(vector))
      case None => statement.setNull(11, Types.BLOB)
    statement.setString(12, skill.guidance)
    statement.setString(13, skill.examples.asJson.noSpaces)
    statement.setFloat(14, skill.effectivenessScore)
    statement.setString(15, skill.status.toString)
    skill.supersededBy match
      case Some(value) => statement.setString(16, value)
      case None => statement.setNull(16, Types.VARCHAR)
    skill.sourceActivityId match
      case Some(value) => statement.setString(17, value)
      case None => statement.setNull(17, Types.VARCHAR)
    statement.setString(18, skill.keywords.asJson.noSpaces)
    skill.embeddingModel match
      case Some(value) => statement.setString(19, value)
      case None => statement.setNull(19, Types.VARCHAR)
    statement.setInt(20, skill.usageCount)
    skill.lastUsed match
      case Some(value) => statement.setString(21, value.toString)
      case None => statement.setNull(21, Types.VARCHAR)
    // Scope is split into a type string and an optional id, the same pair that mapRow rebuilds
    // through KnowledgeScope.fromTypeAndId.
    val (scopeType, scopeId) = KnowledgeScope.scopeToPair(skill.scope)
    statement.setString(22, scopeType)
    scopeId match
      case Some(value) => statement.setString(23, value)
      case None => statement.setNull(23, Types.VARCHAR)
    skill.sourceLanguage match
      case Some(value) => statement.setString(24, value)
      case None => statement.setNull(24, Types.VARCHAR)
    statement.setString(25, skill.id)
    val rows = statement.executeUpdate()
    statement.close()
    // History is written on the same connection, inside the caller's runOn block, only after a row
    // has actually changed.
    if rows > 0 then recordHistory(connection, skill, previous, changeReason)
    rows > 0

  /** Record a version change to history. Called within patchAndSync. */
  private def recordVersionChange(
      connection: java.sql.Connection,
      skill: Skill,
      previous: Skill,
      changeReason: Option[String]
  ): Unit =
    // Records previous.version + 1 because patchRow increments the version in SQL rather than
    // taking it from skill. For example, a stored version 2 is logged as version 3 with the
    // version-2 snapshot. The name logged is the one before the patch.
    KnowledgeVersionStore.recordUpdated(connection, "skill", skill.id, previous.name, previous.version + 1, toJson(previous), changeReason)

  /**
   * Changes only the enrichment fields (triggers, keywords, instruments, guidance, embedding and
   * its model) plus updated_at. Name, description, status, scope and counters stay as stored.
   */
  private def patchRow(
      connection: java.sql.Connection,
      skill: Skill,
      changeReason: Option[String]
  ): Boolean =
    // Read before the UPDATE so the version and snapshot for history reflect the row as it was.
    val previous = queryById(connection, skill.id)
    // The status filter leaves 'Inactive' rows untouched: they give zero rows updated, so patchRow
    // returns false and writes no history.
    val statement = connection.prepareStatement(
      """
          UPDATE skills SET
            trigger_conditions = ?, keywords = ?, required_instruments = ?, guidance = ?,
            embedding = ?, embedding_model = ?, version = version + 1, updated_at = ?
          WHERE id = ? AND status <> 'Inactive'
        """
    )
    statement.setString(1, skill.triggerConditions.asJson.noSpaces)
    statement.setString(2, skill.keywords.asJson.noSpaces)
    statement.setString(3, skill.requiredInstruments.asJson.noSpaces)
    statement.setString(4, skill.guidance)
    skill.embedding match
      case Some(vector) => statement.setBytes(5, encodeEmbedding(vector))
      case None => statement.setNull(5, Types.BLOB)
    skill.embeddingModel match
      case Some(value) => statement.setString(6, value)
      case None => statement.setNull(6, Types.VARCHAR)
    statement.setString(7, skill.updatedAt.toString)
    statement.setString(8, skill.id)
    val rows = statement.executeUpdate()
    statement.close()
    // History is written only if a row changed and a prior row was read.
    if rows > 0 then
      previous.foreach: old =>
        KnowledgeVersionStore.tryRecord(recordVersionChange(connection, skill, old, changeReason))
    rows > 0

  /** Insert and sync FTS index. */
  private def saveUnchecked(skill: Skill, changeReason: Option[String]): Unit =
    // The insert and its history run through runOn on one connection; the FTS sync follows
    // afterwards on that same connection.
    withConnection: connection =>
      runOn(connection, {
        // Decides between a creation and an update record in recordHistory; it must run before
        // INSERT OR REPLACE overwrites the row.
        val previous = queryById(connection, skill.id)
        // INSERT OR REPLACE in SQLite deletes any row with the same id and inserts a new one, so
        // all 25 columns are given and none keeps its old value.
        val statement = connection.prepareStatement(
          """
          INSERT OR REPLACE INTO skills (
            id, version, name, description, category, model_tags, source,
            created_at, updated_at, trigger_conditions, required_instruments,
            embedding, guidance, examples, effectiveness_score, status, superseded_by,
            source_activity_id, keywords, embedding_model, usage_count, last_used,
            scope, scope_id, source_language
          ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """
        )
        statement.setString(1, skill.id)
        statement.setInt(2, skill.version)
        statement.setString(3, skill.name)
        statement.setString(4, skill.description)
        statement.setString(5, skill.category)
        statement.setString(6, skill.modelTags.asJson.noSpaces)
        statement.setString(7, skill.source.asJson.noSpaces)
        statement.setString(8, skill.createdAt.toString)
        statement.setString(9, skill.updatedAt.toString)
        statement.setString(10, skill.triggerConditions.asJson.noSpaces)
        statement.setString(11, skill.requiredInstruments.asJson.noSpaces)
        skill.embedding match
          case Some(vector) => statement.setBytes(12, encodeEmbedding(vector))
          case None => statement.setNull(12, Types.BLOB)
        statement.setString(13, skill.guidance)
        statement.setString(14, skill.examples.asJson.noSpaces)
        statement.setFloat(15, skill.effectivenessScore)
        statement.setString(16, skill.status.toString)
        skill.supersededBy match
          case Some(value) => statement.setString(17, value)
          case None => statement.setNull(17, Types.VARCHAR)
        skill.sourceActivityId match
          case Some(value) => statement.setString(18, value)
          case None => statement.setNull(18, Types.VARCHAR)
        statement.setString(19, skill.keywords.asJson.noSpaces)
        skill.embeddingModel match
          case Some(value) => statement.setString(20, value)
          case None => statement.setNull(20, Types.VARCHAR)
        statement.setInt(21, skill.usageCount)
        skill.lastUsed match
          case Some(value) => statement.setString(22, value.toString)
          case None => statement.setNull(22, Types.VARCHAR)
        val (scopeType, scopeId) = KnowledgeScope.scopeToPair(skill.scope)
        statement.setString(23, scopeType)
        scopeId match
          case Some(value) => statement.setString(24, value)
          case None => statement.setNull(24, Types.VARCHAR)
        skill.sourceLanguage match
          case Some(value) => statement.setString(25, value)
          case None => statement.setNull(25, Types.VARCHAR)
        statement.executeUpdate()
        statement.close()
        // Saving an existing id without raising its version writes no history entry.
        recordHistory(connection, skill, previous, changeReason)
      })

      // Runs after runOn has finished. An SQLException here is logged at debug and does not undo
      // the saved row, so the index can lag until the next sync.
      try syncFts(connection, skill)
      catch
        case e: java.sql.SQLException =>
          logger.debug("FTS sync failed for skill {}: {}", skill.id, e.getMessage)

  /** Update full row + sync FTS. */
  private def updateAndSync(skill: Skill, changeReason: Option[String]): Boolean =
    // The update and its history go through runOn. skills_fts is refreshed only when a row
    // matched, and from the caller's values, which updateRow has just written in full.
    withConnection: connection =>
      val updated = runOn(connection, updateRow(connection, skill, changeReason))
      if updated then
        try syncFts(connection, skill)
        catch
          case e: java.sql.SQLException =>
            logger.debug("FTS sync failed for skill {}: {}", skill.id, e.getMessage)
      updated

  /** Patch enrichment fields + sync FTS. */
  private def patchAndSync(skill: Skill, changeReason: Option[String]): Boolean =
    // After the patch, the row is read again so skills_fts gets the stored name and description
    // along with the patched fields. Syncing from the caller's skill could index name or
    // description values that patchRow never wrote.
    withConnection: connection =>
      val patched = runOn(connection, patchRow(connection, skill, changeReason))
      if patched then
        // Runs only when the patch changed a row, so a missing or 'Inactive' id leaves skills_fts
        // alone.
        val stmt = connection.prepareStatement("SELECT * FROM skills WHERE id = ?")
        try
          stmt.setString(1, skill.id)
          val rs = stmt.executeQuery()
          try if rs.next() then
            try syncFts(connection, mapRow(rs))
            catch
              case e: java.sql.SQLException =>
                logger.debug("FTS sync failed for skill {}: {}", skill.id, e.getMessage)
          finally rs.close()
        finally stmt.close()
      patched

  /**
   * Writes status and updated_at only; version, history and skills_fts are left unchanged. Status
   * is not an FTS column, so search text stays valid, and searchRanked filters on s.status at
   * query time.
   */
  private def updateStatus(status: KnowledgeStatus, at: Instant, id: String): Boolean =
    withConnection: connection =>
      val statement = connection.prepareStatement(
        "UPDATE skills SET status = ?, updated_at = ? WHERE id = ?"
      )
      statement.setString(1, status.toString)
      statement.setString(2, at.toString)
      statement.setString(3, id)
      val rows = statement.executeUpdate()
      statement.close()
      rows > 0

  /**
   * Deletes the skills row, then passes deleteVersions to KnowledgeVersionStore.tryRecord whether or
   * not a row was found. Returns whether a row was deleted.
   */
  private def deleteRow(connection: java.sql.Connection, id: String): Boolean =
    val statement = connection.prepareStatement("DELETE FROM skills WHERE id = ?")
    statement.setString(1, id)
    val rows = statement.executeUpdate()
    statement.close()
    KnowledgeVersionStore.tryRecord(deleteVersions(connection, id))
    rows > 0

  private def deleteVersions(connection: java.sql.Connection, id: String): Unit =
    // Calls KnowledgeVersionStore.deleteItemVersions for the "skill" kind and this id.
    KnowledgeVersionStore.deleteItemVersions(connection, "skill", id)

  /** Delete a row and its FTS entry. */
  private def deleteById(id: String): Boolean =
    // deleteRowById runs first, outside runOn, while the skills row still exists; deleteRow then
    // removes the row inside runOn. The Boolean comes only from deleteRow, so a missing id gives
    // false.
    withConnection: connection =>
      deleteRowById(connection, "skills", "skills_fts", id)
      runOn(connection, deleteRow(connection, id))
