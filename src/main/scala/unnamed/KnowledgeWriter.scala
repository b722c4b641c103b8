/*
 * Saves skills and entities to KnowledgeDatabase and copies each successful write into the vector
 * index through KnowledgeService.putKnowledge, after embedding the row's text with
 * EmbeddingService. The learn paths choose between skip, replace, merge and create. They look up
 * the title first and, for skills only, then run a similarity search through searchSimilar. The
 * update paths load a row by id and merge into it. Every write builds a new immutable row with its
 * version raised by one, saves it through a Try-returning store call lifted with Future.fromTry,
 * and indexes only when the store reports that a row was written.
 */
package unnamed

import java.time.Instant

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ExecutionContext, Future}

/** Writes learned and user-stored skills and entities to the knowledge store and keeps the vector index in step.
  * Covers the skill/entity learn (create-or-merge) and update paths plus the verbatim-skill write.
  */
class KnowledgeWriter(
    store: KnowledgeDatabase,
    indexer: KnowledgeService,
    embeddingService: EmbeddingService,
    similarityThreshold: Float,
    nlpService: Option[NlpService]
) extends LazyLogging {

  /**
   * Asks the index for at most five hits of the given kind and takes the first one, in the order
   * the index returns them, whose score is at or above the threshold. For example, with threshold
   * 0.85 and scores 0.80, 0.90, 0.87, the 0.90 hit wins. If hydration returns None for that hit,
   * the result is None and later qualifying hits are not tried.
   */
  private def searchSimilar[T](
      vector: Vector[Float],
      kind: KnowledgeType,
      threshold: Float,
      function: String => Option[T]
  )(implicit context: ExecutionContext): Future[Option[T]] = {
    // The score gate happens before hydration (`function`), so only the first at-or-above-threshold hit is hydrated.
    indexer.searchItems(vector, Some(kind), 5).map { hits =>
      val winner = hits.find(hit => hit.score >= threshold)
      // `function` re-fetches the live row by the hit's id.
      winner.flatMap(hit => function(hit.id))
    }
  }

  /** Embeds the text and returns the hydrated first match at-or-above this writer's [[similarityThreshold]], or
    * `None` when no hit reaches it.
    */
  def findSimilarByText[T](
      text: String,
      activityId: String,
      kind: KnowledgeType,
      function: String => Option[T]
  )(implicit context: ExecutionContext): Future[Option[T]] = {
    (for {
      // embed receives the activity id, unlike the embed calls on the write paths, which pass
      // a display name as the second argument.
      vector <- embeddingService.embed(text, Some(activityId))
      // This always uses the writer's own similarityThreshold; callers cannot pass a threshold of
      // their own.
      result <- searchSimilar(vector, kind, similarityThreshold, function)
    } yield result)
  }

  /** Saves a [[SkillCandidate]] learned in an activity, managed by that same activity. */
  def learnSkill(candidate: SkillCandidate, activityId: String)(implicit
      context: ExecutionContext
  ): Future[SkillPersistEvent] =
    // The activity id also serves as the managedBy value handed to every store write on this path.
    learnSkillWithOptions(candidate, activityId, Some(activityId))

  /** Saves a [[SkillCandidate]]: a deactivated skill with the same title blocks the learn, a user-stored skill with
    * the same title is left alone, any other same-title skill is replaced, and otherwise the candidate is merged into
    * the most similar skill or created as a new one.
    */
  def learnSkillWithOptions(
      candidate: SkillCandidate,
      activityId: String,
      managedBy: Option[String]
  )(implicit context: ExecutionContext): Future[SkillPersistEvent] = (for {
    // The text and its embedding are produced before any title lookup. Every outcome, including
    // the skips, therefore costs one embed call, and a failed embed ends in Failed.
    text <- Future.successful(ItemSummary.ofCandidate(candidate, nlpService))
    // The same vector is later put on the stored row and pushed to the index, so a write never
    // leaves the row and the index with different embeddings.
    vector <- embeddingService.embed(text, Some(candidate.name))
    // First gate: if store.skills.findByName reports an inactive row for the title, that wins over
    // every other rule, so a learn never replaces, merges or recreates a deactivated title.
    result <- store.skills.findByName(candidate.name) match {
      case Some(inactive) if inactive.status == KnowledgeStatus.Inactive =>
        logger.debug(
          "Skill {} titled '{}' is deactivated - skipping background learn [activityId={}]",
          inactive.id,
          candidate.name,
          activityId
        )
        // SkippedInactive reports the id of the row that blocked the learn; nothing is written or
        // indexed.
        Future.successful(SkillPersistEvent.SkippedInactive(Some(inactive.id)))

      // Any other findByName result, whether an active row or nothing, moves on to the exact-title
      // lookup through store.findSkill.
      case _ =>
        store.findSkill(candidate.name) match {
          // A learn never overwrites a user-sourced row with the same title; it returns
          // SkippedUserStored with that row's id and writes nothing.
          case Some(exactTitleMatch) if exactTitleMatch.source.sourceType == SourceKind.User =>
            logger.debug(
              "Skill {}: user-stored skill is replace-only; skipping synthesis learn",
              exactTitleMatch.id
            )
            Future.successful(SkillPersistEvent.SkippedUserStored(Some(exactTitleMatch.id)))

          // A non-user row with the same title is replaced. The candidate supplies name,
          // description, triggers, keywords, instruments and guidance. Category, examples, score,
          // status, scope and usage stats carry over from the stored row, source becomes the
          // activity, and the version goes up by one, for example from 3 to 4.
          case Some(exactTitleMatch) =>
            logger.debug(
              "Replacing exact-title skill '{}' ({}) from activity {}",
              candidate.name,
              exactTitleMatch.id,
              activityId
            )
            val updatedSkill = Skill(
              id = exactTitleMatch.id,
              version = exactTitleMatch.version + 1,
              name = candidate.name,
              description = candidate.description,
              category = exactTitleMatch.category,
              modelTags = exactTitleMatch.modelTags,
              source = KnowledgeSource.fromString(activityId),
              createdAt = exactTitleMatch.createdAt,
              updatedAt = Instant.now,
              triggerConditions = candidate.triggerConditions,
              keywords = candidate.keywords,
              requiredInstruments = candidate.requiredInstruments,
              embedding = Some(vector),
              embeddingModel = Some(embeddingService.model),
              guidance = candidate.guidance,
              examples = exactTitleMatch.examples,
              effectivenessScore = exactTitleMatch.effectivenessScore,
              status = exactTitleMatch.status,
              supersededBy = exactTitleMatch.supersededBy,
              scope = exactTitleMatch.scope,
              usageCount = exactTitleMatch.usageCount,
              lastUsed = exactTitleMatch.lastUsed,
              sourceActivityId = Some(activityId),
              sourceLanguage = candidate.sourceLanguage.orElse(exactTitleMatch.sourceLanguage)
            )
            // updateSkill yields a Try of Boolean: a Failure fails the chain and ends in Failed,
            // while false is treated as the row having been deleted since the lookup.
            Future.fromTry(store.updateSkill(updatedSkill, managedBy)).flatMap { updated =>
              // The index is touched only after the store reports a write, so a dropped replace
              // never pushes a vector.
              val indexed =
                if (updated)
                  indexer.putKnowledge(exactTitleMatch.id, KnowledgeType.Skill, vector)
                else {
                  logger.debug(
                    "Skill {} was deleted while an exact-title replace was in flight — dropping the replace",
                    exactTitleMatch.id
                  )
                  Future.successful(())
                }
              indexed.map { _ =>
                // Replaced and DroppedDeleted both carry the matched id; DroppedDeleted means the store
                // reported that no row was updated.
                if (updated) SkillPersistEvent.Replaced(Some(exactTitleMatch.id))
                else SkillPersistEvent.DroppedDeleted(Some(exactTitleMatch.id))
              }
            }

          // No row holds this exact title, so the code searches skills semantically with the
          // candidate's vector. getSkill re-reads the hit so that the status and source checks
          // below see the stored row.
          case None =>
            searchSimilar(vector, KnowledgeType.Skill, similarityThreshold, (id: String) => store.getSkill(id))
              .flatMap {
                // A deactivated near-duplicate blocks the learn in the same way as a deactivated
                // exact title.
                case Some(similar) if similar.status == KnowledgeStatus.Inactive =>
                  logger.debug(
                    "Skill {} similar to '{}' is deactivated - skipping background learn [activityId={}]",
                    similar.id,
                    candidate.name,
                    activityId
                  )
                  Future.successful(SkillPersistEvent.SkippedInactive(Some(similar.id)))

                // A user-sourced near-duplicate is also left alone; the result is SkippedUserStored and
                // nothing is written.
                case Some(similar) if similar.source.sourceType == SourceKind.User =>
                  logger.debug(
                    "Skill {}: user-stored skill is replace-only; skipping synthesis merge",
                    similar.id
                  )
                  Future.successful(SkillPersistEvent.SkippedUserStored(Some(similar.id)))

                // The merge keeps the stored list entries first and appends only new candidate
                // entries. Triggers and instruments compare exactly, while keywords ignore case:
                // stored [Git, rebase] plus candidate [git, merge] give [Git, rebase, merge].
                case Some(similar) =>
                  val mergedTriggers = (similar.triggerConditions ++ candidate.triggerConditions
                    .filterNot(similar.triggerConditions.contains)).distinct
                  val mergedKeywords = (similar.keywords ++ candidate.keywords
                    .filterNot(k => similar.keywords.exists(_.equalsIgnoreCase(k)))).distinct
                  val mergedInstruments = (similar.requiredInstruments ++ candidate.requiredInstruments
                    .filterNot(similar.requiredInstruments.contains)).distinct
                  // Candidate guidance is appended after a blank line only when the stored text
                  // does not already hold it, so learning an identical candidate twice does not
                  // repeat the guidance, even after an earlier merge.
                  val mergedGuidance =
                    if (!similar.guidance.contains(candidate.guidance)) s"${similar.guidance}\n\n${candidate.guidance}"
                    else similar.guidance
                  // The merged row keeps the stored name, description, category, source and
                  // sourceActivityId; its embedding is replaced by the candidate's vector.
                  val merged = Skill(
                    id = similar.id,
                    version = similar.version + 1,
                    name = similar.name,
                    description = similar.description,
                    category = similar.category,
                    modelTags = similar.modelTags,
                    source = similar.source,
                    createdAt = similar.createdAt,
                    updatedAt = Instant.now,
                    triggerConditions = mergedTriggers,
                    keywords = mergedKeywords,
                    requiredInstruments = mergedInstruments,
                    embedding = Some(vector),
                    embeddingModel = Some(embeddingService.model),
                    guidance = mergedGuidance,
                    examples = similar.examples,
                    effectivenessScore = similar.effectivenessScore,
                    status = similar.status,
                    supersededBy = similar.supersededBy,
                    scope = similar.scope,
                    usageCount = similar.usageCount,
                    lastUsed = similar.lastUsed,
                    sourceActivityId = similar.sourceActivityId,
                    sourceLanguage = similar.sourceLanguage
                  )
                  // patchSkill returns false when the row was deleted or deactivated after
                  // the similarity lookup; the merge is then dropped without touching the index.
                  Future.fromTry(store.patchSkill(merged, managedBy)).flatMap { updated =>
                    val indexed =
                      if (updated)
                        indexer.putKnowledge(similar.id, KnowledgeType.Skill, vector)
                      else {
                        logger.debug(
                          "Skill {} was deleted or deactivated while a learning merge was in flight — dropping the merge",
                          similar.id
                        )
                        Future.successful(())
                      }
                    indexed.map { _ =>
                      if (updated) SkillPersistEvent.Merged(Some(similar.id))
                      else SkillPersistEvent.DroppedDeleted(Some(similar.id))
                    }
                  }

                // Nothing close enough exists, so a new skill is created with a random UUID,
                // version 1, Active status, no examples or model tags, a score of 0.7 and the
                // activity as its source.
                case None =>
                  // A single Instant is taken so that createdAt and updatedAt are equal on the new
                  // row.
                  val instant = Instant.now
                  val skill = Skill(
                    id = java.util.UUID.randomUUID().toString,
                    version = 1,
                    name = candidate.name,
                    description = candidate.description,
                    category = candidate.category,
                    modelTags = List.empty,
                    source = KnowledgeSource.fromString(activityId),
                    createdAt = instant,
                    updatedAt = instant,
                    triggerConditions = candidate.triggerConditions,
                    keywords = candidate.keywords,
                    requiredInstruments = candidate.requiredInstruments,
                    embedding = Some(vector),
                    embeddingModel = Some(embeddingService.model),
                    guidance = candidate.guidance,
                    examples = List.empty,
                    effectivenessScore = 0.7f,
                    status = KnowledgeStatus.Active,
                    supersededBy = None,
                    usageCount = 0,
                    sourceLanguage = candidate.sourceLanguage
                  )
                  // The value inside a successful saveSkill result is not inspected; any success
                  // goes on to index the new id and report Created.
                  Future.fromTry(store.saveSkill(skill, managedBy)).flatMap { _ =>
                    indexer
                      .putKnowledge(skill.id, KnowledgeType.Skill, vector)
                      .map(_ => SkillPersistEvent.Created(Some(skill.id)))
                  }
              }
        }
    }
  } yield result).recover {
    // A failed embed or write is logged and reported as Failed.
    case error =>
      // The caller gets Failed with no id; the cause appears only in the debug log.
      logger.debug("Failed to dedup-and-persist skill '{}': {}", candidate.name, error.getMessage)
      SkillPersistEvent.Failed
  }

  /** Persists user-authored skill text exactly as supplied, without skill synthesis or text rewriting. */
  def storeVerbatimSkill(
      title: String,
      guidance: String,
      category: Option[String],
      activityId: String
  )(implicit context: ExecutionContext): Future[(Int, Int, String)] = {
    // A missing or whitespace-only category becomes user-defined and any other value is trimmed:
    // Some("  ops ") gives ops and Some("  ") gives user-defined. This value is used only when a
    // new row is created.
    val normalisedCategory: String =
      category.map(_.trim).filter(_.nonEmpty).getOrElse("user-defined")
    // This fixed description is also used only for new rows; a replaced user row keeps its stored
    // description.
    val description = s"User-stored verbatim skill: '$title' is kept exactly as the user provided it."
    (for {
      // The embedded text joins title and guidance with a period and a space, so title Deploy with
      // guidance Run make becomes Deploy. Run make.
      vector <- embeddingService.embed(s"$title. $guidance", Some(title))
      // Only store.findSkill is consulted here; this path has no inactive-name gate and no
      // similarity search.
      result <- store.findSkill(title) match {
        // A user-sourced row with the same title has its guidance replaced, not merged. Name,
        // description, category, triggers, keywords and stats stay the same, while source and
        // sourceActivityId move to this activity.
        case Some(exactTitleMatch) if exactTitleMatch.source.sourceType == SourceKind.User =>
          logger.debug(
            "Replacing user-stored verbatim skill '{}' ({}) with new content",
            title,
            exactTitleMatch.id
          )
          val updatedSkill = Skill(
            id = exactTitleMatch.id,
            version = exactTitleMatch.version + 1,
            name = exactTitleMatch.name,
            description = exactTitleMatch.description,
            category = exactTitleMatch.category,
            modelTags = exactTitleMatch.modelTags,
            source = KnowledgeSource.fromUser(activityId),
            createdAt = exactTitleMatch.createdAt,
            updatedAt = Instant.now,
            triggerConditions = exactTitleMatch.triggerConditions,
            keywords = exactTitleMatch.keywords,
            requiredInstruments = exactTitleMatch.requiredInstruments,
            embedding = Some(vector),
            embeddingModel = Some(embeddingService.model),
            guidance = guidance,
            examples = exactTitleMatch.examples,
            effectivenessScore = exactTitleMatch.effectivenessScore,
            status = exactTitleMatch.status,
            supersededBy = exactTitleMatch.supersededBy,
            scope = exactTitleMatch.scope,
            usageCount = exactTitleMatch.usageCount,
            lastUsed = exactTitleMatch.lastUsed,
            sourceActivityId = Some(activityId),
            sourceLanguage = exactTitleMatch.sourceLanguage
          )
          // Unlike the learn replace, this uses patchSkill, so a row deactivated since the
          // lookup causes the replace to be dropped.
          Future.fromTry(store.patchSkill(updatedSkill, Some(activityId))).flatMap { updated =>
            val indexed =
              if (updated)
                indexer.putKnowledge(exactTitleMatch.id, KnowledgeType.Skill, vector)
              else {
                logger.debug(
                  "Skill {} was deleted or deactivated while a verbatim replace was in flight — dropping the replace",
                  exactTitleMatch.id
                )
                Future.successful(())
              }
            // The result is (created, updated, id): a replace gives (0, 1, id) and a dropped
            // replace gives (0, 0, id).
            indexed.map(_ => (0, if (updated) 1 else 0, exactTitleMatch.id))
          }

        case Some(existing) =>
          // The title is held by a non-user skill: leave it untouched and create a new skill under the same title.
          logger.debug(
            "Verbatim title '{}' is already held by non-user skill {} — leaving it untouched and creating a new skill",
            title,
            existing.id
          )
          // The new row gets its own UUID; the id of the existing non-user row is not returned.
          createVerbatimSkill(
            title,
            guidance,
            normalisedCategory,
            description,
            vector,
            activityId
          )

        // No row holds the title, so a fresh verbatim skill is created under it.
        case None =>
          createVerbatimSkill(
            title,
            guidance,
            normalisedCategory,
            description,
            vector,
            activityId
          )
      }
    } yield result).recover {
      // A failed embed or save is logged and reported as nothing written.
      case error =>
        // The empty id separates a failure from a dropped replace, which still returns the matched
        // id.
        logger.debug("Failed to persist verbatim skill '{}': {}", title, error.getMessage)
        (0, 0, "")
    }
  }

  /** Writes a brand-new verbatim skill row and its vector. */
  private def createVerbatimSkill(
      name: String,
      guidance: String,
      category: String,
      description: String,
      vector: Vector[Float],
      activityId: String
  )(implicit context: ExecutionContext): Future[(Int, Int, String)] = {
    // Only the guidance length is logged, not the guidance text.
    logger.debug(
      "Storing new verbatim skill '{}' ({} guidance chars)",
      name: Any,
      guidance.length: Any
    )
    val instant = Instant.now
    // New verbatim rows have no triggers, keywords or instruments, and their embedding comes from
    // the title and guidance alone. They start at version 1, Active, with a score of 0.7.
    val skill = Skill(
      id = java.util.UUID.randomUUID().toString,
      version = 1,
      name = name,
      description = description,
      category = category,
      modelTags = List.empty,
      source = KnowledgeSource.fromUser(activityId),
      createdAt = instant,
      updatedAt = instant,
      triggerConditions = List.empty,
      keywords = List.empty,
      requiredInstruments = List.empty,
      embedding = Some(vector),
      embeddingModel = Some(embeddingService.model),
      guidance = guidance,
      examples = List.empty,
      effectivenessScore = 0.7f,
      status = KnowledgeStatus.Active,
      supersededBy = None,
      usageCount = 0,
      sourceActivityId = Some(activityId)
    )
    // The activity is passed to saveSkill as managedBy; after a successful save the vector is
    // indexed and (1, 0, id) reports one created row.
    Future.fromTry(store.saveSkill(skill, Some(activityId))).flatMap { _ =>
      indexer.putKnowledge(skill.id, KnowledgeType.Skill, vector).map { _ =>
        (1, 0, skill.id)
      }
    }
  }

  /** Saves an entity learned in an activity, managed by that same activity. Returns `(written, entityId)`. */
  def learnEntity(
      name: String,
      entityType: String,
      aliases: List[String],
      facts: List[Statement],
      activityId: String
  )(implicit context: ExecutionContext): Future[(Int, String)] =
    // Delegates with the activity id as managedBy, so the activity also owns the write.
    learnEntityWithOptions(
      name,
      entityType,
      aliases,
      facts,
      activityId,
      Some(activityId)
    )

  /** Merges the aliases and facts into the entity stored under the name, or creates a new entity; a deactivated
    * entity under the name blocks the learn. Returns `(written, entityId)`, `(0, "")` when nothing was written.
    */
  def learnEntityWithOptions(
      name: String,
      entityType: String,
      aliases: List[String],
      facts: List[Statement],
      activityId: String,
      managedBy: Option[String]
  )(implicit context: ExecutionContext): Future[(Int, String)] = {
    val result: Future[(Int, String)] =
      for {
        // Because findEntityByKey sits inside Future.successful, it runs when the method is
        // called, before any embedding.
        byKey <- Future.successful(store.findEntityByKey(name))
        result <- byKey match {
          // An inactive entity under the key blocks the learn and returns (0, ""), the same value
          // a failure yields.
          case Some(inactive) if inactive.status == KnowledgeStatus.Inactive =>
            logger.debug(
              "Entity {} named '{}' is deactivated - skipping background learn [activityId={}]",
              inactive.id,
              name,
              activityId
            )
            Future.successful(0 -> "")

          // Any other key result, active or absent, moves on to the name lookup through
          // store.findEntity.
          case _ =>
            store.findEntityByName(name) match {
              case Some(existing) =>
                // Stored aliases keep their order and new ones are appended with exact-match
                // dedup: [NYC] plus [NYC, New York] gives [NYC, New York].
                val newAliases = (existing.aliases ++ aliases).distinct
                // Dedup facts by (predicate, lower-cased value); the combined list is then capped at 20.
                val existingKeys = existing.statements.map(c => (c.predicate, c.value.toLowerCase)).toSet
                // Incoming facts are checked only against stored facts, not against each other. A
                // stored (born, Paris) blocks an incoming (born, paris), but two identical
                // incoming facts both survive.
                val newStatements = facts.filterNot(c => existingKeys.contains((c.predicate, c.value.toLowerCase)))
                // Stored facts come first, so the cap drops new facts before old ones. For
                // example, 18 stored plus 5 new keep all 18 and the first 2 new.
                val newClaims = (existing.statements ++ newStatements).take(20)
                // Only aliases, statements, version and updatedAt change; the old embedding is
                // kept until re-embedding below.
                val updatedEntity = Entity(
                  existing.id,
                  existing.version + 1,
                  existing.entityType,
                  existing.name,
                  newAliases,
                  newClaims,
                  existing.embedding,
                  existing.embeddingModel,
                  existing.source,
                  existing.scope,
                  existing.status,
                  existing.supersededBy,
                  existing.createdAt,
                  Instant.now,
                  existing.usageCount,
                  existing.lastUsed,
                  existing.sourceActivityId,
                  existing.sourceLanguage
                )
                // Rendering uses the updated row, so the new aliases and facts reach the
                // embedding; the renderer also receives the store.
                Future
                  .successful(ItemSummary.ofEntity(updatedEntity, store, nlpService))
                  .flatMap { text =>
                    embeddingService
                      .embed(text, Some(updatedEntity.name))
                      .map { vector =>
                        // A second immutable copy carries the fresh vector and model, because the
                        // text had to be rendered before the vector existed.
                        val embedded = Entity(
                          updatedEntity.id,
                          updatedEntity.version,
                          updatedEntity.entityType,
                          updatedEntity.name,
                          updatedEntity.aliases,
                          updatedEntity.statements,
                          Some(vector),
                          Some(embeddingService.model),
                          updatedEntity.source,
                          updatedEntity.scope,
                          updatedEntity.status,
                          updatedEntity.supersededBy,
                          updatedEntity.createdAt,
                          updatedEntity.updatedAt,
                          updatedEntity.usageCount,
                          updatedEntity.lastUsed,
                          updatedEntity.sourceActivityId,
                          updatedEntity.sourceLanguage
                        )
                        (vector, embedded)
                      }
                      .flatMap { case (vector, embedded) =>
                        // false from updateEntity means the row was deleted or deactivated since
                        // the lookup; nothing is indexed and (0, "") is returned.
                        Future.fromTry(store.updateEntity(embedded, managedBy)).flatMap { wrote =>
                          val indexed =
                            if (wrote)
                              indexer.putKnowledge(existing.id, KnowledgeType.Entity, vector)
                            else {
                              logger.debug(
                                "Entity {} was deleted or deactivated while a learning merge was in flight — dropping the merge",
                                existing.id
                              )
                              Future.successful(())
                            }
                          // A successful merge returns (1, stored id); the entity keeps its
                          // original id.
                          indexed.map(_ => (if (wrote) 1 else 0) -> (if (wrote) existing.id else ""))
                        }
                      }
                  }

              // No entity has this name, so a new one is created under a random UUID.
              case None =>
                val instant = Instant.now
                // An entityType string that EntityType.parse does not accept falls back to
                // Concept.
                val typeCategory: EntityType = EntityType
                  .parse(entityType)
                  .getOrElse(EntityType.Concept)
                val dedupedAliases = aliases.distinct
                // Aliases are deduplicated exactly, and facts are capped at 20 in their given
                // order without any dedup.
                val cappedClaims = facts.take(20)
                // The entity is created without an embedding because the text to embed is rendered
                // from this row. sourceLanguage starts empty and source comes from the activity.
                val entity = Entity(
                  id = java.util.UUID.randomUUID().toString,
                  version = 1,
                  entityType = typeCategory,
                  name = name,
                  aliases = dedupedAliases,
                  statements = cappedClaims,
                  embedding = None,
                  embeddingModel = None,
                  source = KnowledgeSource.fromString(activityId),
                  status = KnowledgeStatus.Active,
                  createdAt = instant,
                  updatedAt = instant,
                  usageCount = 0,
                  sourceLanguage = None
                )
                Future
                  .successful(ItemSummary.ofEntity(entity, store, nlpService))
                  .flatMap { text =>
                    embeddingService
                      .embed(text, Some(entity.name))
                      .map { vector =>
                        val embedded = Entity(
                          entity.id,
                          entity.version,
                          entity.entityType,
                          entity.name,
                          entity.aliases,
                          entity.statements,
                          Some(vector),
                          Some(embeddingService.model),
                          entity.source,
                          entity.scope,
                          entity.status,
                          entity.supersededBy,
                          entity.createdAt,
                          entity.updatedAt,
                          entity.usageCount,
                          entity.lastUsed,
                          entity.sourceActivityId,
                          entity.sourceLanguage
                        )
                        (vector, embedded)
                      }
                      .flatMap { case (vector, embedded) =>
                        // After the save succeeds, the vector is indexed under the new UUID and
                        // (1, id) reports the creation.
                        Future.fromTry(store.saveEntity(embedded, managedBy)).flatMap { _ =>
                          indexer
                            .putKnowledge(entity.id, KnowledgeType.Entity, vector)
                            .map(_ => 1 -> entity.id)
                        }
                      }
                  }
            }
        }
      } yield result
    // A failed Future anywhere in the chain yields (0, ""). The debug line names the entity; the
    // warn line does not.
    result.recover { case error =>
      logger.debug("Failed to dedup-and-persist entity '{}': {}", name, error.getMessage)
      logger.warn("Failed to dedup-and-persist entity")
      0 -> ""
    }
  }

  /** Merges the given triggers, keywords, instruments and guidance into the stored Skill, re-embedding when text
    * changed, and saves it via [[store.patchSkill]]. Returns 1 when written, 0 when the skill is missing,
    * deactivated, or gone before the write.
    */
  def applySkillUpdate(
      skillId: String,
      updatedTriggers: List[String],
      updatedKeywords: List[String],
      updatedInstruments: List[String],
      updatedProcedure: Option[String],
      managedBy: Option[String]
  )(implicit context: ExecutionContext): Future[Int] =
    // getSkill is synchronous, so a missing or inactive row returns an already completed Future.
    // No recover is attached, so a failed embed or store write fails the returned Future instead
    // of yielding 0.
    store.getSkill(skillId) match {
      case None =>
        logger.debug("applySkillUpdate: skill {} not found", skillId)
        logger.warn("applySkillUpdate: skill not found")
        Future.successful(0)

      // An inactive skill is never updated by this method; it returns 0 with no write.
      case Some(inactive) if inactive.status == KnowledgeStatus.Inactive =>
        logger.debug(
          "Skill {} is deactivated - skipping background update [activityId={}]",
          inactive.id,
          managedBy.getOrElse("none")
        )
        Future.successful(0)

      // Every merged field starts from this loaded snapshot. Triggers and instruments dedup
      // exactly and keywords ignore case, as in the learn merge.
      case Some(snap) =>
        val mergedTriggers =
          (snap.triggerConditions ++ updatedTriggers.filterNot(snap.triggerConditions.contains)).distinct
        val mergedKeywords = (snap.keywords ++ updatedKeywords
          .filterNot(k => snap.keywords.exists(_.equalsIgnoreCase(k)))).distinct
        val mergedInstruments =
          (snap.requiredInstruments ++ updatedInstruments.filterNot(snap.requiredInstruments.contains)).distinct
        // A supplied procedure is always appended after a blank line without comparing it to the
        // stored guidance: stored A plus procedure B gives A, a blank line, then B.
        val mergedGuidance = updatedProcedure
          .map(proc => s"${snap.guidance}\n\n$proc")
          .getOrElse(snap.guidance)
        // The version goes up by one, and the old embedding stays on the row until the code
        // decides whether to re-embed.
        val candidate = Skill(
          snap.id,
          snap.version + 1,
          snap.name,
          snap.description,
          snap.category,
          snap.modelTags,
          snap.source,
          snap.createdAt,
          Instant.now,
          mergedTriggers,
          mergedKeywords,
          mergedInstruments,
          snap.embedding,
          snap.embeddingModel,
          mergedGuidance,
          snap.examples,
          snap.effectivenessScore,
          snap.status,
          snap.supersededBy,
          snap.scope,
          snap.usageCount,
          snap.lastUsed,
          snap.sourceActivityId,
          snap.sourceLanguage
        )
        // Skip the embed call when nothing textual changed — the embedding loaded with the row is still correct.
        val textChanged =
          // Instruments are not part of this test, so an update carrying only instruments is saved
          // without a new embedding.
          updatedProcedure.isDefined || updatedTriggers.nonEmpty || updatedKeywords.nonEmpty
        // This branch writes the row but never calls putKnowledge, so the index entry stays as it
        // was.
        if (!textChanged) {
          Future
            .fromTry(store.patchSkill(candidate, managedBy))
            .map(
              (updated: Boolean) =>
                if (updated) 1
                else {
                  logger.debug(
                    "Skill {} was deleted or deactivated while a background update was in flight — dropping the update",
                    snap.id
                  )
                  0
                }
            )
        } else {
          // The whole merged skill is re-rendered and embedded, with its name as the second
          // argument to embed.
          embeddingService
            .embed(ItemSummary.ofSkill(candidate, nlpService), Some(candidate.name))
            .map { vector =>
              val embedded = Skill(
                candidate.id,
                candidate.version,
                candidate.name,
                candidate.description,
                candidate.category,
                candidate.modelTags,
                candidate.source,
                candidate.createdAt,
                candidate.updatedAt,
                candidate.triggerConditions,
                candidate.keywords,
                candidate.requiredInstruments,
                Some(vector),
                Some(embeddingService.model),
                candidate.guidance,
                candidate.examples,
                candidate.effectivenessScore,
                candidate.status,
                candidate.supersededBy,
                candidate.scope,
                candidate.usageCount,
                candidate.lastUsed,
                candidate.sourceActivityId,
                candidate.sourceLanguage
              )
              (vector, embedded)
            }
            .flatMap { case (vector, embedded) =>
              // The new vector goes to the index only after patchSkill reports a write;
              // false drops the update and returns 0.
              Future.fromTry(store.patchSkill(embedded, managedBy)).flatMap { updated =>
                val indexed =
                  if (updated)
                    indexer.putKnowledge(snap.id, KnowledgeType.Skill, vector)
                  else {
                    logger.debug(
                      "Skill {} was deleted or deactivated while a background update was in flight — dropping the update",
                      snap.id
                    )
                    Future.successful(())
                  }
                indexed.map(_ => if (updated) 1 else 0)
              }
            }
        }
    }

  /** Merges new aliases into the stored Entity, re-embeds it, and saves it via [[store.updateEntity]]. Returns 1
    * when written, 0 when the entity is missing, deactivated, or gone before the write.
    */
  def applyEntityUpdate(
      entityId: String,
      updatedAliases: List[String],
      managedBy: Option[String]
  )(implicit context: ExecutionContext): Future[Int] =
    // Same shape as applySkillUpdate: a synchronous lookup with no recover, so failures fail the
    // Future.
    store.getEntity(entityId) match {
      case None =>
        logger.debug("applyEntityUpdate: entity {} not found", entityId)
        logger.warn("applyEntityUpdate: entity not found")
        Future.successful(0)

      case Some(inactive) if inactive.status == KnowledgeStatus.Inactive =>
        logger.debug(
          "Entity {} is deactivated - skipping background update [activityId={}]",
          inactive.id,
          managedBy.getOrElse("none")
        )
        Future.successful(0)

      case Some(snap) =>
        // New aliases are appended with exact-match dedup; statements are left as stored.
        val mergedAliases = (snap.aliases ++ updatedAliases).distinct
        val candidate = Entity(
          snap.id,
          snap.version + 1,
          snap.entityType,
          snap.name,
          mergedAliases,
          snap.statements,
          snap.embedding,
          snap.embeddingModel,
          snap.source,
          snap.scope,
          snap.status,
          snap.supersededBy,
          snap.createdAt,
          Instant.now,
          snap.usageCount,
          snap.lastUsed,
          snap.sourceActivityId,
          snap.sourceLanguage
        )
        // Every call re-embeds, even with an empty alias list, because this method has no
        // text-changed check.
        embeddingService
          .embed(ItemSummary.ofEntity(candidate, store, nlpService), Some(candidate.name))
          .map { vector =>
            val embedded = Entity(
              candidate.id,
              candidate.version,
              candidate.entityType,
              candidate.name,
              candidate.aliases,
              candidate.statements,
              Some(vector),
              Some(embeddingService.model),
              candidate.source,
              candidate.scope,
              candidate.status,
              candidate.supersededBy,
              candidate.createdAt,
              candidate.updatedAt,
              candidate.usageCount,
              candidate.lastUsed,
              candidate.sourceActivityId,
              candidate.sourceLanguage
            )
            (vector, embedded)
          }
          .flatMap { case (vector, embedded) =>
            // Only a reported write pushes the vector to the index and returns 1; otherwise the
            // method returns 0.
            Future.fromTry(store.updateEntity(embedded, managedBy)).flatMap { updated =>
              val indexed =
                if (updated)
                  indexer.putKnowledge(snap.id, KnowledgeType.Entity, vector)
                else {
                  logger.debug(
                    "Entity {} was deleted or deactivated while a background update was in flight — dropping the update",
                    snap.id
                  )
                  Future.successful(())
                }
              indexed.map(_ => if (updated) 1 else 0)
            }
          }
    }
}
