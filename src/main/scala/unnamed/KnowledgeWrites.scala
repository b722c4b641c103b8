/*
 * Writes the knowledge manager makes beyond plain saves: applying an update request, superseding
 * consolidated items, storing and rebuilding embeddings, and restoring a kept version. ItemSummary
 * gives the text an item is embedded by; ConsolidationSupport and ConsolidationPrompt build a
 * merged item from several similar ones.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import unnamed.VersionedItem.*

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/** The text an item is embedded and searched by. */
object ItemSummary:
  /**
   * Parts are trimmed, blank ones dropped, and the rest joined with ". ". For example, ("Retry", "
   * ", "Use backoff ") gives "Retry. Use backoff".
   */
  private def join(parts: Iterable[String]): String = parts.map(_.trim).filter(_.nonEmpty).mkString(". ")

  def ofSkill(skill: Skill, nlp: Option[NlpService]): String =
    // Order: name, description, guidance, then every trigger condition and keyword. Category and
    // required instruments do not affect the embedding.
    join(List(skill.name, skill.description, skill.guidance) ++ skill.triggerConditions ++ skill.keywords)
  def ofAntipattern(antipattern: Antipattern, nlp: Option[NlpService]): String =
    // Consequence and mitigation are included, along with every indicator and keyword.
    join(List(antipattern.name, antipattern.description, antipattern.consequence, antipattern.mitigation) ++ antipattern.indicators ++ antipattern.keywords)
  def ofEntity(entity: Entity, knowledge: KnowledgeDatabase, nlp: Option[NlpService]): String =
    // The type appears as its lowercase name, and each statement as "predicate: value".
    join(List(entity.name, EntityType.typeName(entity.entityType)) ++ entity.aliases ++ entity.statements.map(s => s"${s.predicate}: ${s.value}"))
  /**
   * Uses the same field order as ofSkill, so a candidate and a skill with equal fields embed to
   * the same text.
   */
  def ofCandidate(candidate: SkillCandidate, nlp: Option[NlpService]): String =
    join(List(candidate.name, candidate.description, candidate.guidance) ++ candidate.triggerConditions ++ candidate.keywords)
  def ofCandidate(candidate: CandidateAntipattern, nlp: Option[NlpService]): String =
    join(List(candidate.name, candidate.description, candidate.consequence, candidate.mitigation) ++ candidate.indicators ++ candidate.keywords)
  def ofProposal(proposal: ConsolidationProposal, nlp: Option[NlpService]): String =
    // Guidance comes in only when extra is present. Category is never part of the text.
    join(List(proposal.name, proposal.summary) ++ proposal.extra ++ proposal.members)
  def of(item: VersionedItem, knowledge: KnowledgeDatabase, nlp: Option[NlpService]): String = item match
    case ResolvedSkill(s)       => ofSkill(s, nlp)
    case ResolvedAntipattern(a) => ofAntipattern(a, nlp)
    case ResolvedEntity(e)      => ofEntity(e, knowledge, nlp)

