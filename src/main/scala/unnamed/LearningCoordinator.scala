/*
 * Runs background learning for finished activities: a single daemon thread takes LearningTask
 * items off a bounded queue, has the analyzer extract candidate skills, antipatterns and entities,
 * and completes each task's promise with a LearningResult. Each candidate is matched against
 * stored knowledge through KnowledgeWriter.findSimilarByText and becomes either a new item to save or a
 * set of additions to an existing one. Meanwhile, usage statistics and skill examples for the
 * knowledge the activity had already matched are updated concurrently. New entities can also get
 * EntityDoc records built from the outputs of the actions they refer to. After a successful
 * run the coordinator publishes a KnowledgeUpdatedEvent and, when something new was saved, hands
 * the activity's stored knowledge to the optional notification callback; shutdown stops the thread
 * and fails promises still registered in processingTasks.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import java.time.Instant
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean
import scala.jdk.CollectionConverters.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try, boundary}
import scala.util.boundary.break

/**
 * Constructing an instance starts the processor thread right away, so the queue is live as soon as
 * the constructor returns; config supplies the queue capacity, similarity threshold, model id and
 * the locations used to read full action output.
 */
class LearningCoordinator(
                        store: KnowledgeDatabase,
                        indexer: KnowledgeService,
                        embeddingService: EmbeddingService,
                        provider: CognitionProvider,
                        val config: LearningConfig = LearningConfig(),
                        notificationCallback: Option[(String, String, KnowledgeBundle) => Unit] = None,
                        nlpService: Option[NlpService] = None
                      ) extends LazyLogging:

  /**
   * Bounded to config.maxQueueSize; the processor thread below is the only consumer in this class.
   */
  val learningQueue = new LinkedBlockingQueue[LearningTask](config.maxQueueSize)
  /**
   * Promises keyed by activity id; an entry is removed once its task finishes, and shutdown fails
   * and clears whatever is left.
   */
  val processingTasks = new ConcurrentHashMap[String, Promise[LearningResult]]()
  /**
   * Checked by the processor loop on every iteration; because poll waits at most one second, the
   * loop sees a cleared flag within about a second even without an interrupt.
   */
  val isRunning = new AtomicBoolean(true)

  // Components
  private val analyzer: ActivityAnalyzer = new LearningAnalyzer(provider, nlpService)
  private val persistenceService = new KnowledgeWriter(
    store = store,
    indexer = indexer,
    embeddingService = embeddingService,
    similarityThreshold = config.similarityThreshold,
    nlpService = nlpService
  )

  /**
   * processTask only starts the asynchronous pipeline and returns, so the loop can pick up the
   * next task while earlier ones are still running on the global execution context. An
   * InterruptedException from poll restores the interrupt flag and leaves the boundary, ending the
   * thread.
   */
  private val processorThread = new Thread(
      () =>
        boundary:
          while (isRunning.get()) {
            try
              val task = Option(learningQueue.poll(1, TimeUnit.SECONDS))
              task.foreach(processTask)
            catch
              case _: InterruptedException =>
                Thread.currentThread().interrupt()
                logger.debug("Learning processor interrupted")
                break()
          }
      ,
      "learning-coordinator"
    )

  // A daemon thread does not keep the JVM alive if shutdown is never called.
  processorThread.setDaemon(true)
  processorThread.start()
  logger.debug(s"LearningCoordinator started with queue size ${config.maxQueueSize}")

  /**
   * The order matters: clearing the flag stops new iterations, the interrupt wakes a blocked poll,
   * and the join gives the thread up to five seconds before pending promises are failed. Tasks
   * still waiting in the queue are not processed.
   */
  def shutdown(): Unit =
    logger.info("Shutting down LearningCoordinator...")
    isRunning.set(false)
    processorThread.interrupt()

    // Wrapped in Try so an interrupt of the calling thread during join does not stop the remaining
    // cleanup.
    Try {
      processorThread.join(5000)
    }
    // Only promises not already completed are failed with IllegalStateException, since completing
    // a promise twice would throw.
    processingTasks.values().asScala.foreach { promise =>
      if !promise.isCompleted then promise.failure(new IllegalStateException("LearningCoordinator shutdown"))
    }
    processingTasks.clear()
    logger.info("LearningCoordinator shutdown complete")

  private def processTask(task: LearningTask): Unit =
    // Every Future in the pipeline for this task runs on the global execution context.
    given ExecutionContext = ExecutionContext.global
    val activityId = task.activity.id
    val conversationId = task.activity.conversationId

    ActivityLog.withActivity(activityId) {
      logger.debug(s"Processing learning task for activity $activityId")
    }

    // Try catches exceptions thrown while building the Future; failures inside the Future arrive
    // through onComplete. Because analyzeActivity recovers analysis and persistence failures into
    // LearningResult.empty, such failures usually show up here as a successful result with zero
    // counts.
    Try(analyzeActivity(task, activityId)) match
      case Success(f) =>
        f.onComplete { result =>
          ActivityLog.withActivity(activityId) {
            result match
              case Success(learningResult) =>
                // The promise is completed before the event and the callback, so a waiting caller
                // gets its result even if the notification later fails.
                task.promise.trySuccess(learningResult)
                processingTasks.remove(activityId)

                // Notify about learnings if any were persisted
                val totalCount = learningResult.skillsSaved + learningResult.antipatternsSaved + learningResult.entitiesSaved
                // Only newly saved items count; updatesApplied is left out, so an activity that
                // only extended existing knowledge triggers no callback.
                val notify = totalCount > 0

                // Track knowledge update and signal waiting barriers
                val update = KnowledgeEvents.KnowledgeUpdatedEvent(
                  conversationId,
                  activityId,
                  Instant.now(),
                  learningResult.skillsSaved,
                  learningResult.antipatternsSaved,
                  learningResult.entitiesSaved
                )
                // Published on every successful result, including all-zero ones, so listeners
                // waiting for this activity are always signalled.
                KnowledgeUpdateTracker.publish(update)

                if notify then
                  notificationCallback.foreach { cb =>
                    // The bundle is read back from the store after persistence, so it holds
                    // whatever is now stored for this activity id rather than the raw extraction.
                    val bundle = KnowledgeBundle(
                      store.skills.findBySourceActivity(activityId),
                      store.antipatterns.findBySourceActivity(activityId),
                      store.entities.findBySourceActivity(activityId)
                    )
                    // A throwing callback is logged and swallowed; it cannot undo the already
                    // completed promise.
                    Try(cb(activityId, conversationId, bundle)).recover { case e =>
                      logger.warn(s"Learning notification callback failed: ${e.getMessage}")
                    }
                  }

                logger.debug(s"Learning complete - skills=${learningResult.skillsSaved}, antipatterns=${learningResult.antipatternsSaved}, entities=${learningResult.entitiesSaved}")
              case Failure(e) =>
                task.promise.tryFailure(e)
                processingTasks.remove(activityId)
                logger.debug(s"Learning failed for $activityId: ${e.getMessage}")
                logger.warn("Learning failed")
          }
        }

      case Failure(e) =>
        ActivityLog.withActivity(activityId) {
          task.promise.tryFailure(e)
          processingTasks.remove(activityId)
          logger.debug(s"Learning task failed for $activityId: ${e.getMessage}")
          logger.warn("Learning task failed")
        }

  /**
   * Any failure of the analyzer or of processLearnResult is logged and replaced by
   * LearningResult.empty, so the task completes successfully with zero counts instead of failing.
   */
  private def analyzeActivity(task: LearningTask, activityId: String)(using ExecutionContext): Future[LearningResult] =
    val activity = task.activity

    analyzer.analyze(activity, task.outcome, task.context).flatMap(result =>
      ActivityLog.withActivity(activityId)(processLearnResult(task, result, activityId))
    ).recover { case e =>
      ActivityLog.withActivity(activityId) {
        logger.debug(s"Learning analysis failed for $activityId: ${e.getMessage}")
        logger.warn("Learning analysis failed")
      }
      LearningResult.empty
    }

  /**
   * Filters the extraction, starts the statistics updates and the similarity lookups in parallel,
   * then persists the deduplicated items and waits for everything before building the result.
   */
  private def processLearnResult(task: LearningTask, result: ExtractionResult, activityId: String)(using ExecutionContext): Future[LearningResult] =
    val activity = task.activity

    // Skills the activity already learned through an explicit knowledge "learn" command are not extracted again
    val extraction =
      // The check looks at every executed action across all reasoning loops; for example, an
      // action on instrument "knowledge" whose JSON params hold "command": " Learn " matches after
      // trimming and lowercasing, and then all extracted skills are dropped while antipatterns and
      // entities are kept.
      if result.skills.nonEmpty && activity.reasoningLoops.flatMap(_.executedActions).exists(action =>
          action.instrument == "knowledge" &&
            action.params.exists(_.hcursor.get[String]("command").toOption.exists(_.trim.toLowerCase == "learn"))) then
        logger.debug(s"Activity ${activity.id} already executed knowledge learn - dropping ${result.skills.size} background-extracted skills")
        ExtractionResult(List.empty, result.antipatterns, result.entities, result.llmUsage)
      else result

    // Built from the extraction before deduplication, so it lists every extracted item, including
    // ones that end up as updates to existing knowledge; entities carry their entityType in the
    // description slot.
    val learnedItems =
      extraction.skills.map(s => LearnedItem(s.name, s.description, "skill"))
        ++ extraction.antipatterns.map(a => LearnedItem(a.name, a.description, "antipattern"))
        ++ extraction.entities.map(e => LearnedItem(e.name, e.entityType, "entity"))

    // These four start immediately and run alongside the similarity lookups. They concern the
    // skills, antipatterns and entities the activity had matched, not the new extraction. Both
    // updateSkillStats and recordSkillExamples read and rewrite the same skill records, so the
    // examples are recorded once the stats are written.
    val skillStatsF = Future(updateSkillStats(task.activity))
    val antipatternStatsF = Future(updateAntipatternStats(task.activity))
    val entityUsageF = Future(updateEntityUsage(task.activity))
    val skillExamplesF = skillStatsF.map(_ => recordSkillExamples(task.activity))

    // Lookups for all candidates of one kind run concurrently; Future.sequence fails as soon as
    // any lookup fails, and partitionEithers then splits the results into new candidates and
    // updates.
    val skillsDedupF =
      if extraction.skills.isEmpty then Future.successful((List.empty[SkillCandidate], List.empty[SkillUpdate]))
      else Future.sequence(extraction.skills.map(c => findSimilarSkill(c))).map(partitionEithers)
    val antipatternsDedupF =
      if extraction.antipatterns.isEmpty then Future.successful((List.empty[CandidateAntipattern], List.empty[AntipatternUpdate]))
      else Future.sequence(extraction.antipatterns.map(c => findSimilarAntipattern(c))).map(partitionEithers)
    val entitiesDedupF =
      if extraction.entities.isEmpty then Future.successful((List.empty[CandidateEntity], List.empty[EntityUpdate]))
      else Future.sequence(extraction.entities.map(c => findSimilarEntity(c))).map(partitionEithers)

    // The three futures were already started above, so this for-comprehension only waits for them;
    // it does not run them one after another.
    val deduplicated =
      for
        (newSkills, skillUpdates) <- skillsDedupF
        (newAntipatterns, antipatternUpdates) <- antipatternsDedupF
        (newEntities, entityUpdates) <- entitiesDedupF
      yield DeduplicatedLearnings(newSkills, skillUpdates, newAntipatterns, antipatternUpdates, newEntities, entityUpdates)

    // Persistence waits for deduplication and for the four statistics futures, whose counts are
    // discarded, because its updates rewrite the same matched records from a fresh read. The final
    // result also carries store.queryKnowledge for this activity.
    for
      dedup <- deduplicated
      _ <- skillStatsF
      _ <- antipatternStatsF
      _ <- entityUsageF
      _ <- skillExamplesF
      persisted <- persistDeduplicated(activity, dedup)
    yield LearningResult(
      persisted.result.skillsSaved,
      persisted.result.antipatternsSaved,
      persisted.result.entitiesSaved,
      persisted.result.updatesApplied,
      learnedItems,
      extraction.llmUsage,
      store.queryKnowledge(activityId)
    )

  /**
   * Keeps the input order within each side; for example [Left(a), Right(u), Left(b)] gives ([a,
   * b], [u]).
   */
  private def partitionEithers[A, B](results: List[Either[A, B]]): (List[A], List[B]) =
    (results.collect { case Left(a) => a }, results.collect { case Right(b) => b })

  /**
   * The name, description and guidance are joined with spaces as the search text. A match becomes
   * an update holding only what the existing skill lacks; for example, candidate keywords [Docker,
   * k8s] against existing [docker] leave [k8s], because keywords compare ignoring case while
   * trigger conditions and instruments must match exactly.
   */
  private def findSimilarSkill(candidate: SkillCandidate)(using ExecutionContext): Future[Either[SkillCandidate, SkillUpdate]] =
    persistenceService.findSimilarByText(
      s"${candidate.name} ${candidate.description} ${candidate.guidance}",
      "find similar skill",
      KnowledgeType.Skill,
      id => store.getSkill(id)
    ).map[Either[SkillCandidate, SkillUpdate]] {
      // The candidate's whole guidance is carried over when the stored guidance does not already
      // hold it, so a candidate learned again after an earlier merge adds nothing.
      case Some(existing) =>
        Right(SkillUpdate(
          existing.id,
          candidate.triggerConditions.filterNot(existing.triggerConditions.contains),
          candidate.keywords.filterNot(keyword => existing.keywords.exists(_.equalsIgnoreCase(keyword))),
          candidate.requiredInstruments.filterNot(existing.requiredInstruments.contains),
          if !existing.guidance.contains(candidate.guidance) then Some(candidate.guidance) else None
        ))
      case None => Left(candidate)
    }

  /**
   * Same scheme as findSimilarSkill: indicators compare exactly, keywords ignore case, and the
   * full candidate mitigation is carried over only when the stored mitigation does not hold it.
   */
  private def findSimilarAntipattern(candidate: CandidateAntipattern)(using ExecutionContext): Future[Either[CandidateAntipattern, AntipatternUpdate]] =
    persistenceService.findSimilarByText(
      s"${candidate.name} ${candidate.description} ${candidate.mitigation}",
      "find similar antipattern",
      KnowledgeType.Antipattern,
      id => store.getAntipattern(id)
    ).map[Either[CandidateAntipattern, AntipatternUpdate]] {
      case Some(existing) =>
        Right(AntipatternUpdate(
          existing.id,
          candidate.indicators.filterNot(existing.indicators.contains),
          candidate.keywords.filterNot(keyword => existing.keywords.exists(_.equalsIgnoreCase(keyword))),
          if !existing.mitigation.contains(candidate.mitigation) then Some(candidate.mitigation) else None
        ))
      case None => Left(candidate)
    }

  private def findSimilarEntity(candidate: CandidateEntity)(using ExecutionContext): Future[Either[CandidateEntity, EntityUpdate]] =
    // The search text is the name, entity type and all aliases joined with spaces; a match only
    // contributes aliases the existing entity lacks, compared ignoring case.
    persistenceService.findSimilarByText(
      s"${candidate.name} ${candidate.entityType} ${candidate.aliases.mkString(" ")}",
      "find similar entity",
      KnowledgeType.Entity,
      id => store.getEntity(id)
    ).map[Either[CandidateEntity, EntityUpdate]] {
      case Some(existing) =>
        Right(EntityUpdate(
          existing.id,
          candidate.aliases.filterNot(alias => existing.aliases.exists(_.equalsIgnoreCase(alias)))
        ))
      case None => Left(candidate)
    }

  /**
   * All saves and updates are started before the final for-comprehension, so they run
   * concurrently. The saved counts include only results whose first element is above zero, and the
   * collected ids drop the empty strings that stand for skipped or failed saves.
   */
  private def persistDeduplicated(activity: Activity, dedup: DeduplicatedLearnings)(using ExecutionContext): Future[PersistResult] =
    val skillsSavedF =
      if dedup.newSkills.isEmpty then Future.successful((0, List.empty[String]))
      else Future.sequence(dedup.newSkills.map(c => saveNewSkill(activity, c)))
        .map(results => (results.count(_._1 > 0), results.map(_._2)))
    val antipatternsSavedF =
      if dedup.newAntipatterns.isEmpty then Future.successful((0, List.empty[String]))
      else Future.sequence(dedup.newAntipatterns.map(c => saveNewAntipattern(activity, c)))
        .map(results => (results.count(_._1 > 0), results.map(_._2)))
    // saveNewSkill and saveNewAntipattern recover their own failures, but saveNewEntity does not,
    // so each entity future is recovered here to keep one failure from failing the whole batch.
    val entitiesSavedF =
      if dedup.newEntities.isEmpty then Future.successful((0, List.empty[String]))
      else Future.sequence(dedup.newEntities.map(c => saveNewEntity(activity, c)).map(_.recover { case e =>
          logger.warn(s"Failed to save entity: ${e.getMessage}")
          (0, "")
        }))
        .map(results => (results.count(_._1 > 0), results.map(_._2)))

    logger.debug(s"Applying existing-item updates attributed to activity ${activity.id} - skills=${dedup.skillUpdates.size}, antipatterns=${dedup.antipatternUpdates.size}, entities=${dedup.entityUpdates.size}")
    val skillUpdateFutures = dedup.skillUpdates.map(u =>
      persistenceService.applySkillUpdate(u.skillId, u.newTriggerConditions, u.newKeywords, u.newInstruments, u.additionalGuidance, Some(activity.id)))
    // An antipattern id that no longer resolves in the store yields no future, so that update is
    // skipped without being counted.
    val antipatternUpdateFutures = dedup.antipatternUpdates.flatMap(u =>
      store.getAntipattern(u.antipatternId).map(existing => applyAntipatternUpdate(activity.id, u, existing)))
    val entityUpdateFutures = dedup.entityUpdates.map(u =>
      persistenceService.applyEntityUpdate(u.entityId, u.newAliases, Some(activity.id)))
    // Each update future is recovered to zero before summing, so one failed update lowers the
    // total instead of failing it.
    val updatesAppliedF = Future.sequence((skillUpdateFutures ++ antipatternUpdateFutures ++ entityUpdateFutures)
        .map(_.recover { case _ => 0 }))
      .map(_.sum)

    for
      (skillsSaved, skillIds) <- skillsSavedF
      (antipatternsSaved, antipatternIds) <- antipatternsSavedF
      (entitiesSaved, entityIds) <- entitiesSavedF
      updatesApplied <- updatesAppliedF
    yield PersistResult(
      LearningResult(skillsSaved, antipatternsSaved, entitiesSaved, updatesApplied),
      (skillIds ++ antipatternIds ++ entityIds).filter(_.nonEmpty)
    )

  /**
   * Any failure is logged and turned into (0, ""), which persistDeduplicated counts as not saved.
   */
  private def saveNewSkill(activity: Activity, candidate: SkillCandidate)(using ExecutionContext): Future[(Int, String)] =
    persistenceService.learnSkill(candidate, activity.id)
      .map { outcome =>
        val saved = outcome match
          // Created, Merged and Updated all count as one saved item; any other SkillPersistEvent counts
          // zero but still reports savedId when present.
          case _: SkillPersistEvent.Created | _: SkillPersistEvent.Merged | _: SkillPersistEvent.Replaced => 1
          case _ => 0
        (saved, outcome.savedId.getOrElse(""))
      }
      .recover { case e =>
        logger.warn(s"Failed to save skill: ${e.getMessage}")
        (0, "")
      }

  /**
   * The embedding is computed before the name lookup, so it is requested even when the save is
   * then skipped. Any failure in embedding, saving or indexing becomes (0, "") with a warning.
   */
  private def saveNewAntipattern(activity: Activity, candidate: CandidateAntipattern)(using ExecutionContext): Future[(Int, String)] =
    embeddingService.embed(ItemSummary.ofCandidate(candidate, nlpService), Some(candidate.name))
      .flatMap { embedding =>
        store.antipatterns.findByName(candidate.name) match
          // An inactive antipattern with the same name blocks a new one from being learned in the
          // background; an active one with that name does not stop a new record with a fresh id.
          case Some(existing) if existing.status == KnowledgeStatus.Inactive =>
            logger.debug(s"Antipattern ${existing.id} titled '${candidate.name}' is deactivated - skipping background learn [activityId=${activity.id}]")
            Future.successful((0, ""))
          case _ =>
            val modelName = embeddingService.model
            val now = Instant.now()
            val antipattern = Antipattern(
              id = UUID.randomUUID().toString,
              version = 1,
              name = candidate.name,
              description = candidate.description,
              category = candidate.category,
              modelTags = List.empty,
              source = KnowledgeSource.learned(activity.id),
              createdAt = now,
              updatedAt = now,
              indicators = candidate.indicators,
              keywords = candidate.keywords,
              embedding = Some(embedding),
              embeddingModel = Some(modelName),
              severity = candidate.severity,
              consequence = candidate.consequence,
              mitigation = candidate.mitigation,
              detectionRate = 0.5f,
              falsePositiveRate = 0.1f,
              status = KnowledgeStatus.Active,
              supersededBy = None,
              scope = KnowledgeScope.Global,
              usageCount = 0,
              lastUsed = None,
              sourceActivityId = Some(activity.id),
              sourceLanguage = candidate.sourceLanguage
            )
            // The record is indexed only after the store write succeeds.
            Future.fromTry(store.saveAntipattern(antipattern, Some(activity.id)))
              .flatMap(_ => indexer.putKnowledge(antipattern.id, KnowledgeType.Antipattern, embedding).map(_ => (1, antipattern.id)))
      }
      .recover { case e =>
        logger.warn(s"Failed to save antipattern: ${e.getMessage}")
        (0, "")
      }

  private def saveNewEntity(activity: Activity, candidate: CandidateEntity)(using ExecutionContext): Future[(Int, String)] =
    // A non-empty description becomes one extracted "description" statement with a fresh id; an
    // empty one gives the entity no statements.
    val statements =
      if candidate.description.nonEmpty then
        List(Statement(UUID.randomUUID().toString, "description", candidate.description, StatementSource.Extracted, None))
      else List.empty

    // Documents are created only when the entity was reported as saved and a non-empty id came
    // back; a failed learnEntity fails this future and is recovered in persistDeduplicated.
    for
      (saved, entityId) <- persistenceService.learnEntity(candidate.name, candidate.entityType, candidate.aliases, statements, activity.id)
      _ <-
        if saved > 0 && entityId.nonEmpty then createEntityDocuments(activity, candidate, entityId)
        else Future.successful(())
    yield (saved, entityId)

  /**
   * relatedActionIndices point into the flattened list of executed actions across all reasoning
   * loops. For example, indices [0, 5] against three actions keep only index 0, and only if that
   * action succeeded, since lift drops out-of-range indices.
   */
  private def createEntityDocuments(activity: Activity, candidate: CandidateEntity, entityId: String)(using ExecutionContext): Future[Unit] =
    if candidate.relatedActionIndices.isEmpty then
      logger.debug(s"Entity $entityId has no relatedActionIndices, skipping document creation")
      Future.successful(())
    else
      logger.info(s"Creating entity documents for entity $entityId with relatedActionIndices=${candidate.relatedActionIndices.mkString(",")}")
      val executedActions = activity.reasoningLoops.flatMap(_.executedActions)
      logger.debug(s"Activity has ${executedActions.size} total executed actions")
      val documentFutures = candidate.relatedActionIndices.flatMap(index =>
        executedActions.lift(index).filter(_.success).map(action => persistEntityDocument(activity, index, entityId, action)))
      if documentFutures.isEmpty then Future.successful(())
      else Future.sequence(documentFutures).map(_ => ())

  // Small outputs are stored inline with the action, so the preview already holds the whole content
  private def smallOutputPreview(action: ExecutedAction): Option[String] =
    // A missing sizeBytes counts as large, so no preview is used then.
    if action.sizeBytes.exists(_ <= 512L) then action.stdoutPreview
    else None

  /**
   * Builds one document for an action output and stores it with its own embedding and index entry.
   * Failures are logged and swallowed, so one bad document never fails the entity save.
   */
  private def persistEntityDocument(activity: Activity, actionIndex: Int, entityId: String, action: ExecutedAction)(using ExecutionContext): Future[Unit] =
    val instrument = action.instrument
    val summary = action.stdoutPreview.getOrElse(s"$instrument result")
    val sizeBytes = action.sizeBytes.getOrElse(0L)

    // With a conversation store the directory comes from the conversation's title and id; with
    // only a data directory it is located by conversation id; without a data directory there is no
    // full content.
    val fullContent = (config.dataDir, config.conversationStore) match
      case (Some(dataDir), Some(conversationStore)) =>
        // A failed lookup, an absent conversation or a missing output file all lead to None, which
        // falls back to the small-output preview.
        conversationStore.findConversation(activity.conversationId).toOption.flatMap { conversationOpt =>
          for
            conversation <- conversationOpt
            conversationDir = ConversationDirectory.resolve(dataDir, conversation.title, conversation.id)
            content <- ActionOutputReader.read(conversationDir, activity.id, actionIndex)
          yield content
        }
      case (Some(dataDir), None) =>
        ConversationDirectory.locate(dataDir, activity.conversationId)
          .flatMap(dir => ActionOutputReader.read(dir, activity.id, actionIndex))
      case _ => None

    // Content is sanitized before it is cut, and take counts characters, so the limit from
    // maxInlineDocContentBytes is applied as a character count. With neither full content nor a
    // small preview, content stays None.
    val content = fullContent.orElse(smallOutputPreview(action)).map { raw =>
      val sanitized = ContentSanitizer.sanitize(raw)
      if sanitized.length > config.maxInlineDocContentBytes then sanitized.take(config.maxInlineDocContentBytes)
      else sanitized
    }

    val contentType = "text/plain"
    val label = instrument match
      case "file_write" => "Written file"
      case "file_read" => "File content"
      case "web_assist" => "HTTP response"
      case "run_command" => "Command output"
      case other => s"$other result"
    // Takes at most the first 60 characters and stops at the first line break; for example, the
    // summary "total 8\ndrwx" gives "total 8" and the title "Command output — total 8".
    val firstLine = summary.take(60).takeWhile(ch => ch != '\n' && ch != '\r')
    val title =
      // A first line that is empty or just one character leaves the title as the bare label.
      if firstLine.nonEmpty && firstLine != summary.take(1) then s"$label \u2014 $firstLine"
      else label

    val documentId = UUID.randomUUID().toString
    val document = EntityDoc(
      id = documentId,
      entityId = entityId,
      title = title,
      summary = summary,
      content = content,
      sizeBytes = sizeBytes,
      contentType = contentType,
      instrument = instrument,
      sourceActivityId = activity.id,
      sourceActionIndex = actionIndex,
      sourceConversationId = Some(activity.conversationId),
      createdAt = Instant.now()
    )

    // The embedding text is the title and summary only, not the full content.
    embeddingService.embed(s"$title. $summary", Some(title))
      .map(vector => (vector, document.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.model))))
      .flatMap { case (vector, embedded) =>
        // The document is indexed only after the store write succeeds, under the same id as the
        // document.
        Future.fromTry(store.saveEntityDoc(embedded)).flatMap(_ =>
          indexer.putKnowledge(documentId, KnowledgeType.EntityDocument, vector).map(_ =>
            logger.debug(s"Persisted entity document '$title' for entity $entityId from action $actionIndex")))
      }
      .recover { case e =>
        logger.warn(s"Failed to persist entity document for action $actionIndex: ${e.getMessage}")
      }

  /**
   * Returns 1 when the stored antipattern was changed and 0 otherwise. For example, version 3 with
   * mitigation "A" and additional mitigation "B" becomes version 4 with "A\n\nB", and indicator
   * and keyword lists are merged without duplicates.
   */
  private def applyAntipatternUpdate(activityId: String, update: AntipatternUpdate, existing: Antipattern)(using ExecutionContext): Future[Int] =
    if existing.status == KnowledgeStatus.Inactive then
      logger.debug(s"Antipattern ${existing.id} is deactivated - skipping background update [activityId=$activityId]")
      Future.successful(0)
    else
      val updated = existing.copy(
        version = existing.version + 1,
        indicators = (existing.indicators ++ update.newIndicators).distinct,
        keywords = (existing.keywords ++ update.newKeywords).distinct,
        mitigation = update.additionalMitigation.map(extra => s"${existing.mitigation}\n\n$extra").getOrElse(existing.mitigation),
        updatedAt = Instant.now()
      )
      // Only new text triggers a fresh embedding; otherwise the record is written again with just
      // the new version and timestamp.
      val contentChanged =
        update.additionalMitigation.isDefined || update.newIndicators.nonEmpty || update.newKeywords.nonEmpty

      if contentChanged then
        embeddingService.embed(ItemSummary.ofAntipattern(updated, nlpService), Some(updated.name))
          .map(vector => (vector, updated.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.model))))
          .flatMap { case (vector, reembedded) =>
            // A false result means the store did not apply the write; the index is then left alone
            // and the update counts zero.
            Future.fromTry(store.patchAntipattern(reembedded, Some(activityId))).flatMap { applied =>
              val indexed =
                if applied then indexer.putKnowledge(existing.id, KnowledgeType.Antipattern, vector)
                else
                  logger.debug(s"Antipattern ${existing.id} was deleted or deactivated while a background update was in flight \u2014 dropping the update")
                  Future.successful(())
              indexed.map(_ => if applied then 1 else 0)
            }
          }
      else
        Future.fromTry(store.patchAntipattern(updated, Some(activityId))).map { applied =>
          if applied then 1
          else
            logger.debug(s"Antipattern ${existing.id} was deleted or deactivated while a background update was in flight \u2014 dropping the update")
            0
        }

  /**
   * Updates the running success rate of this model's tag on each matched skill and recomputes
   * effectivenessScore from all tags. Returns the number of matched skills, whether or not each
   * store write worked.
   */
  private def updateSkillStats(activity: Activity): Int =
    val actions = activity.reasoningLoops.flatMap(_.executedActions)
    val matchedSkills = activity.enrichment.map(_.matchedSkills).getOrElse(List.empty)
    val successCount = actions.count(_.success)
    val totalCount = actions.size
    // A run with no executed actions counts as a failure, as does any single failed action.
    val success = totalCount > 0 && successCount == totalCount

    matchedSkills.foreach { matched =>
      Try {
        store.getSkill(matched.skillId).foreach { skill =>
          val modelTags =
            if skill.modelTags.exists(_.modelId == config.modelId) then
              skill.modelTags.map { tag =>
                if tag.modelId == config.modelId then
                  val newUsage = tag.usageCount + 1
                  val newRate =
                    // A running average; for example, rate 0.5 over 4 uses becomes (0.5 × 4 + 1) /
                    // 5 = 0.6 on success and 2 / 5 = 0.4 on failure.
                    if success then (tag.successRate * tag.usageCount + 1.0f) / newUsage
                    else tag.successRate * tag.usageCount / newUsage
                  ModelTag(tag.modelId, tag.provider, true, tag.avgTokensUsed, newRate, newUsage, Some(Instant.now()))
                else tag
              }
            else
              // The first use by this model adds a tag with provider "local" and a rate of 1 or 0
              // from this single run.
              skill.modelTags :+ ModelTag(config.modelId, "local", true, 0, if success then 1.0f else 0.0f, 1, Some(Instant.now()))

          val totalUsage = modelTags.map(_.usageCount).sum
          val effectiveness =
            // A usage-weighted mean over all models; for example, tags (0.6, 5 uses) and (1.0, 1
            // use) give (3 + 1) / 6 ≈ 0.67. With no usage at all the stored score is kept.
            if totalUsage > 0 then modelTags.map(tag => tag.successRate * tag.usageCount).sum / totalUsage
            else skill.effectivenessScore

          val updated = skill.copy(modelTags = modelTags, updatedAt = Instant.now(), effectivenessScore = effectiveness)
          // The inner match handles a Failure returned by the store; the outer match below handles
          // exceptions thrown anywhere in the block, such as by findSkill.
          store.updateSkill(updated) match
            case Success(true) =>
              logger.debug(s"Updated skill stats - skillId=${skill.id}, success=$success, newEffectiveness=$effectiveness")
            case Success(false) =>
              logger.debug(s"Skill ${skill.id} was deleted while a stats update was in flight \u2014 dropping the update")
            case Failure(e) =>
              logger.debug(s"Failed to update skill stats for ${matched.skillId}: ${e.getMessage}")
              logger.warn("Failed to update skill stats")
        }
      } match
        case Failure(e) =>
          logger.debug(s"Failed to update skill stats for ${matched.skillId}: ${e.getMessage}")
          logger.warn("Failed to update skill stats")
        case Success(_) =>
    }
    matchedSkills.size

  /**
   * Unlike skills, only the usage count of this model's tag grows; the success rate is left as is,
   * and a new tag starts at rate 0 with one use.
   */
  private def updateAntipatternStats(activity: Activity): Int =
    val matchedAntipatterns = activity.enrichment.map(_.matchedAntipatterns).getOrElse(List.empty)

    matchedAntipatterns.foreach { matched =>
      Try {
        store.getAntipattern(matched.antipatternId).foreach { antipattern =>
          val modelTags =
            if antipattern.modelTags.exists(_.modelId == config.modelId) then
              antipattern.modelTags.map { tag =>
                if tag.modelId == config.modelId then
                  ModelTag(tag.modelId, tag.provider, true, tag.avgTokensUsed, tag.successRate, tag.usageCount + 1, Some(Instant.now()))
                else tag
              }
            else
              antipattern.modelTags :+ ModelTag(config.modelId, "local", true, 0, 0.0f, 1, Some(Instant.now()))

          val updated = antipattern.copy(modelTags = modelTags, updatedAt = Instant.now())
          store.updateAntipattern(updated) match
            case Success(true) =>
              logger.debug(s"Updated antipattern stats - antipatternId=${antipattern.id}")
            case Success(false) =>
              logger.debug(s"Antipattern ${antipattern.id} was deleted while a stats update was in flight \u2014 dropping the update")
            case Failure(e) =>
              logger.debug(s"Failed to update antipattern stats for ${matched.antipatternId}: ${e.getMessage}")
              logger.warn("Failed to update antipattern stats")
        }
      } match
        case Failure(e) =>
          logger.debug(s"Failed to update antipattern stats for ${matched.antipatternId}: ${e.getMessage}")
          logger.warn("Failed to update antipattern stats")
        case Success(_) =>
    }
    matchedAntipatterns.size

  /**
   * Every referenced entity gets the same timestamp as updatedAt and lastUsed; entities that no
   * longer exist are skipped.
   */
  private def updateEntityUsage(activity: Activity): Int =
    val references = activity.enrichment.map(_.entityReferences).getOrElse(List.empty)
    val now = Instant.now()

    references.foreach { reference =>
      Try {
        store.getEntity(reference.entityId).foreach { entity =>
          val updated = entity.copy(updatedAt = now, usageCount = entity.usageCount + 1, lastUsed = Some(now))
          store.updateEntity(updated) match
            case Success(true) =>
              logger.debug(s"Updated entity usage - entityId=${entity.id}, newCount=${updated.usageCount}")
            case Success(false) =>
              logger.debug(s"Entity ${entity.id} was deleted while a usage update was in flight \u2014 dropping the update")
            case Failure(e) =>
              logger.debug(s"Failed to update entity usage for ${reference.entityId}: ${e.getMessage}")
              logger.warn("Failed to update entity usage")
        }
      } match
        case Failure(e) =>
          logger.debug(s"Failed to update entity usage for ${reference.entityId}: ${e.getMessage}")
          logger.warn("Failed to update entity usage")
        case Success(_) =>
    }
    references.size

  private def recordSkillExamples(activity: Activity): Int =
    val actions = activity.reasoningLoops.flatMap(_.executedActions)
    val matchedSkills = activity.enrichment.map(_.matchedSkills).getOrElse(List.empty)
    val successCount = actions.count(_.success)
    val totalCount = actions.size
    // For example, three actions with two successes give Partial, and zero actions give Failed.
    val outcome =
      if totalCount > 0 && successCount == totalCount then SkillExampleOutcome.Success
      else if successCount > 0 then SkillExampleOutcome.Partial
      else SkillExampleOutcome.Failed
    // Keeps the first 200 characters of the raw input, or an empty string when there is none.
    val input = activity.input.rawText.getOrElse("").take(200)
    val actionsSummary = actions.map(action => s"use_instrument(${action.instrument})").mkString("; ")

    matchedSkills.foreach { matched =>
      Try {
        store.getSkill(matched.skillId).foreach { skill =>
          // The same example goes to every matched skill, tagged with the configured model id.
          val example = SkillExample(input, actionsSummary, outcome, config.modelId)
          // Only the most recent examples are kept
          val examples = (skill.examples :+ example).takeRight(10)
          val updated = skill.copy(updatedAt = Instant.now(), examples = examples)
          store.updateSkill(updated) match
            case Success(true) =>
              logger.debug(s"Added example to skill ${skill.id} - outcome=$outcome")
            case Success(false) =>
              logger.debug(s"Skill ${skill.id} was deleted while an example recording was in flight \u2014 dropping the update")
            case Failure(e) =>
              logger.debug(s"Failed to record skill example for ${matched.skillId}: ${e.getMessage}")
              logger.warn("Failed to record skill example")
        }
      } match
        case Failure(e) =>
          logger.debug(s"Failed to record skill example for ${matched.skillId}: ${e.getMessage}")
          logger.warn("Failed to record skill example")
        case Success(_) =>
    }
    matchedSkills.size

  /**
   * Declared inside the class, so each coordinator instance has its own path-dependent versions of
   * these case classes.
   */
  case class DeduplicatedLearnings(
    newSkills: List[SkillCandidate],
    skillUpdates: List[SkillUpdate],
    newAntipatterns: List[CandidateAntipattern],
    antipatternUpdates: List[AntipatternUpdate],
    newEntities: List[CandidateEntity],
    entityUpdates: List[EntityUpdate]
  )

  /**
   * Each list holds only values the existing skill lacks; additionalGuidance is the candidate's
   * full guidance whenever the stored guidance does not already hold it.
   */
  case class SkillUpdate(
    skillId: String,
    newTriggerConditions: List[String],
    newKeywords: List[String],
    newInstruments: List[String],
    additionalGuidance: Option[String]
  )

  case class AntipatternUpdate(
    antipatternId: String,
    newIndicators: List[String],
    newKeywords: List[String],
    additionalMitigation: Option[String]
  )

  case class EntityUpdate(
    entityId: String,
    newAliases: List[String]
  )

  /**
   * knowledgeIds lists the ids of newly saved skills, antipatterns and entities, with empty ids
   * already removed.
   */
  case class PersistResult(result: LearningResult, knowledgeIds: List[String])
