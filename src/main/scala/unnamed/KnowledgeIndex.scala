/*
 * The vector index of the knowledge: one embedding per item key, kept in the knowledge_index table
 * beside the knowledge so it survives a restart. Searches rank by cosine similarity.
 */
package unnamed

import scala.concurrent.{ExecutionContext, Future}

/** An index entry that matched: its key, kind and similarity. */
final case class KnowledgeHit(id: String, knowledgeType: KnowledgeType, score: Float)

/**
 * The table is created when the class is constructed, so building an index opens a connection and
 * runs the DDL at once.
 */
class KnowledgeIndex(pool: ConnectionPool)(using ExecutionContext) extends KnowledgeService with DatabaseAccess:
  override protected def getPool: ConnectionPool = pool

  withConnection: connection =>
    val statement = connection.createStatement()
    // item_key is the primary key, so each key holds at most one entry.
    try statement.execute("CREATE TABLE IF NOT EXISTS knowledge_index (item_key TEXT PRIMARY KEY, kind TEXT NOT NULL, embedding BLOB NOT NULL)")
    finally statement.close()

  def putKnowledge(key: String, kind: KnowledgeType, embedding: Vector[Float]): Future[Unit] = Future:
    withConnection: connection =>
      // This is SQLite's upsert form: putting an existing key replaces its kind and vector.
      val statement = connection.prepareStatement("INSERT OR REPLACE INTO knowledge_index (item_key, kind, embedding) VALUES (?, ?, ?)")
      try
        statement.setString(1, key)
        statement.setString(2, kind.toString)
        statement.setBytes(3, encodeEmbedding(embedding))
        statement.executeUpdate()
      finally statement.close()

  def deleteKnowledge(key: String): Future[Unit] = Future:
    withConnection: connection =>
      val statement = connection.prepareStatement("DELETE FROM knowledge_index WHERE item_key = ?")
      try
        statement.setString(1, key)
        statement.executeUpdate()
      finally statement.close()

  def searchItems(embedding: Vector[Float], kind: Option[KnowledgeType], limit: Int): Future[List[KnowledgeHit]] =
    // Every matching row is scored before the limit is applied, so a search is a full scan of the
    // kind.
    Future(scored(embedding, kind.map(_.toString)).take(limit))

  def searchWithScore(embedding: Vector[Float], threshold: Float, kind: Option[String]): Future[List[KnowledgeHit]] =
    // takeWhile is correct only because scored sorts best first. It stops at the first hit below
    // the threshold.
    Future(scored(embedding, kind).takeWhile(_.score >= threshold))

  def countItems(): Future[Int] = Future:
    withConnection: connection =>
      // The count includes rows whose kind name no longer decodes, which scored would skip.
      val rs = connection.createStatement().executeQuery("SELECT count(*) FROM knowledge_index")
      try if rs.next() then rs.getInt(1) else 0 finally rs.close()

  /** Every entry of the kind (any kind when None), best first. */
  private def scored(query: Vector[Float], kind: Option[String]): List[KnowledgeHit] =
    withConnection: connection =>
      // The same value is bound to both placeholders. Binding null when kind is None makes the
      // filter match every row.
      val statement = connection.prepareStatement("SELECT item_key, kind, embedding FROM knowledge_index WHERE ? IS NULL OR kind = ?")
      try
        statement.setString(1, kind.orNull)
        statement.setString(2, kind.orNull)
        val rs = statement.executeQuery()
        try
          Iterator.continually(rs).takeWhile(_.next()).flatMap { row =>
            // Rows whose kind text matches no KnowledgeType case are dropped from the results.
            KnowledgeType.values.find(_.toString == row.getString("kind")).map { k =>
              KnowledgeHit(row.getString("item_key"), k, KnowledgeIndex.cosine(query, decodeEmbedding(row.getBytes("embedding"))))
            }
          }.toList.sortBy(-_.score)
        finally rs.close()
      finally statement.close()

object KnowledgeIndex:
  def cosine(a: Vector[Float], b: Vector[Float]): Float =
    // Empty or unequal-length vectors score 0, and so does a zero-norm vector. For example, (1,0)
    // against (1,1) gives 1 / (1 × √2) ≈ 0.707. Results fall between -1 and 1.
    if a.isEmpty || a.length != b.length then 0f
    else
      val dot = a.indices.map(i => a(i) * b(i)).sum
      val norm = math.sqrt(a.map(x => x * x).sum) * math.sqrt(b.map(x => x * x).sum)
      if norm == 0 then 0f else (dot / norm).toFloat