object KnowledgeWrites:

  private def now(): Instant = Instant.now()

  /** Writes the item over its stored row; false when no row has its id. */
  def store(knowledge: KnowledgeDatabase, item: VersionedItem): Try[Boolean] = item match
    case ResolvedSkill(s)       => knowledge.updateSkill(s)
    case ResolvedAntipattern(a) => knowledge.updateAntipattern(a)
    case ResolvedEntity(e)      => knowledge.updateEntity(e)

  private def parseStatus(request: KnowledgeUpdate): Option[KnowledgeStatus] =
    // Matching ignores case and surrounding spaces. Unknown text gives None, which leaves the
    // status unchanged instead of raising an error.
    request.status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s.trim)))

  def updateSkill(knowledge: KnowledgeDatabase, request: KnowledgeUpdate, skill: Skill): Skill =
    // Each field set in the request replaces the stored one, and absent fields keep their value.
    // The version rises by one even if the request sets nothing.
    val updated = skill.copy(
      name = request.name.getOrElse(skill.name),
      description = request.description.getOrElse(skill.description),
      category = request.category.getOrElse(skill.category),
      guidance = request.guidance.getOrElse(skill.guidance),
      triggerConditions = request.triggerConditions.getOrElse(skill.triggerConditions),
      keywords = request.keywords.getOrElse(skill.keywords),
      requiredInstruments = request.requiredInstruments.getOrElse(skill.requiredInstruments),
      status = parseStatus(request).getOrElse(skill.status),
      version = skill.version + 1,
      updatedAt = now()
    )
    // get rethrows a database failure to the caller.
    knowledge.updateSkill(updated).get
    updated

  def updateAntipattern(knowledge: KnowledgeDatabase, request: KnowledgeUpdate, antipattern: Antipattern): Antipattern =
    val updated = antipattern.copy(
      name = request.name.getOrElse(antipattern.name),
      description = request.description.getOrElse(antipattern.description),
      category = request.category.getOrElse(antipattern.category),
      mitigation = request.guidance.getOrElse(antipattern.mitigation),
      indicators = request.indicators.getOrElse(antipattern.indicators),
      keywords = request.keywords.getOrElse(antipattern.keywords),
      status = parseStatus(request).getOrElse(antipattern.status),
      version = antipattern.version + 1,
      updatedAt = now()
    )
    knowledge.updateAntipattern(updated).get
    updated

  def updateEntity(knowledge: KnowledgeDatabase, request: KnowledgeUpdate, entity: Entity): Entity =
    val updated = entity.copy(
      name = request.name.getOrElse(entity.name),
      entityType = request.category.flatMap(EntityType.parse).getOrElse(entity.entityType),
      aliases = request.aliases.getOrElse(entity.aliases),
      statements = request.statements.fold(entity.statements)(_.map(s =>
        Statement(IdGenerator.next(), s.predicate, s.value, StatementSource.UserProvided, Some(now())))),
      status = parseStatus(request).getOrElse(entity.status),
      version = entity.version + 1,
      updatedAt = now()
    )
    knowledge.updateEntity(updated).get
    updated

  def needsSkillEmbedding(request: KnowledgeUpdate): Boolean =
    // These are exactly the request fields that reach ofSkill's text. Changing only category,
    // required instruments or status does not call for re-embedding.
    List(request.name, request.description, request.guidance, request.triggerConditions, request.keywords).exists(_.isDefined)
  def needsAntipatternEmbedding(request: KnowledgeUpdate): Boolean =
    List(request.name, request.description, request.guidance, request.indicators, request.keywords).exists(_.isDefined)
  def needsEntityEmbedding(request: KnowledgeUpdate): Boolean =
    // Category counts here because it sets the entity type, which is part of the entity's summary
    // text.
    List(request.name, request.category, request.aliases, request.statements).exists(_.isDefined)

  /** Marks each item as superseded by the new one; the number of items marked. */
  def supersede(knowledge: KnowledgeDatabase, ids: List[String], newId: String, at: Instant): Int =
    // Ids that do not resolve are skipped. Superseded items get a version bump but are not
    // re-embedded.
    ids.flatMap(VersionedItem.resolve(knowledge, _)).map {
      case ResolvedSkill(s)       => ResolvedSkill(s.copy(status = KnowledgeStatus.Superseded, supersededBy = Some(newId), version = s.version + 1, updatedAt = at))
      case ResolvedAntipattern(a) => ResolvedAntipattern(a.copy(status = KnowledgeStatus.Superseded, supersededBy = Some(newId), version = a.version + 1, updatedAt = at))
      case ResolvedEntity(e)      => ResolvedEntity(e.copy(status = KnowledgeStatus.Superseded, supersededBy = Some(newId), version = e.version + 1, updatedAt = at))
    }.count(store(knowledge, _).getOrElse(false))

  /** Stores the item's embedding without a new version. */
  def saveEmbedding(knowledge: KnowledgeDatabase, item: VersionedItem, vector: Vector[Float], embedding: Option[EmbeddingService]): Try[Boolean] =
    // Without a service the model name is stored as None.
    val model = embedding.map(_.model)
    // The whole item is written over its row. The item passed in must therefore hold the latest
    // content, or newer stored changes are lost.
    store(knowledge, item match
      case ResolvedSkill(s)       => ResolvedSkill(s.copy(embedding = Some(vector), embeddingModel = model))
      case ResolvedAntipattern(a) => ResolvedAntipattern(a.copy(embedding = Some(vector), embeddingModel = model))
      case ResolvedEntity(e)      => ResolvedEntity(e.copy(embedding = Some(vector), embeddingModel = model)))

  /** Embeds the item's text, stores the vector and puts it in the index. */
  def reindex(knowledge: KnowledgeDatabase, item: VersionedItem, indexer: KnowledgeService, embedding: EmbeddingService,
              nlp: Option[NlpService])(using ExecutionContext): Future[Unit] =
    // Steps run in order: embed the summary, save the vector to the row, then put it in the index.
    // A failed save leaves the index untouched.
    embedding.embed(ItemSummary.of(item, knowledge, nlp), Some(item.id)).flatMap { vector =>
      Future.fromTry(saveEmbedding(knowledge, item, vector, Some(embedding))).flatMap(_ => indexer.putKnowledge(item.id, item.kind, vector))
    }

  /** Every stored item of the status, or of any status. */
  def items(knowledge: KnowledgeDatabase, status: Option[KnowledgeStatus]): List[VersionedItem] =
    // Skills come first, then antipatterns, then entities. Int.MaxValue with offset 0 asks each
    // search for all rows, and only the result list of each pair is kept.
    knowledge.searchSkills(status, None, Int.MaxValue, 0)._1.map(ResolvedSkill(_)) ++
      knowledge.searchAntipatterns(status, None, None, Int.MaxValue, 0)._1.map(ResolvedAntipattern(_)) ++
      knowledge.searchEntities(status, None, Int.MaxValue, 0)._1.map(ResolvedEntity(_))

  /** Re-embeds every stored item and every embedded activity. */
  def rebuildEmbeddings(knowledge: KnowledgeDatabase, indexer: KnowledgeService, embedding: EmbeddingService,
                        activityStore: Option[ConversationStore], nlp: Option[NlpService])(using ExecutionContext): Future[EmbeddingRebuildResult] =
    // Turns any failure into false, so one failed item or activity does not end the rebuild.
    def attempt(f: => Future[Unit]): Future[Boolean] = f.map(_ => true).recover { case _ => false }
    // A failure to list activities is treated as having none.
    val activities = activityStore.fold(List.empty[String])(_.listEmbeddedActivityIds().getOrElse(Nil))
    for
      // All items are embedded concurrently, since each reindex starts when map creates it.
      itemResults <- Future.sequence(items(knowledge, None).map(item => attempt(reindex(knowledge, item, indexer, embedding, nlp)).map(item.kind -> _)))
      activityResults <- Future.sequence(activities.map { id =>
        // An activity that cannot be found, or whose lookup fails, is skipped but still counted as
        // done.
        attempt(activityStore.get.findActivity(id).toOption.flatten.fold(Future.unit) { a =>
          // The text is the raw input followed by the response, one per line. get turns a failed
          // save into a failed future, which is counted as a failure.
          embedding.embed((a.input.rawText ++ a.response).mkString("\n"), Some(id)).map(v => activityStore.get.saveEmbedding(id, v).get)
        })
      })
    yield
      // For example, three skills done, one entity failed and two activities done give (3, 0, 0,
      // 2, 1).
      def ok(kind: KnowledgeType) = itemResults.count((k, done) => k == kind && done)
      EmbeddingRebuildResult(ok(KnowledgeType.Skill), ok(KnowledgeType.Antipattern), ok(KnowledgeType.Entity),
        activityResults.count(identity), itemResults.count(!_._2) + activityResults.count(!_))

  /** The current item with the content of a kept version: identity, version, status and
   *  embedding stay the current ones. */
  def withContent(current: VersionedItem, kept: VersionedItem): VersionedItem = (current, kept) match
    case (ResolvedSkill(c), ResolvedSkill(k)) =>
      ResolvedSkill(k.copy(id = c.id, version = c.version, status = c.status, supersededBy = c.supersededBy, createdAt = c.createdAt,
        usageCount = c.usageCount, lastUsed = c.lastUsed, embedding = c.embedding, embeddingModel = c.embeddingModel))
    case (ResolvedAntipattern(c), ResolvedAntipattern(k)) =>
      ResolvedAntipattern(k.copy(id = c.id, version = c.version, status = c.status, supersededBy = c.supersededBy, createdAt = c.createdAt,
        usageCount = c.usageCount, lastUsed = c.lastUsed, embedding = c.embedding, embeddingModel = c.embeddingModel))
    case (ResolvedEntity(c), ResolvedEntity(k)) =>
      ResolvedEntity(k.copy(id = c.id, version = c.version, status = c.status, supersededBy = c.supersededBy, createdAt = c.createdAt,
        usageCount = c.usageCount, lastUsed = c.lastUsed, embedding = c.embedding, embeddingModel = c.embeddingModel))
    case _ => current

  /** The item with a proposal's name, category, summary, list field and guidance. */
  def applyProposal(item: VersionedItem, proposal: ConsolidationProposal, at: Instant): VersionedItem = item match
    // The proposal's members replace the trigger conditions rather than being added to them. A
    // missing extra keeps the existing guidance.
    case ResolvedSkill(s) =>
      ResolvedSkill(s.copy(name = proposal.name, category = proposal.category, description = proposal.summary,
        triggerConditions = proposal.members, guidance = proposal.extra.getOrElse(s.guidance), version = s.version + 1, updatedAt = at))
    case ResolvedAntipattern(a) =>
      ResolvedAntipattern(a.copy(name = proposal.name, category = proposal.category, description = proposal.summary,
        indicators = proposal.members, mitigation = proposal.extra.getOrElse(a.mitigation), version = a.version + 1, updatedAt = at))
    // For an entity only the name and aliases change. The proposal's category and summary are
    // ignored.
    case ResolvedEntity(e) =>
      ResolvedEntity(e.copy(name = proposal.name, aliases = proposal.members, version = e.version + 1, updatedAt = at))

