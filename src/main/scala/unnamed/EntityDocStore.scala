/*
 * Stores entity documents (instrument output kept for an entity) in entity_docs, with the
 * full-text index entity_docs_fts over title, summary and content. A document is found through
 * its entity, given by id or by name.
 */
package unnamed

import java.sql.{ResultSet, Types}
import java.time.Instant
import scala.util.Try

/**
 * Keeps each document as an entity_docs row plus a full-text row, and save changes both inside one
 * transaction. The full-text row is tied to its document by rowid, which ranked joins on. Lookups
 * by entity take either the entity's id or its name, compared ignoring case, through the shared
 * ByEntity clause, which is why those queries pass the reference twice. Full-text lookups go
 * through ranked, which weights title, summary and content as 5, 3 and 1 and turns any query error
 * into an empty list. All reads share query and read, which open a connection per call and build
 * an EntityDoc from every row.
 */
class EntityDocStore(pool: ConnectionPool) extends DatabaseAccess:
  override protected def getPool: ConnectionPool = pool

  /**
   * Both placeholders take the same reference, so a name shared by two entities returns the
   * documents of both.
   */
  private val ByEntity = "(d.entity_id = ? OR d.entity_id IN (SELECT id FROM knowledge_entities WHERE lower(name) = lower(?)))"

  /**
   * Every statement uses IF NOT EXISTS, so running this on each start leaves existing tables and
   * rows as they are; it must run before any save or query.
   */
  def ensureSchema(): Unit =
    withConnection: connection =>
      val statement = connection.createStatement()
      try
        statement.execute(
          """CREATE TABLE IF NOT EXISTS entity_docs (
            |  id TEXT PRIMARY KEY, entity_id TEXT NOT NULL, title TEXT NOT NULL, summary TEXT NOT NULL,
            |  content TEXT, size_bytes INTEGER NOT NULL, content_type TEXT NOT NULL,
            |  instrument TEXT NOT NULL, source_activity_id TEXT NOT NULL, source_action_index INTEGER NOT NULL,
            |  source_conversation_id TEXT, created_at TEXT NOT NULL, embedding BLOB, embedding_model TEXT
            |)""".stripMargin)
        statement.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_entity ON entity_docs(entity_id)")
        // The fts5 table holds only the three searchable texts; rows are linked to entity_docs by
        // rowid rather than by a column.
        statement.execute("CREATE VIRTUAL TABLE IF NOT EXISTS entity_docs_fts USING fts5(title, summary, content)")
      finally statement.close()

  def save(doc: EntityDoc): Try[Unit] = Try:
    withConnection: connection =>
      runInTransaction(connection):
        // Runs before the insert, while the previous row for this id, if any, still exists.
        TextSearch.deleteRowById(connection, "entity_docs", "entity_docs_fts", doc.id)
        val statement = connection.prepareStatement(
          """INSERT OR REPLACE INTO entity_docs (id, entity_id, title, summary, content, size_bytes, content_type,
            |  instrument, source_activity_id, source_action_index, source_conversation_id, created_at, embedding, embedding_model)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".stripMargin)
        try
          // The first five columns are all strings and are set in order; an absent content becomes
          // SQL NULL through orNull.
          List(doc.id, doc.entityId, doc.title, doc.summary, doc.content.orNull).zipWithIndex.foreach((v, i) => statement.setString(i + 1, v))
          statement.setLong(6, doc.sizeBytes)
          statement.setString(7, doc.contentType)
          statement.setString(8, doc.instrument)
          statement.setString(9, doc.sourceActivityId)
          statement.setInt(10, doc.sourceActionIndex)
          statement.setString(11, doc.sourceConversationId.orNull)
          statement.setString(12, doc.createdAt.toString)
          // The vector is stored as the bytes encodeEmbedding makes, or SQL NULL, and read turns
          // them back with decodeEmbedding.
          doc.embedding.fold(statement.setNull(13, Types.BLOB))(v => statement.setBytes(13, encodeEmbedding(v)))
          statement.setString(14, doc.embeddingModel.orNull)
          statement.executeUpdate()
        finally statement.close()
        // Absent content is indexed as "", so a document without content is still found by its
        // title and summary.
        TextSearch.replaceRowById(connection, "entity_docs", "entity_docs_fts", doc.id,
          Seq("title" -> doc.title, "summary" -> doc.summary, "content" -> doc.content.getOrElse("")))

  def findById(id: String): Option[EntityDoc] =
    query("SELECT d.* FROM entity_docs d WHERE d.id = ?", List(id))(read).headOption

  def listByName(entityRef: String): List[EntityDocMatch] =
    // Newest first, ordered by the created_at text that save writes with Instant.toString.
    query(s"SELECT d.* FROM entity_docs d WHERE $ByEntity ORDER BY d.created_at DESC", List(entityRef, entityRef))(read).map(toMatch)

  def groupEntityDocsByName(names: List[String]): Map[String, List[EntityDocMatch]] =
    // Repeated names are queried once and names with no documents are dropped; for ["a", "a", "b"]
    // where only "a" has documents, the map has the single key "a".
    names.distinct.map(name => name -> listByName(name)).filter(_._2.nonEmpty).toMap

  /** The newest document of the entity made by the given instrument or of the given content type. */
  def find(entityRef: String, docType: String): Option[EntityDoc] =
    // docType is compared with both the instrument and the content type, and only the newest match
    // is kept.
    query(s"SELECT d.* FROM entity_docs d WHERE $ByEntity AND (d.instrument = ? OR d.content_type = ?) ORDER BY d.created_at DESC LIMIT 1",
      List(entityRef, entityRef, docType, docType))(read).headOption

  def search(queryText: String, limit: Int): List[EntityDoc] =
    // Keeps the ranked order; an id whose row is no longer found is dropped by flatMap.
    ranked(queryText, limit).flatMap((id, _) => findById(id))

  /** Ids of the documents whose text matches the words, with their relevance (higher is better). */
  def suggest(prefix: String, limit: Int): List[(String, Double)] = ranked(prefix, limit)

  /**
   * fts5's bm25 gives lower scores to better matches, so rows are ordered ascending and the score
   * is negated, making a higher returned number the better match.
   */
  private def ranked(text: String, limit: Int): List[(String, Double)] =
    // Any failure, including a malformed MATCH expression, yields Nil, so callers cannot tell an
    // error from no match.
    Try(query(
      """SELECT d.id, bm25(entity_docs_fts, 5.0, 3.0, 1.0) AS score FROM entity_docs_fts
        |JOIN entity_docs d ON entity_docs_fts.rowid = d.rowid
        |WHERE entity_docs_fts MATCH ? ORDER BY score LIMIT ?""".stripMargin,
      List(toFtsQuery(text), limit))(rs => rs.getString("id") -> -rs.getDouble("score"))).getOrElse(Nil)

  private def query[T](sql: String, params: List[Any])(row: ResultSet => T): List[T] =
    withConnection: connection =>
      val statement = connection.prepareStatement(sql)
      try
        // JDBC parameters are numbered from 1, hence i + 1.
        params.zipWithIndex.foreach((p, i) => statement.setObject(i + 1, p))
        val rs = statement.executeQuery()
        // toList reads every row before the finally closes the result set; a lazy iterator would
        // be read after close.
        try Iterator.continually(rs).takeWhile(_.next()).map(row).toList
        finally rs.close()
      finally statement.close()

  /**
   * Nullable columns become Options; Instant.parse throws if created_at is not in the ISO form
   * save writes.
   */
  private def read(rs: ResultSet): EntityDoc =
    EntityDoc(
      id = rs.getString("id"),
      entityId = rs.getString("entity_id"),
      title = rs.getString("title"),
      summary = rs.getString("summary"),
      content = Option(rs.getString("content")),
      sizeBytes = rs.getLong("size_bytes"),
      contentType = rs.getString("content_type"),
      instrument = rs.getString("instrument"),
      sourceActivityId = rs.getString("source_activity_id"),
      sourceActionIndex = rs.getInt("source_action_index"),
      sourceConversationId = Option(rs.getString("source_conversation_id")),
      createdAt = Instant.parse(rs.getString("created_at")),
      embedding = Option(rs.getBytes("embedding")).map(decodeEmbedding),
      embeddingModel = Option(rs.getString("embedding_model"))
    )

  /**
   * The list view drops content and embedding.
   */
  private def toMatch(doc: EntityDoc): EntityDocMatch =
    EntityDocMatch(doc.id, doc.title, doc.instrument, doc.sizeBytes, doc.summary)
