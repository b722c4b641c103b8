/*
 * The retrieval model: what a request for knowledge asks, how the hybrid retriever weighs vector
 * and keyword hits, and the scored items it returns.
 */
package unnamed

import scala.concurrent.{ExecutionContext, Future}

/**
 * Two entry points, both asynchronous on the caller's ExecutionContext: retrieve takes a built
 * request, while retrieveFromQuery takes free text, a set of excluded values and its own limit;
 * maxResults is exposed apart from either call's limit.
 */
trait KnowledgeRetriever:
  def maxResults: Int
  def retrieve(request: RetrievalRequest)(implicit ec: ExecutionContext): Future[RetrievalResult]
  def retrieveFromQuery(query: String, excluded: Set[String], limit: Int)(implicit ec: ExecutionContext): Future[RetrievalResult]

final case class RetrievalRequest(activityId: String, context: String, limit: Int)

/**
 * vectorWeight and ftsWeight default to 0.7 and 0.3, which sum to 1.0; Server.start overrides only
 * matchThreshold, from hefty.knowledge.match-threshold, so every other field keeps its default
 * here.
 */
final case class RetrievalConfig(
    hybridSearchEnabled: Boolean = true,
    matchThreshold: Float = 0.5f,
    vectorWeight: Double = 0.7,
    ftsWeight: Double = 0.3,
    relevanceDropThreshold: Float = 0.5f
)

/**
 * A skill carries an effectiveness value next to its relevance score, which antipatterns and
 * entities do not.
 */
final case class ScoredSkill(skill: Skill, relevanceScore: Float, effectiveness: Float)
final case class ScoredAntipattern(antipattern: Antipattern, relevanceScore: Float)
final case class ScoredEntity(entity: Entity, relevanceScore: Float)
/**
 * entityDocs maps a String key to that key's document matches; an empty map means no document
 * matched.
 */
final case class RetrievalResult(skills: List[ScoredSkill], antipatterns: List[ScoredAntipattern], entities: List[ScoredEntity],
    entityDocs: Map[String, List[EntityDocMatch]])

/**
 * Each factory below only forwards its arguments to the matching constructor; CandidateFactory
 * builds a KnowledgeHit.
 */
object CandidateFactory:
  def create(id: String, kind: KnowledgeType, score: Float): KnowledgeHit = KnowledgeHit(id, kind, score)
object ScoredSkillFactory:
  def create(skill: Skill, score: Float, effectiveness: Float): ScoredSkill = ScoredSkill(skill, score, effectiveness)
object ScoredAntipatternFactory:
  def create(antipattern: Antipattern, score: Float): ScoredAntipattern = ScoredAntipattern(antipattern, score)
object ScoredEntityFactory:
  def create(entity: Entity, score: Float): ScoredEntity = ScoredEntity(entity, score)
object RetrievalResultFactory:
  def create(skills: List[ScoredSkill], antipatterns: List[ScoredAntipattern], entities: List[ScoredEntity],
             entityDocs: Map[String, List[EntityDocMatch]]): RetrievalResult = RetrievalResult(skills, antipatterns, entities, entityDocs)