object ConsolidationSupport:

  def candidates(knowledge: KnowledgeDatabase, ids: List[String]): List[VersionedItem] =
    // Repeated ids are dropped, keeping the first occurrence, and ids that do not resolve are
    // skipped.
    ids.distinct.flatMap(VersionedItem.resolve(knowledge, _))

  def fields(item: VersionedItem): (String, String, String, List[String], Option[String]) = item match
    case ResolvedSkill(s)       => (s.name, s.category, s.description, s.triggerConditions, Some(s.guidance))
    case ResolvedAntipattern(a) => (a.name, a.category, a.description, a.indicators, Some(a.mitigation))
    // An entity has no category or description, so its type name and its own name take those
    // places, and it has no guidance.
    case ResolvedEntity(e)      => (e.name, EntityType.typeName(e.entityType), e.name, e.aliases, None)

  /** Without an LLM: the first item's name and category, every description, the union of the
   *  list fields and the longest guidance. */
  def heuristicProposal(items: List[VersionedItem]): ConsolidationProposal =
    val all = items.map(fields)
    // Descriptions are deduplicated and joined with spaces, so "A", "A", "B" gives "A B".
    ConsolidationProposal(all.head._1, all.head._2, all.map(_._3).distinct.mkString(" "), all.flatMap(_._4).distinct,
      all.flatMap(_._5).maxByOption(_.length), Some(items.head.kind.toString.toLowerCase))

  /** Saves a new item of the kind, built from the first source item and the proposal. */
  def createConsolidated(knowledge: KnowledgeDatabase, newId: String, kindName: String, proposal: ConsolidationProposal,
                         ids: List[String], at: Instant): Try[Unit] =
    // The template is the first candidate whose kind name matches kindName regardless of case.
    candidates(knowledge, ids).find(_.kind.toString.equalsIgnoreCase(kindName)) match
      case None => Failure(new NoSuchElementException(s"No $kindName among the items to consolidate"))
      case Some(template) =>
        KnowledgeWrites.applyProposal(template, proposal, at) match
          case ResolvedSkill(s) =>
            // The new item starts at version 1, active and without an embedding. It stays out of
            // the index until it is reindexed.
            knowledge.saveSkill(s.copy(id = newId, version = 1, createdAt = at, status = KnowledgeStatus.Active, supersededBy = None, embedding = None))
          case ResolvedAntipattern(a) =>
            knowledge.saveAntipattern(a.copy(id = newId, version = 1, createdAt = at, status = KnowledgeStatus.Active, supersededBy = None, embedding = None))
          case ResolvedEntity(e) =>
            // The new entity collects every source entity's statements, each copied under a fresh
            // id.
            knowledge.saveEntity(e.copy(id = newId, version = 1, createdAt = at, status = KnowledgeStatus.Active, supersededBy = None, embedding = None,
              statements = candidates(knowledge, ids).collect { case ResolvedEntity(o) => o.statements }.flatten.map(_.copy(id = IdGenerator.next()))))

object ConsolidationPrompt:
  def build(items: List[VersionedItem], language: Option[String]): String =
    val listed = items.map { item =>
      val (name, category, description, list, guidance) = ConsolidationSupport.fields(item)
      // Each item becomes one line, for example: - skill "Retry" (network): Retry calls. timeout;
      // 503 Use backoff. trim drops the trailing space left when there is no guidance.
      s"- ${item.kind.toString.toLowerCase} \"$name\" ($category): $description ${list.mkString("; ")} ${guidance.getOrElse("")}".trim
    }.mkString("\n")
    // The requested JSON matches the fields of ConsolidationProposal that dedup reads back: name,
    // category, summary, members and extra.
    s"""These knowledge items say nearly the same thing. Merge them into one item. Answer with JSON only, in this shape:
       |{"name": "<name>", "category": "<category>", "summary": "<summary>", "members": ["<trigger, indicator or alias>"], "extra": "<guidance>"}
       |Write the texts in ${language.getOrElse("en")}.
       |
       |$listed""".stripMargin
