/*
 * Finds skills, antipatterns and entities relevant to a request by embedding its context, running
 * a nearest-neighbour search and, when hybridSearchEnabled is set, fusing those hits with
 * normalised keyword-search scores. retrieve runs the steps in a fixed order: a synchronous
 * trigger-name lookup, then embedding, vector search, optional fusion, one collector per kind,
 * entity-doc grouping and a final gap cutoff. Each collector keeps only hits at or above
 * matchThreshold whose stored item is Active, and rescores them. retrieveFromQuery is a separate
 * keyword-only path that skips embeddings and gives every active match a floor score of 1. The
 * class holds no mutable state.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ExecutionContext, Future}

/**
 * Knowledge retriever combining vector embeddings with FTS keyword matching.
 */
class HybridKnowledgeRetriever(
                                store: KnowledgeDatabase,
                                indexer: KnowledgeService,
                                embeddingService: EmbeddingService,
                                config: RetrievalConfig
                              ) extends KnowledgeRetriever with LazyLogging {

  /**
   * Pairs an id with a score that normalizeScores has already scaled into 0..1.
   */
  private final case class FtsScoredItem(id: String, score: Double)

  /**
   * Fixed at 10 and final, so neither config nor a subclass can change it.
   */
  override final def maxResults: Int = 10

  /**
   * The returned Future fails if the embedding, the vector search or any later stage throws. No
   * stage recovers from such a failure.
   */
  override def retrieve(request: RetrievalRequest)(implicit ec: ExecutionContext): Future[RetrievalResult] = {
    // Captured before any I/O, so the duration that assembleResult logs covers the embedding call
    // as well.
    val start = System.currentTimeMillis()
    val activityId = request.activityId
    ActivityLog.withActivity(activityId) {
      logger.debug(s"Retrieving knowledge - contextLength=${request.context.length}, hybrid=${config.hybridSearchEnabled}")
    }

    // Runs on the calling thread before the embedding Future starts, so this store lookup blocks
    // the caller.
    val triggerSet = ActivityLog.withActivity(activityId) {
      matchTriggerEntries(request)
    }

    logger.debug(s"Generating embedding for queryText (length=${request.context.length})")
    // An empty vector is not an error. searchByEmbedding turns it into zero hits, which leaves the
    // trigger matches and, with hybrid on, the keyword scores.
    embeddingService.embed(request.context, Some("search result")).flatMap { vector =>
      ActivityLog.withActivity(activityId) {
        searchByEmbedding(vector, request)
      }.flatMap { hits =>
        // Without hybrid scoring the raw vector hits go straight to the collectors, including
        // EntityDocument hits. With hybrid scoring, hybridScore drops EntityDocument hits and
        // folds their scores into the parent entity, so collectEntityCandidates then sees no doc
        // hits.
        val scored: Future[List[KnowledgeHit]] = if (config.hybridSearchEnabled) {
          Future(runHybridScoring(request, hits))
        } else Future.successful(hits)

        scored.flatMap { scoredHits =>
          // Each collector is wrapped in its own Future, but flatMap chains them, so they run one
          // after another on ec rather than in parallel.
          Future(collectSkillCandidates(scoredHits, triggerSet)).flatMap { skills =>
            Future(collectAntipatternCandidates(scoredHits)).flatMap { antipatterns =>
              Future(collectEntityCandidates(scoredHits)).flatMap { entities =>
                // Produces the EntityDoc lists grouped for the collected entities. This map is
                // passed to the result without further filtering.
                Future(ftsScoresByEntity(entities)).map { ftsScores =>
                  ActivityLog.withActivity(activityId) {
                    // The gap cutoff happens here, after all scoring is finished.
                    assembleResult(start, ftsScores, skills, antipatterns, entities)
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Wraps the blocking keyword-only retrieval in a Future on ec. Names in excluded are dropped
   * before any store lookup of the item itself.
   */
  override def retrieveFromQuery(query: String, excluded: Set[String], limit: Int)(implicit ec: ExecutionContext): Future[RetrievalResult] = Future {
    retrieveFtsOnly(query, limit, excluded)
  }

  // -------------------------------------------------------------------------
  // Private helpers
  // -------------------------------------------------------------------------

  /** Trigger-entry probe: matches skill trigger entries against the request context, no vector search. */
  private def matchTriggerEntries(request: RetrievalRequest): Set[String] = {
    // request.limit caps the number of names. The result becomes a Set, so duplicate names
    // collapse.
    val matchedNames = store.listSkillNames(request.context, request.limit)
    if (matchedNames.nonEmpty) {
      logger.debug(s"Trigger-entry fast path matched ${matchedNames.size} skills")
    }
    matchedNames.toSet
  }

  /** Vector search: query the vector index with the embedding for nearest neighbours. */
  private def searchByEmbedding(vector: Vector[Float], request: RetrievalRequest)(
    implicit ec: ExecutionContext
  ): Future[List[KnowledgeHit]] = {
    // Asks for twice request.limit neighbours (for example 5 becomes 10), so the threshold and gap
    // filters have a wider pool to cut from.
    val limit = request.limit << 1
    // Skips the index call entirely for an empty vector.
    if (vector.isEmpty) {
      logger.warn("Empty embedding received, skipping vector search")
      Future.successful(List.empty[KnowledgeHit])
    } else {
      logger.debug(s"Searching by embedding - embeddingDim=${vector.size}, limit=$limit")
      // Passes None as the second argument, so the search gets no extra constraint beyond the
      // vector and limit.
      indexer.searchItems(vector, None, limit).map { hits =>
        logger.debug(s"Vector search returned ${hits.size} results")
        // The per-hit provenance lines are only built when debug logging is on.
        logger.whenDebugEnabled {
          hits.foreach { hit =>
            logger.debug(s"Score provenance - id=${hit.id}, type=${hit.knowledgeType}, score=${hit.score}, source=vector, decision=candidate")
          }
        }

        hits
      }
    }
  }

  /**
   * FTS-only path for incremental batch retrieval.
   */
  private def retrieveFtsOnly(query: String, limit: Int, excluded: Set[String]): RetrievalResult = {
    // Skills FTS
    val skills = store.listSkillNames(query, limit)
      .filterNot(excluded.contains)
      .flatMap { name =>
        // Only Active items survive. Every skill gets floorSkillScore with effectiveness 0.5, so
        // all scores tie and the stable sortBy keeps the order listSkillNames returned.
        store.getSkill(name).filter(_.status == KnowledgeStatus.Active).map { skill =>
          logger.debug(s"Score provenance - id=$name, name=${skill.name}, score=$floorSkillScore, source=trigger, decision=included, reason=trigger-entry match")
          ScoredSkillFactory.create(skill, floorSkillScore, 0.5f)
        }
      }
      .sortBy(-_.relevanceScore)

    // Antipatterns FTS
    val antipatterns = store.antipatterns.findIdsByIndicator(query, limit)
      .filterNot(excluded.contains)
      .flatMap { name =>
        // Same pattern as for skills: Active antipatterns only, all at floorAntipatternScore, so
        // the list keeps the store's name order.
        store.getAntipattern(name).filter(_.status == KnowledgeStatus.Active).map { p =>
          logger.debug(s"Score provenance - id=$name, name=${p.name}, score=$floorAntipatternScore, source=indicator, decision=included, reason=indicator-entry match")
          ScoredAntipatternFactory.create(p, floorAntipatternScore)
        }
      }
      .sortBy(-_.relevanceScore)

    // Entities FTS
    val entities = store.entities.searchByNameOrAlias(query, limit)
      .filterNot(excluded.contains)
      .flatMap { name =>
        // Same pattern for entities, all at floorEntityScore.
        store.getEntity(name).filter(_.status == KnowledgeStatus.Active).map { e =>
          logger.debug(s"Score provenance - id=$name, name=${e.name}, score=$floorEntityScore, source=name-or-alias, decision=included, reason=name-or-alias entry match")
          ScoredEntityFactory.create(e, floorEntityScore)
        }
      }
      .sortBy(-_.relevanceScore)

    // Docs are grouped for every entity in the list, before take(limit) below trims it. The store
    // call is skipped when there are no entities.
    val ftsByEntity = if (entities.nonEmpty) store.groupEntityDocsByName(entities.map(_.entity.id)) else Map.empty[String, List[EntityDocMatch]]

    // The query is cut to 80 characters in the log line only.
    logger.debug(s"FTS-only incremental retrieval - query='${query.take(80)}', skills=${skills.size}, antipatterns=${antipatterns.size}, entities=${entities.size}")

    RetrievalResultFactory.create(
      skills.take(limit),
      antipatterns.take(limit),
      entities.take(limit),
      ftsByEntity
    )
  }

  // -----------------------------------------------------------------------
  // 1. Hybrid scoring: fuse vector results with FTS scores
  // -----------------------------------------------------------------------

  private def hybridScore(request: RetrievalRequest, hits: List[KnowledgeHit]): List[KnowledgeHit] = {
    // The query is the raw request context. Keyword searches fetch twice request.limit, the same
    // as the vector search.
    val queryText = request.context
    val fetchLimit = request.limit << 1

    // Skill and antipattern FTS scores, normalised
    val skillFtsScores = normalizeScores(store.searchSkillNames(queryText, fetchLimit))
    // Skill, antipattern and entity keyword scores are each normalised on their own, so each
    // kind's best match becomes 1.0 when its raw maximum is above 1.
    val antipatternFtsScores = normalizeScores(store.antipatterns.searchScored(queryText, fetchLimit))

    // Entity FTS scores, normalised
    val entityFtsScores = normalizeScores(store.entities.searchFts(queryText, fetchLimit))

    // Doc suggestion scores keyed by doc ID, mapped to parent entity ID
    val suggestionScores = normalizeScores(store.suggestEntityDocs(queryText, fetchLimit))
    // Maps each suggested doc id to its parent entity id. Docs that getEntityDoc cannot find are
    // dropped.
    val suggestionEntityIds = suggestionScores
      .flatMap(s => store.getEntityDoc(s.id).map(d => s.id -> d.entityId))
      .toMap
    // Each entity gets the best score among its suggested docs. For example, docs d1 at 0.4 and d2
    // at 0.9 under entity e1 give e1 a score of 0.9.
    val suggestionEntityScores: Map[String, Double] = suggestionEntityIds
      .values
      .toList
      .distinct
      .map { entityId =>
        entityId -> suggestionScores
          .filter(s => suggestionEntityIds.get(s.id).contains(entityId))
          .map(_.score)
          .maxOption
          .getOrElse(zeroAntipatternScore)
      }
      .toMap

    // Entity doc vector hits: knowledgeType == EntityDocument from the vector index.
    // These boost the parent entity — matched doc IDs are mapped to their entity IDs.
    val docIdToEntityId = hits
      .filter(_.knowledgeType == KnowledgeType.EntityDocument)
      .flatMap(hit => store.getEntityDoc(hit.id).map(d => hit.id -> d.entityId))
      .toMap
    // Same best-of reduction, applied to EntityDocument hits from the vector search. A doc's
    // vector score therefore only ever reaches its parent entity.
    val docHitsByEntityId: Map[String, Double] = docIdToEntityId
      .values
      .toList
      .distinct
      .map { entityId =>
        entityId -> hits
          .filter(h => h.knowledgeType == KnowledgeType.EntityDocument && docIdToEntityId.get(h.id).contains(entityId))
          .map(_.score.toDouble)
          .maxOption
          .getOrElse(zeroTriggerScore)
      }
      .toMap

    // Doc hits are left out here, so they can never become candidates in their own right.
    val vectorScores = hits.filterNot(_.knowledgeType == KnowledgeType.EntityDocument).map(h => h.id -> h.score.toDouble).toMap
    val skillFtsMap = skillFtsScores.map(fs => fs.id -> fs.score).toMap
    val antipatternFtsMap = antipatternFtsScores.map(fs => fs.id -> fs.score).toMap
    val entityFtsMap = entityFtsScores.map(fs => fs.id -> fs.score).toMap
    // An entity's keyword-side score is the maximum of its name match, doc suggestion and doc
    // vector hit. For example, 0.3, 0.7 and 0.5 give 0.7.
    val entityScoreMap = (entityFtsMap.keySet ++ suggestionEntityScores.keySet ++ docHitsByEntityId.keySet)
      .map { entityId =>
        val entityFtsScore = entityFtsMap.getOrElse(entityId, zeroVectorScore)
        val suggestionScore = suggestionEntityScores.getOrElse(entityId, zeroFtsScore)
        val docHitScore = docHitsByEntityId.getOrElse(entityId, zeroEntityFtsScore)
        entityId -> List(entityFtsScore, suggestionScore, docHitScore).max
      }
      .toMap
    // Map ++ lets later maps win on an id collision, so an entity score replaces an antipattern
    // score, which replaces a skill score.
    val ftsScoreMap: Map[String, Double] =
      skillFtsMap ++ antipatternFtsMap ++ entityScoreMap

    // Any id found by either vector or keyword search becomes a candidate.
    val allIds = (vectorScores.keySet ++ ftsScoreMap.keySet).toList

    // QUERY-ADAPTIVE WEIGHTING — short token-like queries lean on keyword matching,
    // longer natural-language queries lean on semantic vectors.
    val tokenCount = queryText.split("\\s+").count(_.nonEmpty)
    // Base weights are scaled by query length and never renormalised. With 0.6 and 0.4, a 3-token
    // query uses 0.3 and 0.8, a 6-token query uses 0.6 and 0.4, and a 12-token query uses 0.72 and
    // 0.24. An empty or blank query counts 0 tokens and takes the first branch.
    val (vectorWeight, ftsWeight) = if (tokenCount <= 4) {
      (config.vectorWeight * 0.5, config.ftsWeight * 2.0)
    } else if (tokenCount <= 8) {
      (config.vectorWeight, config.ftsWeight)
    } else {
      (config.vectorWeight * 1.2, config.ftsWeight * 0.6)
    }

    // FTS-only ceiling — just below matchThreshold.
    val ftsOnlyCeiling = math.nextDown(config.matchThreshold)

    // Both scores are treated as present only when strictly positive, so a missing value (zero
    // fallback) and a real 0 behave the same.
    val combined = allIds.map { id =>
      val vScore = vectorScores.getOrElse(id, zeroHybridVectorScore)
      val fScore = ftsScoreMap.getOrElse(id, zeroHybridFtsScore)
      // Only scores found by both sources are weighted. With weights 0.3 and 0.8, v=0.9 and f=1.0
      // give 1.07, so a hybrid score can exceed 1. A vector-only score passes through unweighted,
      // and a keyword-only score is capped at ftsOnlyCeiling.
      val (combinedScore, source) = (vScore > 0, fScore > 0) match {
        case (true, true) => ((vScore * vectorWeight + fScore * ftsWeight).toFloat, "hybrid")
        case (true, false) => (vScore.toFloat, "vector")
        case (false, true) => (math.min(fScore, ftsOnlyCeiling).toFloat, "fts")
        case _ => (0.0f, "none")
      }
      // The kind comes from the vector hit first, then from the keyword maps in the order skill,
      // antipattern, entity. This is the reverse of the override order used for ftsScoreMap.
      val kt = hits.find(_.id == id).map(_.knowledgeType)
        .orElse(if (skillFtsMap.contains(id)) Some(KnowledgeType.Skill) else None)
        .orElse(if (antipatternFtsMap.contains(id)) Some(KnowledgeType.Antipattern) else None)
        .orElse(if (entityScoreMap.contains(id)) Some(KnowledgeType.Entity) else None)
        .getOrElse(defaultKnowledgeType)

      logger.whenDebugEnabled {
        // True only when a keyword-only score was actually lowered by the ceiling.
        val fusedScoreCeiling = vScore <= 0 && fScore > ftsOnlyCeiling
        logger.debug(s"Score provenance - id=$id, type=$kt, vectorScore=$vScore, ftsScore=$fScore, " +
          s"combinedScore=$combinedScore, source=$source, decision=candidate, " +
          s"ftsOnlyCeilingApplied=$fusedScoreCeiling")
      }
      // Returns new candidate hits sorted by descending fused score. The collectors then filter
      // these by kind.
      CandidateFactory.create(id, kt, combinedScore)
    }.sortBy(-_.score)

    logger.debug(s"Hybrid search - vector=${hits.size}, fts=${skillFtsScores.size + antipatternFtsScores.size}, " +
      s"entityDocFts=${suggestionScores.size}, vectorDocHits=${hits.count(_.knowledgeType == KnowledgeType.EntityDocument)}, combined=${combined.size}")
    combined
  }

  /**
   * Wraps hybridScore so its log lines carry the request's activity id, since it runs inside a
   * separate Future.
   */
  private def runHybridScoring(request: RetrievalRequest, hits: List[KnowledgeHit]): List[KnowledgeHit] =
    ActivityLog.withActivity(request.activityId)(hybridScore(request, hits))

  // -----------------------------------------------------------------------
  // 2. Score normalisation
  // -----------------------------------------------------------------------

  /** Normalised FTS score (0–1 range, 1.0 = best). */
  private def normalizeScores(scores: List[(String, Double)]): List[FtsScoredItem] = {
    // Returning early on empty input avoids calling max on an empty list, which would throw.
    if (scores.isEmpty) List.empty
    else {
      val maxScore = scores.map(_._2).max
      // If the best raw score is above 1, scores are divided by it, so (5, 2.5) become (1.0, 0.5).
      // Otherwise they are divided by 10, so (0.8, 0.4) become (0.08, 0.04). Results are capped at
      // 1.0.
      val divisor = if (maxScore > 1.0) maxScore else 10.0
      scores.map { case (id, s) => FtsScoredItem(id, math.min(1.0, s / divisor)) }
    }
  }

  /**
   * Detects large score discontinuities in a sorted-descending candidate list.
   * Works for any candidate type that has a comparable score.
   */
  private def applyGapCutoff[T](items: List[T], scoreOf: T => Float, idOf: T => String): List[T] = {
    // Expects items already sorted by descending score, as every collector returns them. Lists of
    // zero or one item pass through unchanged.
    if (items.size <= 1) return items
    // Each item is compared with the last item kept. With descending input, the relative drop only
    // grows after a rejection, so everything after the first gap is also rejected. With threshold
    // 0.3, 0.9, 0.85, 0.5 loses 0.5, since (0.85 − 0.5) / 0.85 ≈ 0.41.
    items.tail.foldLeft(List(items.head)) { (acc, item) =>
      val prev = scoreOf(acc.last)
      val current = scoreOf(item)
      // A previous score of 0 or less yields a drop of 0, so the item is kept.
      val relDrop = if (prev > 0f) (prev - current) / prev else 0f
      if (relDrop > config.relevanceDropThreshold) {
        logger.debug(s"Score provenance - item=${idOf(item)}, prevScore=$prev, score=$current, relDrop=$relDrop, threshold=${config.relevanceDropThreshold}, decision=excluded, reason=gap-cutoff")
        acc // discard this item and everything after it
      } else
        acc :+ item
    }
  }

  /**
   * Usage is summed across all model tags and scales effectiveness linearly up to 10 uses.
   * Effectiveness 0.8 with 4 uses gives 0.32. A skill with no recorded usage gets a neutral 0.5,
   * which can exceed the value for a lightly used skill.
   */
  private def skillEffectiveness(skill: Skill): Float = {
    val totalUsage = skill.modelTags.map(_.usageCount).sum
    if (totalUsage > 0) skill.effectivenessScore * math.min(1.0f, totalUsage / 10.0f)
    else 0.5f
  }

  // region ScoringConstants
  private def zeroTriggerScore: Double = 0.0

  /**
   * Every zero* member returns 0 and serves as a getOrElse fallback. Because fusion tests for
   * scores above 0, a missing entry behaves exactly like an absent source.
   */
  private def zeroVectorScore: Double = 0.0

  private def zeroFtsScore: Double = 0.0

  private def zeroHybridVectorScore: Double = 0.0

  // endregion
  // region ZeroSafetyConstants
  private def zeroEntityFtsScore: Double = 0.0

  /**
   * Float counterpart used when taking the max against Float hit scores in
   * collectEntityCandidates.
   */
  private def zeroEntityDocScore: Float = 0.0f

  private def zeroHybridFtsScore: Double = 0.0

  private def zeroAntipatternScore: Double = 0.0

  /**
   * These Float zeros cover empty lists where maxOption returns None.
   */
  private def zeroSkillMaxScore: Float = 0.0f

  private def zeroAntipatternMaxScore: Float = 0.0f

  private def zeroEntityMaxScore: Float = 0.0f

  private def zeroEntityVectorScore: Float = 0.0f
  // endregion

  private def collectSkillCandidates(hits: List[KnowledgeHit], triggerMatchedSkills: Set[String]): List[ScoredSkill] = {
    val allSkillHits = hits.filter(_.knowledgeType == KnowledgeType.Skill)
    // The threshold test is inclusive, so a score equal to matchThreshold is kept.
    val skillHits = allSkillHits.filter(_.score >= config.matchThreshold)
    // Used only in the summary log line. It is 0 when there are no skill hits.
    val topScore = allSkillHits.map(_.score).maxOption.getOrElse(zeroSkillMaxScore)

    if (allSkillHits.nonEmpty)
      logger.debug(s"Skill candidates: ${allSkillHits.size} total, ${skillHits.size} above threshold=${config.matchThreshold}, top score=$topScore")

    if (logger.underlying.isDebugEnabled) {
      allSkillHits.foreach { hit =>
        if (hit.score >= config.matchThreshold)
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=included, threshold=${config.matchThreshold}")
        else
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
      }
    }

    // Final score blends 80% hit score and 20% effectiveness. Hit 0.9 with effectiveness 0.32
    // gives 0.784. The blend can fall below matchThreshold, but the skill is not re-filtered.
    // Trigger and hybrid skills are merged and sorted by descending final score, which the gap
    // cutoff relies on.
    val hybridSkills = skillHits.flatMap { hit =>
      store.getSkill(hit.id).filter(_.status == KnowledgeStatus.Active).map { skill =>
        val eff = skillEffectiveness(skill)
        val score = hit.score * 0.8f + eff * 0.2f
        logger.debug(s"Score provenance - id=${hit.id}, name=${skill.name}, finalScore=$score, source=hybrid, decision=included")
        ScoredSkillFactory.create(skill, score, eff)
      }
    }

    // Trigger-entry matches not already admitted by hybrid search enter with a score of 1.0.
    val triggerOnly = (triggerMatchedSkills -- hybridSkills.map(_.skill.id).toSet).toList
      .map(CandidateFactory.create(_, KnowledgeType.Skill, 1.0f))
      .filter(_.score >= config.matchThreshold)
      .flatMap { hit =>
        // Trigger names are looked up with getSkill and compared with skill ids, so those names
        // act as ids here. Each enters with a hit score of 1.0, so effectiveness 0.5 gives 0.9.
        // None are admitted if matchThreshold exceeds 1.
        store.getSkill(hit.id).filter(_.status == KnowledgeStatus.Active).map { skill =>
          val eff = skillEffectiveness(skill)
          val score = hit.score * 0.8f + eff * 0.2f
          logger.debug(s"Score provenance - id=${hit.id}, name=${skill.name}, score=${hit.score}, source=trigger, decision=included, threshold=${config.matchThreshold}")
          ScoredSkillFactory.create(skill, score, eff)
        }
      }

    if (triggerOnly.nonEmpty)
      logger.debug(s"Admitted ${triggerOnly.size} trigger-entry-matched skills not already admitted by hybrid search")

    (triggerOnly ++ hybridSkills).sortBy(-_.relevanceScore)
  }

  /**
   * Antipatterns keep their hit score unchanged. There is no effectiveness blend or richness
   * bonus, unlike skills and entities.
   */
  private def collectAntipatternCandidates(hits: List[KnowledgeHit]): List[ScoredAntipattern] = {
    val allAntipatternHits = hits.filter(_.knowledgeType == KnowledgeType.Antipattern)
    val antipatternHits = allAntipatternHits.filter(_.score >= config.matchThreshold)
    val topScore = allAntipatternHits.map(_.score).maxOption.getOrElse(zeroAntipatternMaxScore)

    if (allAntipatternHits.nonEmpty)
      logger.debug(s"Antipattern candidates: ${allAntipatternHits.size} total, ${antipatternHits.size} above threshold=${config.matchThreshold}, top score=$topScore")

    if (logger.underlying.isDebugEnabled) {
      allAntipatternHits.foreach { hit =>
        if (hit.score >= config.matchThreshold)
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=included, threshold=${config.matchThreshold}")
        else
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
      }
    }

    antipatternHits.flatMap { hit =>
      store.getAntipattern(hit.id).filter(_.status == KnowledgeStatus.Active).map { p =>
        logger.debug(s"Score provenance - id=${hit.id}, name=${p.name}, finalScore=${hit.score}, source=hybrid, decision=included")
        ScoredAntipatternFactory.create(p, hit.score)
      }
    }.sortBy(-_.relevanceScore)
  }

  /**
   * Entities can enter either through their own hit or through a doc hit, each filtered at
   * matchThreshold.
   */
  private def collectEntityCandidates(hits: List[KnowledgeHit]): List[ScoredEntity] = {
    val allEntityHits = hits.filter(_.knowledgeType == KnowledgeType.Entity)
    val entityHits = allEntityHits.filter(_.score >= config.matchThreshold)
    if (logger.underlying.isDebugEnabled) {
      allEntityHits.foreach { hit =>
        if (hit.score >= config.matchThreshold)
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=included, threshold=${config.matchThreshold}")
        else
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
      }
    }

    // Doc-hit boost: any EntityDocument vector hit above threshold boosts its parent entity.
    val allDocHits = hits.filter(_.knowledgeType == KnowledgeType.EntityDocument)
    // Only doc hits at or above matchThreshold can boost a parent entity.
    val docHits = allDocHits.filter(_.score >= config.matchThreshold)
    if (logger.underlying.isDebugEnabled) {
      allDocHits.foreach { hit =>
        if (hit.score >= config.matchThreshold)
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=included, reason=entity-doc hit boosts parent, threshold=${config.matchThreshold}")
        else
          logger.debug(s"Score provenance - id=${hit.id}, score=${hit.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
      }
    }
    // Doc ids that getEntityDoc cannot find are dropped, so they boost nothing.
    val docIdToEntityId: Map[String, String] = docHits.flatMap(hit =>
      store.getEntityDoc(hit.id).map(d => hit.id -> d.entityId)
    ).toMap
    // Each entity keeps its single best doc score.
    val docScores: Map[String, Float] = docIdToEntityId.values.toList.distinct.map { entityId =>
      entityId -> docHits.filter(h => docIdToEntityId.get(h.id).contains(entityId)).map(_.score).maxOption.getOrElse(zeroEntityMaxScore)
    }.toMap

    // The union means an entity with no direct hit can still appear through its docs.
    val allEntityIds = (entityHits.map(_.id).toSet ++ docScores.keySet).toList
    allEntityIds.flatMap { entityId =>
      store.getEntity(entityId).filter(_.status == KnowledgeStatus.Active).map { e =>
        // The base score is the larger of the entity's own hit and its best doc hit. Both sources
        // have already passed the threshold, so the base is at least matchThreshold.
        val baseScore = math.max(
          entityHits.find(_.id == entityId).map(_.score).getOrElse(zeroEntityVectorScore),
          docScores.getOrElse(entityId, zeroEntityDocScore)
        )
        // Adds up to 0.1 for statements, reaching the full bonus at 5. For example, 3 statements
        // give 0.06, and a base of 0.8 becomes 0.72 + 0.06 = 0.78. A base of 1 with 5 or more
        // statements gives exactly 1.0.
        val richness = math.min(1.0f, e.statements.size / 5.0f) * 0.1f
        val finalScore = baseScore * 0.9f + richness
        logger.debug(s"Score provenance - id=$entityId, name=${e.name}, baseScore=$baseScore, statementRichness=$richness, finalScore=$finalScore, source=hybrid, decision=included")
        ScoredEntityFactory.create(e, finalScore)
      }
    }.sortBy(-_.relevanceScore)
  }

  /**
   * Groups docs for every collected entity, before the gap cutoff. The map can therefore hold docs
   * for entities assembleResult later drops. Empty input skips the store call.
   */
  private def ftsScoresByEntity(entities: List[ScoredEntity]) = if (entities.nonEmpty)
    store.groupEntityDocsByName(entities.map(_.entity.id))
  else Map.empty[String, List[EntityDocMatch]]

  private def assembleResult(
                              start: Long,
                              ftsScoresByEntity: Map[String, List[EntityDocMatch]],
                              rawSkills: List[ScoredSkill],
                              rawAntipatterns: List[ScoredAntipattern],
                              rawEntities: List[ScoredEntity],
                            ): RetrievalResult = {
    // Measured before the gap cutoff and result construction, so those steps are not included in
    // the duration.
    val duration = System.currentTimeMillis() - start
    // Counts docs across all grouped entities, for logging only.
    val entityDocCount = ftsScoresByEntity.values.map(_.size).sum

    // --- Gap cutoff: discard candidates after a large score discontinuity ---
    val skillsGated = applyGapCutoff(rawSkills, (s: ScoredSkill) => s.relevanceScore, (s: ScoredSkill) => s"skill:${s.skill.id}")
    // The prefixed ids only label the gap-cutoff log lines. Each kind is cut independently against
    // its own score sequence.
    val antipatternsGated = applyGapCutoff(rawAntipatterns, (a: ScoredAntipattern) => a.relevanceScore, (a: ScoredAntipattern) => s"antipattern:${a.antipattern.id}")
    val entitiesGated = applyGapCutoff(rawEntities, (e: ScoredEntity) => e.relevanceScore, (e: ScoredEntity) => s"entity:${e.entity.id}")

    logger.debug(s"Knowledge retrieval complete - duration=${duration}ms, skills=${skillsGated.size}/${rawSkills.size}, antipatterns=${antipatternsGated.size}/${rawAntipatterns.size}, entities=${entitiesGated.size}/${rawEntities.size}, entityDocs=$entityDocCount")
    RetrievalResultFactory.create(
      skillsGated,
      antipatternsGated,
      entitiesGated,
      ftsScoresByEntity
    )
  }

  /**
   * Fallback kind for a fused id that matches neither a vector hit nor any keyword map.
   */
  private def defaultKnowledgeType: KnowledgeType = KnowledgeType.Skill

  // region FloorScores
  private def floorSkillScore: Float = 1f

  /**
   * All floor scores are 1, so every keyword-only result ties and the store's order decides the
   * ranking.
   */
  private def floorAntipatternScore: Float = 1f

  private def floorEntityScore: Float = 1f
  // endregion FloorScores

}
