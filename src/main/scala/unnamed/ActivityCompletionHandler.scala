/*
 * Finishes an activity once its reasoning loops are done. It writes the response, metadata, idle
 * conversation state and usage to the store, reports usage to the session manager, records a
 * duration metric and sends the completion message to replyTo, all before returning. It then
 * starts two background jobs: embedding the input and response, and, when learning is enabled,
 * queueing a learning task. Their callbacks run later on the parasitic context, so a learning
 * notification always reaches replyTo after the completion message. The method returns only the
 * activity's own usage stats.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager.AddUserUsageStats
import org.apache.pekko.actor.typed.ActorRef
import unnamed.ActivityProcessorProtocol.{Deps as ActivityDeps}
import unnamed.CompletionDataTypes.CompletionData

import java.time.{Duration, Instant}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Handles activity completion including persistence, metrics, learning submission and broadcasting.
 */
object ActivityCompletionHandler extends LazyLogging:

  /**
   * Counts changes whose itemType equals the given string exactly. Any change with another type is
   * not counted in any of the three totals built from it.
   */
  private def countChangesOfType(result: LearningResult, itemType: String): Int =
    result.changes.count(_.itemType == itemType)

  /**
   * Handles activity completion: persists results, records metrics, reports usage to the session manager,
   * submits learning task, and emits completion notification.
   */
  def handleCompletion(
    result: CompletionData,
    replyTo: ActorRef[ActivityCommand],
    deps: ActivityDeps,
    enabledFeatures: Set[Role],
    config: Option[RiskCeiling]
  )(using ec: ExecutionContext): Option[UsageStats] =
    val activityId = result.activity.id
    val convId = result.conversation.id
    // Flattens executed actions across all loops: loops holding 2 and 3 actions give 5.
    val totalActions = result.reasoningLoops.flatMap(_.executedActions).size

    val usageStats = result.usageStats
    // The store is updated before the completion is sent, so a reader that reacts to the
    // completion sees the stored response. The results of these three writes are ignored.
    deps.store.updateActivityResponse(activityId, result.response, ActivityStatus.Completed)
    deps.store.updateActivityMetadata(activityId, result.reasoningLoops, usageStats, result.truncated, result.finishReason, result.continuationRounds)
    deps.store.updateConversationStatus(convId, ConversationStatus.Idle)
    // Cumulative stats exist only when the activity reported usage and the store update succeeded.
    // A failed update turns into None, and the completion then carries no cumulative stats.
    val cumulativeStats = usageStats.flatMap(u =>
      deps.store.updateUsageStats(convId, u).toOption
    )

    // The session manager is told even when there is no usage; an empty stats value is sent
    // instead. The true flag marks this report as a completion, while learning usage below is sent
    // with false.
    deps.sessionManager.foreach(_ ! AddUserUsageStats(result.conversation.publicKey, usageStats.getOrElse(UsageStats.empty), true))
    ActivityLog.withActivity(activityId) { logger.debug("Recorded completed activity usage write - usageReported={}, countedAsCompletion=true", usageStats.isDefined) }
    
    // Measures from activity creation to the current instant, not to completedAt, and tags the
    // sample as completed.
    ActivityMetrics.activityDuration.record(Duration.between(result.activity.createdAt, Instant.now()).toMillis,
      ActivityMetrics.attributes(convId, "completed"))

    val completion = CompletionMessages.create(
      activityId = activityId,
      conversationId = convId,
      status = ActivityStatus.Completed,
      response = result.response,
      reasoningLoopCount = result.reasoningLoops.size,
      actionCount = totalActions,
      usage = usageStats,
      cumulativeUsageStats = cumulativeStats,
      reasoningLoops = result.reasoningLoops,
      truncated = result.truncated,
      finishReason = result.finishReason,
      continuationRounds = result.continuationRounds
    )
    // Sent before embedding and learning start, so the caller gets its completion whatever happens
    // to those background jobs.
    replyTo ! completion
    if result.truncated then
      ActivityLog.withActivity(activityId) { logger.debug("Completed activity response was truncated - activityId={}, finishReason={}", activityId, result.finishReason.getOrElse("unknown")) }

    // Runs only when an embedding service is configured, and nothing waits for it. The text is the
    // raw input (empty when absent), a newline and the response; the second argument is the first
    // 200 characters of the input.
    deps.config.embeddingService.foreach { embSvc =>
      val textToEmbed = s"${result.activity.input.rawText.getOrElse("")}\n${result.response}"
      embSvc.embed(textToEmbed, Some(result.activity.input.rawText.getOrElse("").take(200))).onComplete {
        // An empty embedding falls to the last case and is dropped without a log. The store write
        // runs on the thread that completed the future, because the callback uses the parasitic
        // context.
        case Success(embedding) if embedding.nonEmpty =>
          deps.store.saveEmbedding(activityId, embedding) match
            case Success(_) => ActivityLog.withActivity(activityId) { logger.debug("Activity embedding saved — dimension={}", embedding.size) }
            case Failure(ex) => ActivityLog.withActivity(activityId) { logger.debug("Failed to save activity embedding: {}", ex.getMessage) }
        case Failure(ex) =>
          ActivityLog.withActivity(activityId) { logger.debug("Activity embedding generation failed: {}", ex.getMessage) }
        case _ => ()
      }(using ExecutionContext.parasitic)
    }

    // Learning needs both this feature gate and the conversation's own autoLearningEnabled flag.
    val roleFeatureEnabled = FeatureGate.isEnabled(enabledFeatures, config, "learning")
    
    if roleFeatureEnabled && result.autoLearningEnabled then
      
      // With no coordinator, learning is skipped without any log.
      LearningHub.coordinator() match
        case Some(coordinator) =>
          val activityResults = result.reasoningLoops.flatMap(_.executedActions)
          // Counts as success only if at least one action ran and every action succeeded, so an
          // activity with zero actions is a failure.
          val activitySuccess = activityResults.nonEmpty && activityResults.forall(_.success)
          val activitySummary = result.response.take(500)
          // Uses the stored completedAt, unlike the metric above; a missing completedAt gives a
          // duration of 0.
          val activityDurationMs = result.activity.completedAt.map(c => 
            c.toEpochMilli - result.activity.createdAt.toEpochMilli).getOrElse(0L)
          
          val learningInputs = LearningInputs.create(
            success = activitySuccess,
            resultSummary = activitySummary,
            durationMs = activityDurationMs
          )
          val localContext = result.finalContext
          
          val learningFuture: Future[LearningResult] =
            // A stopped coordinator produces a failed future, so the Failure branch logs a warning
            // and no usage is recorded.
            if !coordinator.isRunning.get() then
              Future.failed(new IllegalStateException("LearningCoordinator is shutting down"))
            else
              val promise = scala.concurrent.Promise[LearningResult]()
              val learningTask = LearningTaskFactory.create(
                result.activity,
                learningInputs,
                localContext,
                promise
              )
              // A timed offer: the calling thread can block for up to submitTimeoutMs while the
              // queue is full.
              val offered = coordinator.learningQueue.offer(
                learningTask,
                coordinator.config.submitTimeoutMs,
                java.util.concurrent.TimeUnit.MILLISECONDS
              )
              if offered then
                // The promise and the pending latch are registered only after the task is queued,
                // so a dropped task leaves neither behind.
                coordinator.processingTasks.put(activityId, promise)
                KnowledgeUpdateTracker.registerPendingLatch(result.activity.conversationId)
                logger.debug(
                  "Submitted learning task for activity {}",
                  activityId
                )
                promise.future
              else
                logger.debug(
                  "Learning queue full, dropping task for activity {}",
                  activityId
                )
                logger.warn("Learning queue full, dropping task")
                // A full queue is treated as a successful, empty outcome. The success branch still
                // runs but normally finds nothing to report.
                Future.successful(LearningResult.empty)
          
          learningFuture.onComplete {
            case Success(learningResult) =>
              ActivityLog.withActivity(activityId) {
                // Keeps only positive counts: skills 2, antipatterns 0 and entities 1 give
                // Map(skill -> 2, entity -> 1).
                val knowledgeCreated = Map(
                  "skill" -> learningResult.skillsSaved,
                  "antipattern" -> learningResult.antipatternsSaved,
                  "entity" -> learningResult.entitiesSaved
                ).filter(_._2 > 0)

                // Learning usage is reported when the result carries LLM usage. Otherwise it is
                // reported only if knowledge was created, and no usage at all means nothing is
                // reported.
                val usageFromLearning: Option[UsageStats] =
                  learningResult.llmUsage match
                    case Some(learningUsage) =>
                      Some(UsageStats(
                        promptEvalCount = learningUsage.promptEvalCount,
                        evalCount = learningUsage.evalCount,
                        model = learningUsage.model,
                        actionCount = learningUsage.actionCount,
                        totalActionDurationMs = learningUsage.totalActionDurationMs,
                        instrumentUsage = learningUsage.instrumentUsage,
                        llmCallCount = learningUsage.llmCallCount,
                        knowledgeChanges = knowledgeCreated,
                        lostPromptEvalCount = learningUsage.lostPromptEvalCount,
                        lostEvalCount = learningUsage.lostEvalCount,
                        lostLlmCallCount = learningUsage.lostLlmCallCount,
                        modelUsage = learningUsage.modelUsage,
                        reasoningPromptEvalCount = learningUsage.reasoningPromptEvalCount,
                        reasoningEvalCount = learningUsage.reasoningEvalCount,
                        reasoningLlmCallCount = learningUsage.reasoningLlmCallCount,
                        instrumentPromptEvalCount = learningUsage.instrumentPromptEvalCount,
                        instrumentEvalCount = learningUsage.instrumentEvalCount,
                        instrumentLlmCallCount = learningUsage.instrumentLlmCallCount,
                        knowledgePromptEvalCount = learningUsage.knowledgePromptEvalCount,
                        knowledgeEvalCount = learningUsage.knowledgeEvalCount,
                        knowledgeLlmCallCount = learningUsage.knowledgeLlmCallCount,
                        serviceCreditsUsed = learningUsage.serviceCreditsUsed
                      ))
                    // Builds a zero-cost record that carries only the knowledge changes.
                    // Instrument usage, model usage and service credits keep the codec's defaults.
                    case None if knowledgeCreated.nonEmpty =>
                      Some(UsageStats(
                        promptEvalCount = 0,
                        evalCount = 0,
                        model = None,
                        actionCount = 0,
                        totalActionDurationMs = 0L,
                        llmCallCount = 0,
                        knowledgeChanges = knowledgeCreated,
                        lostPromptEvalCount = 0,
                        lostEvalCount = 0,
                        lostLlmCallCount = 0,
                        reasoningPromptEvalCount = 0,
                        reasoningEvalCount = 0,
                        reasoningLlmCallCount = 0,
                        instrumentPromptEvalCount = 0,
                        instrumentEvalCount = 0,
                        instrumentLlmCallCount = 0,
                        knowledgePromptEvalCount = 0,
                        knowledgeEvalCount = 0,
                        knowledgeLlmCallCount = 0
                      ))
                    case None =>
                      None

                // Learning usage goes to the session manager with the false flag and is added to
                // the stored conversation totals. The store result is ignored here.
                usageFromLearning.foreach { usage =>
                  deps.sessionManager.foreach(_ ! AddUserUsageStats(result.conversation.publicKey, usage, false))
                  deps.store.updateUsageStats(convId, usage)
                }

                // A notification is built only when there are changes and the conversation has no
                // source. Conversations with a source never receive one.
                val learningNotification: Option[LearningNotification] =
                  (learningResult.changes.nonEmpty, result.conversation.source.isDefined) match
                    case (true, false) =>
                      // These counts come from the change list, not from the saved counts used for
                      // knowledgeCreated, so the two can differ.
                      val skillCount = countChangesOfType(learningResult, "skill")
                      val antipatternCount = countChangesOfType(learningResult, "antipattern")
                      val entityCount = countChangesOfType(learningResult, "entity")
                      val learnedEntries = learningResult.items.map(l => KnowledgeEntryFactory.create(l.name, l.description, l.knowledgeType))
                      Some(LearningNotifications.create(
                        activityId = activityId,
                        conversationId = convId,
                        skillCount = skillCount,
                        antipatternCount = antipatternCount,
                        entityCount = entityCount,
                        learnedItems = learnedEntries,
                        llmUsage = usageFromLearning,
                        changes = learningResult.changes
                      ))
                    case _ =>
                      None

                learningNotification match
                  case Some(notification) =>
                    logger.debug(
                      "Sending learning notification - skills={}, antipatterns={}, entities={}, changes={}",
                      notification.skillCount, notification.antipatternCount, notification.entityCount, notification.changes.size
                    )
                    // Goes to the same replyTo as the completion, after it.
                    replyTo ! notification
                  case None =>
                    // None means either no changes or a conversation with a source; the change
                    // list tells the two cases apart for logging.
                    if learningResult.changes.isEmpty then
                      logger.debug("Learning complete - no new learnings extracted")
                    else
                      logger.debug(
                        "Learning notification withheld - conversation {} is a bridge conversation",
                        convId
                      )
              }
              
            // Covers learning errors and a coordinator that is shutting down. It only logs, so no
            // learning usage or notification is produced.
            case Failure(ex) =>
              ActivityLog.withActivity(activityId) {
                logger.warn("Learning failed: {}", ex.getMessage)
              }
          }(using ExecutionContext.parasitic)
        case None =>
          ()
    else
      // Logs both the gate result and the per-conversation flag, so it shows which one blocked
      // learning.
      ActivityLog.withActivity(activityId) { logger.debug("Skipping learning submission - roleFeatureEnabled={}, userPreferenceEnabled={}", roleFeatureEnabled, result.autoLearningEnabled) }

    // Returns the activity's own usage, not the cumulative stats and not any learning usage, which
    // arrives later.
    usageStats
