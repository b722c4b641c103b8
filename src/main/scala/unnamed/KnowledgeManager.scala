/*
 * Runs a supervised typed actor that serves reads and writes of stored knowledge items (skills,
 * antipatterns and entities) against a KnowledgeDatabase, and coordinates optional cognition,
 * embedding, indexing, activity and NLP services. Requests that need no Future are answered inside
 * the message handler. Anything returning a Future is started with pipeToSelf and comes back as
 * one of the private result messages. Those messages carry the original replyTo, so the final
 * reply is always sent from the actor rather than from a future callback, and the handler's own
 * writes run one message at a time. Helper methods below resolve items, project them into views,
 * change status, revert versions and hold back replies until re-embedding is handled.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior, RestartSupervisorStrategy, SupervisorStrategy}
import unnamed.KnowledgeMessages.*
import unnamed.VersionedItem.*

import java.time.{Duration, Instant}
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

object KnowledgeManager extends LazyLogging:

  val MaxPinnedKnowledgeItems: Int = 20

  /**
   * Reads the kind that selects per-kind version history and the index kind for an item.
   */
  private def kindOf(item: VersionedItem): KnowledgeType = item.kind

  /** Create the KnowledgeManager behavior, restarted on failure at most 5 times within a minute.
    *
    * @param knowledge
    *   the knowledge database for skills, antipatterns and entities
    * @param config
    *   knowledge configuration
    * @param cognition
    *   optional cognition provider for consolidation and improvement
    * @param knowledgeService
    *   optional indexer for knowledge search
    * @param embeddingService
    *   optional embedding service
    * @param session
    *   session used for cognition calls
    */
  def apply(
      knowledge: KnowledgeDatabase,
      config: KnowledgeConfig,
      cognition: Option[CognitionProvider],
      knowledgeService: Option[KnowledgeService],
      embeddingService: Option[EmbeddingService],
      activityStore: Option[ConversationStore],
      nlpService: Option[NlpService],
      session: SessionContext
  ): Behavior[KnowledgeCommand] =
    // Supervision wraps setup, so a restart runs setup again: the start log and stats load repeat,
    // and the handler is rebuilt from the same arguments. The handler keeps no state of its own
    // between messages.
    val behavior = Behaviors.supervise(
      Behaviors.setup[KnowledgeCommand] { context =>
        logger.info(s"KnowledgeManager started with config: matchThreshold=${config.matchThreshold}, maxMatchedItems=${config.maxMatchedItems}")

        // These stats are only logged and not kept; GetStats builds fresh stats on each request.
        val stats = knowledge.buildStats
        logger.debug(s"Loaded ${stats.activeSkills} active skills and ${stats.activeAntipatterns} active antipatterns")

        Behaviors.receiveMessage { command =>
          command match
            case ListKnowledge(kind, status, category, limit, offset, replyTo) =>
              val result = kind match
                // Skill and None share this branch. The antipattern and entity queries below run
                // only when kind is None, so Some(Skill) lists skills alone.
                case Some(KnowledgeType.Skill) | None =>
                  // The status string is matched case-insensitively against KnowledgeStatus names.
                  // An unrecognised string yields None and is passed on as None.
                  val (skills, skillTotal) = knowledge.searchSkills(
                    status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))),
                    category,
                    limit,
                    offset
                  )
                  val antipatternStatus = status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s)))
                  val (antipatterns, antipatternTotal) =
                    if kind.isEmpty then knowledge.searchAntipatterns(antipatternStatus, category, None, limit, offset)
                    else (List.empty, 0)
                  val (entities, entityTotal) =
                    if kind.isEmpty then
                      // For entities the category is parsed as an EntityType; a category that does
                      // not parse becomes None.
                      knowledge.searchEntities(
                        status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))),
                        category.flatMap(EntityType.parse),
                        limit,
                        offset
                      )
                    else (List.empty, 0)
                  // Each store applied limit and offset on its own, so up to three times limit
                  // rows arrive and are cut back in skill, antipattern, entity order. For example,
                  // limit 10 with 4 skills, 10 antipatterns and 10 entities returns the 4 skills
                  // and the first 6 antipatterns, while the total is the sum of all three store
                  // totals.
                  val items =
                    skills.map(ItemEntry.create) ++ antipatterns.map(ItemEntry.create) ++ entities.map(ItemEntry.create)
                  KnowledgeListResponse(items.take(limit), skillTotal + antipatternTotal + entityTotal)
                case Some(KnowledgeType.Antipattern) =>
                  val (antipatterns, total) = knowledge.searchAntipatterns(
                    status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))),
                    category,
                    None,
                    limit,
                    offset
                  )
                  KnowledgeListResponse(antipatterns.map(ItemEntry.create), total)
                case Some(KnowledgeType.Entity) =>
                  val (entities, total) = knowledge.searchEntities(
                    status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))),
                    category.flatMap(EntityType.parse),
                    limit,
                    offset
                  )
                  KnowledgeListResponse(entities.map(ItemEntry.create), total)
                // Any other kind value lists nothing, with a total of 0.
                case _ =>
                  KnowledgeListResponse(List.empty, 0)
              replyTo ! result
              Behaviors.same

            case GetKnowledge(itemId, replyTo) =>
              val result = VersionedItem.resolve(knowledge, itemId) match
                // The full view, including an entity's documents, is sent in the same
                // ItemResponse wrapper that status changes use.
                case Some(item) => Right(ItemResponse(itemView(knowledge, item, withRelations = true)))
                case None => Left(KnowledgeFailure.NotFound(itemId))
              replyTo ! result
              Behaviors.same

            case GetKnowledgeVersions(itemId, replyTo) =>
              replyTo ! lookupHistory(knowledge, itemId)
              Behaviors.same

            case SaveExtractedSkill(extracted, activityId, model, provider, replyTo) =>
              val now = Instant.now()
              val skillId = IdGenerator.next()
              val modelTag = ModelTag.of(provider, model)
              // A new extracted skill starts at version 1, active, unused and without an
              // embedding, with effectiveness 0.5. The model tag keeps provider and model but
              // takes its origin from config. Nothing is embedded or indexed here.
              val skill = Skill(
                id = skillId,
                version = 1,
                name = extracted.name,
                description = extracted.description,
                category = extracted.category,
                modelTags = List(modelTag.copy(origin = config.origin)),
                source = KnowledgeSource.fromActivity(activityId),
                createdAt = now,
                updatedAt = now,
                triggerConditions = extracted.triggerConditions,
                requiredInstruments = extracted.requiredInstruments,
                embedding = None,
                guidance = extracted.guidance,
                examples = List.empty,
                effectivenessScore = 0.5f,
                status = KnowledgeStatus.Active,
                supersededBy = None,
                usageCount = 0,
                sourceActivityId = Some(activityId)
              )
              knowledge.saveSkill(skill) match
                case Success(_) =>
                  logger.info(s"Saved extracted skill: ${skill.name} (${skill.id})")
                  replyTo ! Right(skill)
                case Failure(e) =>
                  logger.error(s"Failed to save skill: ${e.getMessage}")
                  // This failure reply carries the raw Throwable rather than a KnowledgeFailure.
                  replyTo ! Left(e)
              Behaviors.same

            case SaveExtractedAntipattern(extracted, activityId, model, provider, replyTo) =>
              val now = Instant.now()
              val antipatternId = IdGenerator.next()
              val modelTag = ModelTag.of(provider, model)
              // Uses the same defaults as extracted skills, plus a starting detectionRate of 0.5
              // and falsePositiveRate of 0.1. It is likewise saved without an embedding or index
              // entry.
              val antipattern = Antipattern(
                id = antipatternId,
                version = 1,
                name = extracted.name,
                description = extracted.description,
                category = extracted.category,
                modelTags = List(modelTag.copy(origin = config.origin)),
                source = KnowledgeSource.fromActivity(activityId),
                createdAt = now,
                updatedAt = now,
                indicators = extracted.indicators,
                embedding = None,
                severity = extracted.severity,
                consequence = extracted.consequence,
                mitigation = extracted.mitigation,
                detectionRate = 0.5f,
                falsePositiveRate = 0.1f,
                status = KnowledgeStatus.Active,
                supersededBy = None,
                usageCount = 0,
                sourceActivityId = Some(activityId)
              )
              knowledge.saveAntipattern(antipattern) match
                case Success(_) =>
                  logger.info(s"Saved extracted antipattern: ${antipattern.name} (${antipattern.id})")
                  replyTo ! Right(antipattern)
                case Failure(e) =>
                  logger.error(s"Failed to save antipattern: ${e.getMessage}")
                  replyTo ! Left(e)
              Behaviors.same

            case GetStats(replyTo) =>
              replyTo ! knowledge.buildStats
              Behaviors.same

            case DeleteKnowledge(itemIds, replyTo) =>
              // Each id is tried against all three stores, and every delete is attempted even
              // after one succeeds. The id counts as deleted when any store returns Success(true).
              // For example, ids a and b where only a matches yield DeleteResponse(1, List("Failed
              // to delete item: b")).
              val (deleted, errors) = itemIds.foldLeft((0, List.empty[String])) { case ((deleted, errors), itemId) =>
                val skillResult = knowledge.removeSkill(itemId)
                val antipatternResult = knowledge.antipatterns.tryDelete(itemId)
                val entityResult = knowledge.entities.tryDelete(itemId)
                val success = List(skillResult, antipatternResult, entityResult).exists(_.toOption.contains(true))
                if success then
                  // The search index entry is removed only for ids that were deleted from the
                  // database.
                  knowledgeService.foreach(_.deleteKnowledge(itemId))
                  (deleted + 1, errors)
                else (deleted, errors :+ s"Failed to delete item: $itemId")
              }
              logger.info(s"Deleted $deleted knowledge items, ${errors.size} errors")
              replyTo ! DeleteResponse(deleted, errors)
              Behaviors.same

            case ConsolidateKnowledge(itemIds, replyTo, publicKey, language) =>
              val items = ConsolidationSupport.candidates(knowledge, itemIds)
              // Fewer than two resolved candidates fails at once, without calling the LLM.
              if items.size < 2 then replyTo ! Left(KnowledgeFailure.Failed("Not enough items found"))
              else
                cognition match
                  case Some(cog) =>
                    given ExecutionContext = context.executionContext
                    // The LLM call runs as a Future and its result comes back as
                    // ConsolidateLlmResult. Usage is recorded against the session on both success
                    // and failure, with the request's key replacing the session's own key when one
                    // is given.
                    context.pipeToSelf(
                      cog.extractJson[LlmConsolidation](ConsolidationPrompt.build(items, language), "consolidation")
                    ) {
                      case Success((output, usage)) =>
                        CognitionUsage.record(withFallbackKey(session, publicKey), "knowledge consolidation", usage)
                        ConsolidateLlmResult(Right(output), replyTo)
                      case Failure(e) =>
                        CognitionUsage.recordFailure(withFallbackKey(session, publicKey), "knowledge consolidation", e)
                        ConsolidateLlmResult(Left(e.getMessage), replyTo)
                    }
                  case None =>
                    // Without cognition, the proposal is built heuristically and answered at once,
                    // with no round trip through the actor.
                    val proposal = ConsolidationSupport.heuristicProposal(items)
                    replyTo ! Right(ConsolidateResponse(proposal))
              Behaviors.same

            case ConsolidateLlmResult(result, replyTo) =>
              result match
                case Right(output) =>
                  // The LLM output is mapped field by field into a proposal, and its extra data is
                  // always kept, wrapped in Some.
                  val proposal = ConsolidationProposal(
                    output.name, output.category, output.summary, output.members, Some(output.extra)
                  )
                  replyTo ! Right(ConsolidateResponse(proposal))
                case Left(error) =>
                  logger.warn(s"LLM consolidation failed: $error")
                  replyTo ! Left(KnowledgeFailure.Failed(s"LLM consolidation failed: $error"))
              Behaviors.same

            case ConsolidateKnowledgeConfirm(itemIds, proposal, replyTo) =>
              val now = Instant.now()
              val consolidatedId = IdGenerator.next()
              // A proposal without a kind name is created as a skill.
              val kindName = proposal.kindName.getOrElse("skill")
              // The consolidated item is created first. The source items are superseded and
              // dropped from the search index only after that creation succeeded, so a failed
              // creation leaves them as they were.
              ConsolidationSupport.createConsolidated(knowledge, consolidatedId, kindName, proposal, itemIds, now) match
                case Success(_) =>
                  KnowledgeWrites.supersede(knowledge, itemIds, consolidatedId, now)
                  knowledgeService.foreach(indexer => itemIds.foreach(indexer.deleteKnowledge))

                  embeddingService match
                    case Some(embedding) =>
                      given ExecutionContext = context.executionContext
                      // With an embedding service the reply is deferred to
                      // ConsolidateEmbeddingResult. The embedder gets the proposal's text, with
                      // the summary as hint.
                      context.pipeToSelf(
                        embedding.embed(ItemSummary.ofProposal(proposal, nlpService), Some(proposal.summary))
                      ) {
                        case Success(vector) =>
                          ConsolidateEmbeddingResult(consolidatedId, kindName, Right(vector), itemIds, replyTo)
                        case Failure(e) =>
                          ConsolidateEmbeddingResult(consolidatedId, kindName, Left(e.getMessage), itemIds, replyTo)
                      }
                    // Without an embedding service the consolidated item stays unembedded and
                    // unindexed, and the asker is answered now.
                    case None =>
                      logger.debug("No embedding service — consolidated item saved without embedding")
                      replyTo ! Right(KnowledgeConsolidateConfirmResponse(consolidatedId, itemIds))

                  // This log runs as soon as embedding has been started, before its result
                  // arrives.
                  logger.info(s"Consolidated ${itemIds.size} $kindName items into $consolidatedId: ${proposal.summary}")

                case Failure(e) =>
                  logger.error(s"Failed to save consolidated item: ${e.getMessage}")
                  replyTo ! Left(KnowledgeFailure.Failed(s"Failed to create consolidated item: ${e.getMessage}"))
              Behaviors.same

            case ConsolidateEmbeddingResult(consolidatedId, kindName, result, itemIds, replyTo) =>
              result match
                // Only a non-empty vector is saved. The item is read back from the database, so
                // the stored item's kind, not kindName, decides how it is indexed.
                case Right(vector) if vector.nonEmpty =>
                  VersionedItem.resolve(knowledge, consolidatedId) match
                    case Some(item) =>
                      KnowledgeWrites.saveEmbedding(knowledge, item, vector, embeddingService)
                      val kind = kindOf(item)
                      knowledgeService.foreach(_.putKnowledge(consolidatedId, kind, vector))
                      logger.debug(s"Indexed consolidated $kindName $consolidatedId with embedding (dim=${vector.size})")
                    case None =>
                      logger.debug(s"Consolidated item $consolidatedId not found for embedding update")
                      logger.warn("Consolidated item not found for embedding update")
                case Right(_) =>
                  logger.debug(s"Empty embedding for consolidated item $consolidatedId")
                  logger.warn("Empty embedding for consolidated item")
                case Left(error) =>
                  logger.debug(s"Failed to generate embedding for consolidated item $consolidatedId: $error")
                  logger.warn("Failed to generate embedding for consolidated item")
              // The consolidation is already stored, so the asker gets success whatever happened
              // to the embedding; embedding problems are only logged.
              replyTo ! Right(KnowledgeConsolidateConfirmResponse(consolidatedId, itemIds))
              Behaviors.same

            case UpdateKnowledge(request, replyTo) =>
              // An unknown id replies NotFound without writing anything.
              VersionedItem.resolve(knowledge, request.itemId) match
                case None =>
                  replyTo ! Left(KnowledgeFailure.NotFound(request.itemId))
                  Behaviors.same
                case Some(item) =>
                  // Patch the stored item and decide whether its vector must be regenerated.
                  val (reEmbed, summary, name) = item match
                    // Each branch stores the patched item and returns three things: whether the
                    // request touched fields that feed the embedding, the summary text to embed,
                    // and a name hint for the embedder.
                    case ResolvedSkill(skill) =>
                      val updated = KnowledgeWrites.updateSkill(knowledge, request, skill)
                      (KnowledgeWrites.needsSkillEmbedding(request), ItemSummary.ofSkill(updated, nlpService), updated.name)
                    case ResolvedAntipattern(antipattern) =>
                      val updated = KnowledgeWrites.updateAntipattern(knowledge, request, antipattern)
                      (
                        KnowledgeWrites.needsAntipatternEmbedding(request),
                        ItemSummary.ofAntipattern(updated, nlpService),
                        updated.name
                      )
                    case ResolvedEntity(entity) =>
                      // Entities pass their id, not a name, as the embedder's hint.
                      val updated = KnowledgeWrites.updateEntity(knowledge, request, entity)
                      (
                        KnowledgeWrites.needsEntityEmbedding(request),
                        ItemSummary.ofEntity(updated, knowledge, nlpService),
                        updated.id
                      )
                  // The reply is sent either directly from replyWithEmbedding or later, from
                  // UpdateKnowledgeEmbeddingResult, when re-embedding runs.
                  replyWithEmbedding(request.itemId, reEmbed, summary, name, embeddingService, context, replyTo)
                  Behaviors.same

            case SetKnowledgeStatus(itemId, status, replyTo) =>
              replyTo ! setStatus(knowledge, itemId, status)
              Behaviors.same

            case RevertKnowledge(itemId, version, replyTo) =>
              // A successful revert always asks for re-embedding, because reEmbed is passed as
              // true.
              revertItem(knowledge, itemId, version, nlpService) match
                case Left(failure) =>
                  replyTo ! Left(failure)
                case Right((summary, name)) =>
                  replyWithEmbedding(itemId, true, summary, name, embeddingService, context, replyTo)
              Behaviors.same

            case UpdateKnowledgeEmbeddingResult(itemId, result, replyTo) =>
              result match
                // A non-empty vector is saved and indexed under the item's current kind. Every
                // reply here reports reindexed true, and reEmbedded is true only on this path.
                case Right(vector) if vector.nonEmpty =>
                  VersionedItem.resolve(knowledge, itemId) match
                    case Some(item) =>
                      KnowledgeWrites.saveEmbedding(knowledge, item, vector, embeddingService)
                      knowledgeService.foreach(_.putKnowledge(itemId, item.kind, vector))
                      replyTo ! Right(UpdateResponse(itemId, reindexed = true, reEmbedded = true))
                    // The item can be gone by the time the embedding returns, since other messages
                    // may have been handled in between.
                    case None =>
                      logger.debug(s"Knowledge item $itemId not found for embedding update (may have been deleted)")
                      logger.warn("Knowledge item not found for embedding update (may have been deleted)")
                      replyTo ! Right(UpdateResponse(itemId, reindexed = true, reEmbedded = false))
                case Right(_) =>
                  logger.debug(s"Empty embedding for updated item $itemId")
                  logger.warn("Empty embedding for updated item")
                  replyTo ! Right(UpdateResponse(itemId, reindexed = true, reEmbedded = false))
                case Left(error) =>
                  logger.debug(s"Failed to re-embed updated item $itemId: $error")
                  logger.warn("Failed to re-embed updated item")
                  replyTo ! Right(UpdateResponse(itemId, reindexed = true, reEmbedded = false))
              Behaviors.same

            case RebuildEmbeddings(replyTo) =>
              (knowledgeService, embeddingService) match
                case (Some(indexer), Some(embedding)) =>
                  given ExecutionContext = context.executionContext
                  context.pipeToSelf(
                    KnowledgeWrites.rebuildEmbeddings(knowledge, indexer, embedding, activityStore, nlpService)
                  ) {
                    case Success(response) => RebuildEmbeddingsResult(Right(response), replyTo)
                    case Failure(e) => RebuildEmbeddingsResult(Left(e.getMessage), replyTo)
                  }
                case _ =>
                  replyTo ! Left(KnowledgeFailure.Unavailable("Rebuild requires indexer and embedding service"))
              Behaviors.same

            case RebuildEmbeddingsResult(result, replyTo) =>
              result match
                case Right(response) => replyTo ! Right(response)
                case Left(error) =>
                  logger.warn(s"Rebuild embeddings failed: $error")
                  replyTo ! Left(KnowledgeFailure.Failed(s"Rebuild failed: $error"))
              Behaviors.same

            case FindConsolidationCandidates(replyTo) =>
              given ExecutionContext = context.executionContext
              // Runs the same audit as ImprovementAudit and keeps only its duplicate clusters. No
              // optional service is required here; they are passed on as options.
              context.pipeToSelf(
                KnowledgeImprovement
                  .audit(knowledge, knowledgeService, embeddingService, config.improvementConfig, nlpService)
                  .map(report => ConsolidationCandidates(report.duplicateClusters))
              ) {
                case Success(candidates) => PipedResult(Right(candidates), replyTo, "Consolidation search")
                case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Consolidation search")
              }
              Behaviors.same

            case ImprovementAudit(replyTo) =>
              given ExecutionContext = context.executionContext
              context.pipeToSelf(
                KnowledgeImprovement.audit(knowledge, knowledgeService, embeddingService, config.improvementConfig, nlpService)
              ) {
                case Success(report) => PipedResult(Right(report), replyTo, "Audit")
                case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Audit")
              }
              Behaviors.same

            case ImprovementEnrich(itemIds, replyTo, publicKey, language) =>
              (knowledgeService, embeddingService, cognition) match
                case (Some(indexer), Some(embedding), Some(cog)) =>
                  given ExecutionContext = context.executionContext
                  context.pipeToSelf(
                    KnowledgeImprovement.enrich(
                      itemIds,
                      knowledge,
                      indexer,
                      embedding,
                      cog,
                      config.improvementConfig,
                      nlpService,
                      withFallbackKey(session, publicKey),
                      language
                    )
                  ) {
                    case Success(report) => PipedResult(Right(report), replyTo, "Enrich")
                    case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Enrich")
                  }
                case _ =>
                  replyTo ! Left(KnowledgeFailure.Unavailable("Enrich requires indexer, embedding service, and LLM provider"))
              Behaviors.same

            case ImprovementDedup(itemIds, replyTo, publicKey, language) =>
              // Dedup and refine proposals check only for cognition. Their confirm messages check
              // for the indexer and embedding service instead.
              cognition match
                case Some(cog) =>
                  given ExecutionContext = context.executionContext
                  context.pipeToSelf(
                    KnowledgeImprovement.dedup(
                      itemIds,
                      knowledge,
                      cog,
                      config.improvementConfig,
                      nlpService,
                      withFallbackKey(session, publicKey),
                      language
                    )
                  ) {
                    case Success(report) => PipedResult(Right(report), replyTo, "Dedup")
                    case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Dedup")
                  }
                case None =>
                  replyTo ! Left(KnowledgeFailure.Unavailable("Dedup requires LLM provider"))
              Behaviors.same

            case ImprovementDedupConfirm(items, replyTo) =>
              (knowledgeService, embeddingService) match
                case (Some(indexer), Some(embedding)) =>
                  given ExecutionContext = context.executionContext
                  context.pipeToSelf(
                    KnowledgeImprovement.confirmDedup(items, knowledge, indexer, embedding, nlpService)
                  ) {
                    case Success(report) => PipedResult(Right(report), replyTo, "Dedup confirm")
                    case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Dedup confirm")
                  }
                case _ =>
                  replyTo ! Left(KnowledgeFailure.Unavailable("Dedup confirm requires indexer and embedding service"))
              Behaviors.same

            case ImprovementRefine(itemIds, replyTo, publicKey, language) =>
              cognition match
                case Some(cog) =>
                  given ExecutionContext = context.executionContext
                  context.pipeToSelf(
                    KnowledgeImprovement.refine(
                      itemIds,
                      knowledge,
                      cog,
                      config.improvementConfig,
                      nlpService,
                      withFallbackKey(session, publicKey),
                      language
                    )
                  ) {
                    case Success(proposal) => PipedResult(Right(proposal), replyTo, "Refine")
                    case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Refine")
                  }
                case None =>
                  replyTo ! Left(KnowledgeFailure.Unavailable("Refine requires LLM provider"))
              Behaviors.same

            case ImprovementRefineConfirm(itemIds, proposal, replyTo) =>
              (knowledgeService, embeddingService) match
                case (Some(indexer), Some(embedding)) =>
                  given ExecutionContext = context.executionContext
                  context.pipeToSelf(
                    KnowledgeImprovement.confirmRefine(itemIds, proposal, knowledge, indexer, embedding, nlpService)
                  ) {
                    case Success(report) => PipedResult(Right(report), replyTo, "Refine confirm")
                    case Failure(e) => PipedResult(Left(e.getMessage), replyTo, "Refine confirm")
                  }
                case _ =>
                  replyTo ! Left(KnowledgeFailure.Unavailable("Refine confirm requires indexer and embedding service"))
              Behaviors.same

            // The type t is erased at runtime, so this case accepts any PipedResult. The reply
            // stays well typed because each PipedResult was built with a result and replyTo of the
            // same T.
            case piped: PipedResult[t] =>
              piped.result match
                case Right(response) => piped.replyTo ! Right(response)
                case Left(error) =>
                  logger.debug(s"Improvement ${piped.operationName} failed: $error")
                  logger.warn("Improvement operation failed")
                  piped.replyTo ! Left(KnowledgeFailure.Failed(s"${piped.operationName} failed: $error"))
              Behaviors.same
        }
      }
    )

    // Allows at most 5 restarts within one minute; exceeding that limit stops the actor instead of
    // restarting it. Each restart is logged.
    val strategy: RestartSupervisorStrategy =
      SupervisorStrategy.restart
        .withLimit(5, Duration.ofMinutes(1))
        .withLoggingEnabled(true)

    behavior.onFailure(strategy)

  /** Project a resolved item into the single-item read view, expanding entity relations
    * only when asked to.
    */
  private def itemView(knowledge: KnowledgeDatabase, item: VersionedItem, withRelations: Boolean): KnowledgeItemDetail =
    item match
      case ResolvedSkill(skill) =>
        KnowledgeItemDetailCodec.fromSkill(skill)
      case ResolvedAntipattern(antipattern) =>
        KnowledgeItemDetailCodec.fromAntipattern(antipattern)
      case ResolvedEntity(entity) =>
        // Entity documents are loaded only when withRelations is true; skills and antipatterns
        // ignore the flag.
        val docs = if withRelations then knowledge.listEntityDocs(entity.id) else List.empty
        KnowledgeItemDetailCodec.fromEntity(entity, docs)

  /** The item's recorded versions, each with its activity. An unknown item reads as not found. */
  private def lookupHistory(knowledge: KnowledgeDatabase, itemId: String): Either[KnowledgeFailure, KnowledgeVersionsResponse] =
    VersionedItem.resolve(knowledge, itemId) match
      case None =>
        logger.debug(s"Knowledge version history not read — item $itemId not found")
        Left(KnowledgeFailure.NotFound(itemId))
      case Some(item) =>
        // Versions are listed for the item's own kind. Each snapshot is projected without
        // relations, so no documents query runs per version.
        val versions = knowledge.searchKnowledgeByType(kindOf(item), itemId).map { v =>
          KnowledgeVersionSummary(v.version, v.recordedAt, v.activityId, itemView(knowledge, v.item, withRelations = false))
        }
        logger.debug(s"Listed ${versions.size} recorded versions of knowledge item $itemId")
        Right(KnowledgeVersionsResponse(versions))

  /** Set the item's status. A superseded item is refused; setting the status the item
    * already has writes nothing. The reply carries the item as read after the write.
    */
  private def setStatus(knowledge: KnowledgeDatabase, itemId: String, status: KnowledgeStatus): Either[KnowledgeFailure, ItemResponse] =
    VersionedItem.resolve(knowledge, itemId) match
      case None =>
        logger.debug(s"Knowledge status change refused — item $itemId not found")
        Left(KnowledgeFailure.NotFound(itemId))
      // The superseded guard comes before the same-status check. A request to set Superseded on an
      // already superseded item is therefore refused rather than treated as a no-op.
      case Some(item) if item.status == KnowledgeStatus.Superseded =>
        logger.debug(s"Knowledge status change refused — item $itemId is superseded (requested $status)")
        Left(KnowledgeFailure.Refused(s"Item $itemId is superseded by consolidation and its status cannot be set directly"))
      // Setting the status the item already has writes nothing and still returns the full view.
      case Some(item) if item.status == status =>
        logger.debug(s"Knowledge item $itemId is already $status — status change is a no-op")
        Right(ItemResponse(itemView(knowledge, item, withRelations = true)))
      case Some(item) =>
        logger.debug(s"Setting knowledge item $itemId status from ${item.status} to $status")
        val written = item match
          // The write is chosen by the kind of the resolved item and stamped with the current
          // time.
          case ResolvedSkill(_) => knowledge.skills.tryUpdateStatus(itemId, status, Instant.now())
          case ResolvedAntipattern(_) => knowledge.antipatterns.trySetStatus(itemId, status, Instant.now())
          case ResolvedEntity(_) => knowledge.entities.tryUpdateStatus(itemId, status, Instant.now())
        written match
          // After a successful write the item is read back, so the reply shows the stored state
          // rather than the item as it was before the write.
          case Success(true) =>
            logger.debug(s"Knowledge item $itemId status changed from ${item.status} to $status")
            VersionedItem.resolve(knowledge, itemId) match
              case Some(updated) => Right(ItemResponse(itemView(knowledge, updated, withRelations = true)))
              case None =>
                logger.debug(s"Knowledge item $itemId disappeared after its status write")
                Left(KnowledgeFailure.NotFound(itemId))
          // A write that touched no row means the item vanished after it was resolved.
          case Success(false) =>
            logger.debug(s"Knowledge status write matched no row — item $itemId no longer exists")
            Left(KnowledgeFailure.NotFound(itemId))
          case Failure(e) =>
            logger.error(s"Failed to set status of knowledge item $itemId to $status: ${e.getMessage}")
            Left(KnowledgeFailure.Failed(s"Failed to set knowledge status: ${e.getMessage}"))

  /** Restore the content of a kept version of the item, stored as a new version. Returns the
    * text to embed and the name of the restored item.
    */
  private def revertItem(
      knowledge: KnowledgeDatabase,
      itemId: String,
      version: Int,
      nlpService: Option[NlpService]
  ): Either[KnowledgeFailure, (String, String)] =
    VersionedItem.resolve(knowledge, itemId) match
      case None =>
        logger.debug(s"Knowledge revert refused — item $itemId not found")
        Left(KnowledgeFailure.NotFound(itemId))
      case Some(item) =>
        // The requested version is looked up only among the recorded versions for the item's kind.
        knowledge.searchKnowledgeByType(kindOf(item), itemId).find(_.version == version) match
          case None =>
            // The requested version is not among the item's kept versions.
            logger.debug(s"Knowledge revert refused — version $version of item $itemId is not in the kept history")
            Left(KnowledgeFailure.NotFound(s"$itemId (version $version)"))
          case Some(kept) =>
            // The kept snapshot's content is merged onto the current item through
            // KnowledgeWrites.withContent.
            val restored = KnowledgeWrites.withContent(item, kept.item)
            val now = Instant.now()
            // Each branch raises the restored item's version by one and sets updatedAt to now, so
            // the revert is saved under a new version number. For example, an item at version 5
            // reverted to version 2 is logged as stored as version 6. The branch also builds that
            // kind's embedding summary.
            val persisted: (Try[Boolean], String, String) = restored match
              case ResolvedSkill(skill) =>
                val merged = skill.copy(version = skill.version + 1, updatedAt = now)
                (knowledge.updateSkill(merged), ItemSummary.ofSkill(merged, nlpService), merged.name)
              case ResolvedAntipattern(antipattern) =>
                val merged = antipattern.copy(version = antipattern.version + 1, updatedAt = now)
                (knowledge.updateAntipattern(merged), ItemSummary.ofAntipattern(merged, nlpService), merged.name)
              case ResolvedEntity(entity) =>
                val merged = entity.copy(version = entity.version + 1, updatedAt = now)
                (knowledge.updateEntity(merged), ItemSummary.ofEntity(merged, knowledge, nlpService), merged.name)
            persisted match
              // The summary and name are returned only when the write succeeded, so the caller
              // re-embeds exactly the saved content.
              case (Success(true), summary, name) =>
                logger.debug(s"Reverted knowledge item $itemId from version ${item.version} to the content of version $version — stored as version ${item.version + 1}")
                Right((summary, name))
              case (Success(false), _, _) =>
                logger.debug(s"Knowledge revert write matched no row — item $itemId no longer exists")
                Left(KnowledgeFailure.NotFound(itemId))
              case (Failure(e), _, _) =>
                logger.error(s"Failed to revert knowledge item $itemId: ${e.getMessage}")
                Left(KnowledgeFailure.Failed(s"Failed to revert knowledge item: ${e.getMessage}"))

  /** Reply to an update or revert; when the item must be re-embedded and an embedding service
    * is present, the reply is sent once the new embedding has been handled.
    */
  private def replyWithEmbedding(
      itemId: String,
      reEmbed: Boolean,
      summary: String,
      name: String,
      embeddingService: Option[EmbeddingService],
      context: ActorContext[KnowledgeCommand],
      replyTo: ActorRef[Either[KnowledgeFailure, UpdateResponse]]
  ): Unit =
    // Without re-embedding the reply goes out at once; reindexed is reported as true on every
    // path.
    if !reEmbed then replyTo ! Right(UpdateResponse(itemId, reindexed = true, reEmbedded = false))
    else
      embeddingService match
        case Some(embedding) =>
          given ExecutionContext = context.executionContext
          // The embedder gets the summary as text and the name as hint. The result comes back as
          // UpdateKnowledgeEmbeddingResult, which sends the reply.
          context.pipeToSelf(embedding.embed(summary, Some(name))) {
            case Success(vector) => UpdateKnowledgeEmbeddingResult(itemId, Right(vector), replyTo)
            case Failure(e) => UpdateKnowledgeEmbeddingResult(itemId, Left(e.getMessage), replyTo)
          }
        case None =>
          // Without an embedding service the change is still reported as a success, with
          // reEmbedded false.
          replyTo ! Right(UpdateResponse(itemId, reindexed = true, reEmbedded = false))

  /**
   * Public lookups that wrap a stored antipattern or entity as a resolved item; an absent id gives
   * None.
   */
  def findAntipattern(knowledge: KnowledgeDatabase, itemId: String): Option[VersionedItem] =
    knowledge.getAntipattern(itemId).map(ResolvedAntipattern.apply)

  def findEntity(knowledge: KnowledgeDatabase, itemId: String): Option[VersionedItem] =
    knowledge.getEntity(itemId).map(ResolvedEntity.apply)

  /**
   * Wraps a skill as a resolved item, matching how the lookups above wrap antipatterns and
   * entities.
   */
  def wrapSkill(skill: Skill): ResolvedSkill =
    ResolvedSkill(skill)

  /** The session with the given key, falling back to the session's own public key. */
  private def withFallbackKey(session: SessionContext, key: Option[String]): SessionContext =
    // A given key replaces the session's own public key, and None keeps that key. The session
    // manager is always carried over unchanged.
    SessionContext(session.sessionManager, key.orElse(session.publicKey))
