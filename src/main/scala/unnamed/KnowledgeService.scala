/*
 * An asynchronous interface for storing, deleting, counting and embedding-searching knowledge
 * entries.
 */
package unnamed

import scala.concurrent.Future

trait KnowledgeService:
  def putKnowledge(key: String, kind: KnowledgeType, embedding: Vector[Float]): Future[Unit]
  def deleteKnowledge(key: String): Future[Unit]
  def searchItems(
      embedding: Vector[Float],
      kind: Option[KnowledgeType],
      limit: Int
  ): Future[List[KnowledgeHit]]
  /**
   * Unlike searchItems, this cuts results by score threshold instead of a count limit and takes
   * the kind as a plain string.
   */
  def searchWithScore(
      embedding: Vector[Float],
      threshold: Float,
      kind: Option[String]
  ): Future[List[KnowledgeHit]]
  def countItems(): Future[Int]
