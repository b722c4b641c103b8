/*
 * Runs one activity as a typed actor from its start to a terminal message. `create` records the
 * activity as processing, starts enrichment and conversation-context loading in parallel, and
 * hands over to `awaitSignals`, which carries the loaded results as parameters rather than mutable
 * fields. When both loads have arrived, the actor sends itself `PreReasoningReady`, gathers
 * per-user session data and runs reasoning, and the outcome returns as `ReasoningDone`, `Failed`
 * or `Stopped`. Each of those three cleans up per-activity state through `cleanupActivity`,
 * persists the outcome, tells the activity router the activity is complete and stops the actor;
 * the shared `signalManager` maps and the registries are keyed by activity id.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import hefty.core.instrument.RiskLevel
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.pattern.CircuitBreakerOpenException
import org.apache.pekko.stream.scaladsl.TcpIdleTimeoutException
import org.apache.pekko.util.Timeout
import unnamed.ActivityProcessorProtocol.{ActivityMessage, Deps}
import hefty.core.cognition.*

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Processes a single activity by coordinating context loading, cue listening, and reasoning.
 * Owns ephemeral state during active processing; persists results on completion.
 */

object ActivityProcessor extends LazyLogging {

  /**
   * Only `Stop`, `Cue` and `Deps` are public aliases, for the messages and dependencies supplied
   * from outside; the other aliases are private because only this actor sends those messages to
   * itself.
   */
  val Stop = ActivityProcessorProtocol.Stop
  val Cue = ActivityProcessorProtocol.Cue
  private val EnrichmentDone = ActivityProcessorProtocol.EnrichmentDone
  private val ContextDone = ActivityProcessorProtocol.ContextDone
  private val PreReasoningReady = ActivityProcessorProtocol.PreReasoningReady
  private val ReasoningDone = ActivityProcessorProtocol.ReasoningDone
  private val Failed = ActivityProcessorProtocol.Failed
  private val Stopped = ActivityProcessorProtocol.Stopped
  val Deps = ActivityProcessorProtocol.Deps

  def create(
    activity: Activity,
    conversation: Conversation,
    conversationAgent: ActorRef[ActivityCommand],
    reactive: Boolean,
    roles: Set[Role],
    personaRiskCeiling: Option[RiskCeiling],
    instructionOverride: Option[String],
    personaSkillRefs: Option[SkillRefs],
    derivedRiskCeiling: Option[RiskLevel],
    maxReasoningLoops: Int,
    availableActivityIds: List[String],
    services: Deps,
    activityRouter: ActorRef[ActivityConfigs.ActivityCompletionMessage]
  ): Behavior[ActivityMessage] = {
    // The MDC keys are fixed for the actor's whole life, and the per-message function adds
    // nothing, so every log line carries the same activity and conversation ids.
    Behaviors.withMdc(
      Map("activityId" -> activity.id, "conversationId" -> conversation.id),
      (_: ActivityMessage) => Map.empty[String, String]
    ) {
      Behaviors.setup { context =>
        implicit lazy val ec: ExecutionContext = context.executionContext
        val aid = activity.id
        val conversationId = conversation.id

        context.log.info(
          "ActivityProcessor started - inputLength: {}, autonomous: {}",
          activity.input.rawText.map(_.length).getOrElse(0),
          reactive
        )

        ActivityMetrics.processingCounter.add(1L, ActivityMetrics.attributes(conversationId, "processing"))

        // Log persona risk ceiling if configured
        derivedRiskCeiling.foreach { ceiling =>
          context.log.debug("Activity {} starting under persona risk ceiling {}", aid, ceiling)
        }

        // Initialize signal ref
        services.signalManager.signals.putIfAbsent(aid, SignalManager.SignalState())

        // Update initial status
        services.store.updateActivityStatus(aid, ActivityStatus.Processing)
        conversationAgent ! ActivityStatusEvent(aid, conversationId, ActivityStatus.Processing, 0, activity.input.rawText)

        // Launch activity enrichment; a failure falls back to an empty enrichment
        context.pipeToSelf(ContextLoader.load(activity, services.config, availableActivityIds)) {
          case Success(newEnrichment) => EnrichmentDone(newEnrichment)
          case Failure(e) =>
            ActivityLog.withActivity(aid) {
              logger.warn("Enrichment failed: {}", e.getMessage)
            }
            EnrichmentDone(Enrichment.empty)
        }

        // Launch conversation context loading; a failure falls back to an empty context
        context.pipeToSelf(ConversationContextLoader.load(conversation, services.store, services.config, aid)) {
          case Success(ctx) => ContextDone(ctx)
          case Failure(e) =>
            ActivityLog.withActivity(aid) {
              logger.warn("Contextualizing failed: {}", e.getMessage)
            }
            ContextDone(List.empty)
        }

        // The first state has neither result yet; whichever of the two load messages arrives
        // second sends `PreReasoningReady`.
        awaitSignals(
          activity = activity,
          conversation = conversation,
          conversationAgent = conversationAgent,
          reactive = reactive,
          roles = roles,
          personaRiskCeiling = personaRiskCeiling,
          instructionOverride = instructionOverride,
          personaSkillRefs = personaSkillRefs,
          derivedRiskCeiling = derivedRiskCeiling,
          maxReasoningLoops = maxReasoningLoops,
          services = services,
          activityRouter = activityRouter,
          enrichment = None,
          conversationContext = None
        )
      }
    }
  }

  /**
   * State-passing behavior: the enrichment and the conversation context live only in these
   * parameters, and each load message returns a new `awaitSignals` with its slot filled. Only
   * `ReasoningDone`, `Failed` and `Stopped` return `Behaviors.stopped`, so every other message
   * leaves the actor running.
   */
  private def awaitSignals(
    activity: Activity,
    conversation: Conversation,
    conversationAgent: ActorRef[ActivityCommand],
    reactive: Boolean,
    roles: Set[Role],
    personaRiskCeiling: Option[RiskCeiling],
    instructionOverride: Option[String],
    personaSkillRefs: Option[SkillRefs],
    derivedRiskCeiling: Option[RiskLevel],
    maxReasoningLoops: Int,
    services: Deps,
    activityRouter: ActorRef[ActivityConfigs.ActivityCompletionMessage],
    enrichment: Option[Enrichment],
    conversationContext: Option[List[LoopMessage]]
  ): Behavior[ActivityMessage] = {
    Behaviors.receive { (context, message) =>
      implicit lazy val ec: ExecutionContext = context.executionContext
      implicit lazy val system: ActorSystem[?] = context.system
      val aid = activity.id
      val conversationId = conversation.id

      message match {
        // A stop only flags the activity in the signal manager and tells a listener; the actor
        // itself does not stop here and ends only when a later `ReasoningDone`, `Failed` or
        // `Stopped` message arrives.
        case Stop(reason, notifyRefOverride) =>
          context.log.info("Stop signal received")
          services.signalManager.signalStop(aid)
          // Clean up skill scope for this activity
          ActionScopeRegistry.removeActivity(aid)
          // Use override ref if provided, otherwise use conversationAgent
          val notifyRef = notifyRefOverride.getOrElse(conversationAgent)
          notifyRef ! ActivityStoppedEvent(aid, conversationId, reason)
          // If override was provided, continue processing (don't stop)
          if notifyRefOverride.isDefined then
            awaitSignals(
              activity,
              conversation,
              notifyRef,
              reactive,
              roles,
              personaRiskCeiling,
              instructionOverride,
              personaSkillRefs,
              derivedRiskCeiling,
              maxReasoningLoops,
              services,
              activityRouter,
              enrichment,
              conversationContext
            )
          else
            Behaviors.same

        case Cue(cue, _) =>
          context.log.info("Cue injected - cue: {}", cue.take(50))
          // The cue is only queued in the signal manager; the running reasoning is what picks it
          // up, and this actor's state does not change.
          services.signalManager.injectCue(aid, cue)
          conversationAgent ! CueInjectedEvent(aid, conversationId, cue)
          Behaviors.same

        case EnrichmentDone(newEnrichment) =>
          context.log.info(
            "Enrichment complete - skills={}, antipatterns={}",
            newEnrichment.matchedSkills.size,
            newEnrichment.matchedAntipatterns.size
          )
          // The enrichment is saved as soon as it arrives, before the join, so it is stored even
          // when reasoning fails later.
          services.store.updateActivityEnrichment(aid, newEnrichment)
          // Proceed only once the conversation context is also available
          if conversationContext.isDefined then
            context.self ! PreReasoningReady
          awaitSignals(
            activity,
            conversation,
            conversationAgent,
            reactive,
            roles,
            personaRiskCeiling,
            instructionOverride,
            personaSkillRefs,
            derivedRiskCeiling,
            maxReasoningLoops,
            services,
            activityRouter,
            Some(newEnrichment),
            conversationContext
          )

        case ContextDone(msgs) =>
          context.log.info("Context complete - messageCount={}", msgs.size)
          // Save context to store
          services.store.updateActivityContext(aid, msgs.asJson.noSpaces)
          // Proceed only once the enrichment is also available
          if enrichment.isDefined then
            context.self ! PreReasoningReady
          awaitSignals(
            activity,
            conversation,
            conversationAgent,
            reactive,
            roles,
            personaRiskCeiling,
            instructionOverride,
            personaSkillRefs,
            derivedRiskCeiling,
            maxReasoningLoops,
            services,
            activityRouter,
            enrichment,
            Some(msgs)
          )

        case PreReasoningReady =>
          // This timeout bounds each `ask` to the session manager below; a reply that does not
          // arrive in time ends up as `None` through the `recover` calls.
          implicit lazy val timeout: Timeout = Timeout(2.seconds)
          val baseInstruments = services.executionConfig.availableInstruments()
          // Without a configured filter every available instrument is offered; with one, the list
          // is reduced by the activity's roles and the persona risk ceiling.
          val filteredInstruments = services.executionConfig.instrumentFilter match
            case Some(filter) => filter.filterInstrumentInfo(baseInstruments, roles, personaRiskCeiling)
            case None => baseInstruments
          context.log.info(
            "Pre-reasoning phases complete - starting LLM reasoning with {} instruments (filtered from {} based on roles: {})",
            filteredInstruments.size,
            baseInstruments.size,
            roles.mkString(",")
          )
          services.store.updateActivityStatus(aid, ActivityStatus.Streaming)

          // The context is sent both as compact JSON and as the raw list; when it was never
          // loaded, the JSON is `None`.
          val contextJson = conversationContext.map(ctx => ctx.asJson.noSpaces)
          conversationAgent ! ActivityUsageEvent(aid, conversationId, enrichment, contextJson, conversationContext)

          // Signal streaming begun
          conversationAgent ! ActivityStatusEvent(aid, conversationId, ActivityStatus.Streaming)

          val seedMessages = conversationContext.getOrElse(List.empty)
          // Reasoning gets a copy of the activity carrying the loaded enrichment; the original
          // `activity` parameter stays unchanged for the completion factory.
          val enrichedActivity = activity.copy(enrichment = enrichment)

          // Mask the prompt instrument universe by roles when a filter is configured
          val maskedPromptInstruments = services.executionConfig.instrumentFilter.map { filter =>
            val masked = filter.maskedPromptInstruments(services.executionConfig.promptInstrumentUniverse, roles, personaRiskCeiling)
            context.log.debug(
              "Prompt instrument universe masked from {} to {} instruments based on roles: {}",
              services.executionConfig.promptInstrumentUniverse().size,
              masked().size,
              roles.mkString(",")
            )
            masked
          }
          // The masked universe is used when a filter exists; otherwise the prompt instruments
          // already configured pass through unchanged.
          val promptInstruments = maskedPromptInstruments.orElse(services.executionConfig.availablePromptInstruments)
          // The filtered list is computed once above, and the replacement thunk returns that same
          // list on every call.
          val execConfig = services.executionConfig.copy(
            availableInstruments = () => filteredInstruments,
            availablePromptInstruments = promptInstruments
          )

          val publicKey = conversation.publicKey
          // Both holders are handed into reasoning so that it fills them as it runs; on failure
          // the handler below reads them to recover usage and completed loops that would otherwise
          // be lost.
          val usageStatsRef = new ReasoningTypes.UsageStatsRef()
          val enrichmentHolder = new ReasoningTypes.CompletedLoopsRef()

          // All five futures are created before the `flatMap` chain, so the session lookups run
          // concurrently and the chain only waits for their results. Without a session manager the
          // first three resolve at once to `None`.
          val instructionsFuture: Future[Option[String]] = services.sessionManager match
            case Some(sm) =>
              sm.ask[SessionManager.GetInstructionsResult](
                SessionManager.GetCachedInstructions(publicKey, _)
              ).map {
                case SessionManager.GetInstructionsSuccess(instructions) =>
                  instructions
                case _ =>
                  None
              }.recover { case _ => None }
            case None =>
              Future.successful(None)

          val displayNameFuture: Future[Option[String]] = services.sessionManager match
            case Some(sm) =>
              sm.ask[SessionManager.GetDisplayNameResult](
                SessionManager.GetDisplayName(publicKey, _)
              ).map {
                // Any reply other than the success case makes the `map` fail, and `recover` turns
                // that, an ask timeout or any other failure into `None`, so a missing display name
                // never blocks reasoning.
                case SessionManager.GetDisplayNameSuccess(displayName) => displayName
              }.recover { case _ => None }
            case None =>
              Future.successful(None)

          val agentNameFuture: Future[Option[String]] = services.sessionManager match
            case Some(sm) =>
              sm.ask[SessionManager.GetAgentNameResult](
                SessionManager.GetAgentName(_)
              ).map {
                case SessionManager.GetAgentNameSuccess(name) => name
              }.recover { case _ => None }
            case None =>
              Future.successful(None)

          val languageFuture = services.sessionManager.fold(Future.successful(services.i18nService.i18nConfig.defaultLanguage))(LanguageResolver.resolveLanguage(publicKey, _, services.i18nService))

          // Resolve per-user auto-learning preference
          val autoLearningFuture = services.sessionManager.fold(Future.successful(true))(AutoLearningPreference.resolveAutoLearning(publicKey, _))

          // The nested `flatMap` calls wait for all lookups and then start reasoning; the
          // auto-learning flag is carried next to the reasoning result so that `ReasoningDone` can
          // pass it on.
          context.pipeToSelf(
            instructionsFuture.flatMap { instructions =>
              displayNameFuture.flatMap { displayName =>
                agentNameFuture.flatMap { agentName =>
                  languageFuture.flatMap { language =>
                    autoLearningFuture.map { autoLearningEnabled =>
                      // Only pass a language when it differs from the configured default
                      val languageOverride = Option.when(language != services.i18nService.i18nConfig.defaultLanguage)(language)
                      (autoLearningEnabled, languageOverride)
                    }.flatMap { case (autoLearningEnabled, languageOverride) =>
                      AgentService.processWithReasoning(
                        enrichedActivity,
                        conversationAgent,
                        services.cognitionProvider,
                        execConfig,
                        conversation.sessionId,
                        seedMessages,
                        services.signalManager,
                        displayName,
                        instructions,
                        reactive,
                        Some(publicKey),
                        services.config.knowledgeRetriever,
                        services.config.nlpService,
                        roles,
                        personaRiskCeiling,
                        agentName,
                        languageOverride,
                        conversation.source.map(_.channelType),
                        instructionOverride,
                        personaSkillRefs,
                        derivedRiskCeiling,
                        maxReasoningLoops,
                        conversation.title,
                        usageStatsRef,
                        enrichmentHolder
                      ).map(result => (result, autoLearningEnabled))
                    }
                  }
                }
              }
            }
          ) {
            case Success((result, autoLearningEnabled)) =>
              ReasoningDone(
                result.response,
                result.reasoningLoops,
                result.usageStats,
                result.finalContext,
                result.truncated,
                result.finishReason,
                result.continuationRounds,
                autoLearningEnabled
              )
            // The string prefix added to the message is the contract with the `Failed` handler,
            // which selects the log level and the error code by that prefix. Every branch also
            // passes the usage and loops gathered before the failure.
            case Failure(e) =>
              // Classify the failure; the prefix drives logging level and error code downstream
              e match
                // A requested stop is reported as `Stopped`, not `Failed`, so it gets the stop
                // path without an error code.
                case stop: StopRequestedException =>
                  Stopped(stop.reason, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                case rateLimit: RateLimitException =>
                  Failed(s"RATE_LIMIT:${rateLimit.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                case timeout: LlmTimeoutException =>
                  Failed(s"TIMEOUT:${timeout.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                case idle: TcpIdleTimeoutException =>
                  Failed(s"TCP_IDLE_TIMEOUT:${idle.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                case breaker: CircuitBreakerOpenException =>
                  Failed(s"CIRCUIT_BREAKER:${breaker.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                case exhausted: ProvidersExhaustedException =>
                  Failed(s"PROVIDERS_EXHAUSTED:${exhausted.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                // The guard lets only configuration-class HTTP statuses take the `LLM_CONFIG`
                // prefix; other HTTP errors fall to the final case and keep their bare message.
                case http: LlmHttpException if LlmErrorClassifier.isConfigurationError(http.statusCode) =>
                  Failed(s"LLM_CONFIG:${http.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                case truncated: ResponseTruncatedException =>
                  Failed(s"RESPONSE_TRUNCATED:${truncated.getMessage}", None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
                // This is the only branch that sets the truncated flag and a finish reason; blank
                // partial text is dropped, so `partial` is `None` rather than whitespace.
                case partial: ReasoningTypes.IncompleteResponseException =>
                  // Keep the partial text when any was generated
                  Failed(
                    s"RESPONSE_TRUNCATED:${partial.getMessage}",
                    Option.when(partial.text.trim.nonEmpty)(partial.text),
                    lostUsageOf(usageStatsRef),
                    enrichmentHolder.getLoops,
                    true,
                    partial.finishReason
                  )
                case other =>
                  Failed(other.getMessage, None, lostUsageOf(usageStatsRef), enrichmentHolder.getLoops)
          }
          // The actor keeps waiting; reasoning reports back through one of the three terminal
          // messages.
          Behaviors.same

        case ReasoningDone(response, reasoningLoops, usageStats, finalContext, truncated, finishReason, continuationRounds, autoLearningEnabled) =>
          // Actions are counted across all loops; for example, loops executing 2, 0 and 3 actions
          // give 5.
          val actionsExecuted = reasoningLoops.flatMap(_.executedActions).size
          context.log.info("Activity completed - responseLength={}, loops={}, actionsExecuted={}",
            response.length,
            reasoningLoops.size,
            actionsExecuted
          )

          // Per-activity state is removed before completion handling, and the router is told only
          // after that handling, just before the actor stops.
          cleanupActivity(aid, conversationId, conversation.title, services)

          ActivityCompletionHandler.handleCompletion(
            CompletionDataTypes.CompletionData(
              finalContext.activity.copy(completedAt = Some(java.time.Instant.now())), conversation, response, reasoningLoops, usageStats, finalContext, truncated, finishReason, continuationRounds, autoLearningEnabled
            ),
            conversationAgent,
            services,
            roles,
            personaRiskCeiling
          )

          activityRouter ! ActivityConfigs.ActivityCompletion(aid)
          Behaviors.stopped

        case Failed(error, partial, lostUsage, completedLoops, truncated, finishReason) =>
          // Configuration, circuit-breaker and idle-timeout failures are logged at WARN; everything else at ERROR
          if error.startsWith("LLM_CONFIG:") then
            val detail = error.stripPrefix("LLM_CONFIG:")
            context.log.warn("Activity failed: {}", detail)
            context.log.debug("Activity failure classified as configuration-class LLM error - downgraded to WARN: {}", detail)
          else if error.startsWith("CIRCUIT_BREAKER:") then
            val detail = error.stripPrefix("CIRCUIT_BREAKER:")
            context.log.warn("Activity failed: {}", detail)
            context.log.debug("Activity failure classified as circuit-breaker-open fail-fast - the breaker's designed protective response to a failing LLM upstream, already announced by its onOpen transition log - downgraded to WARN: {}", detail)
          else if error.startsWith("TCP_IDLE_TIMEOUT:") then
            val detail = error.stripPrefix("TCP_IDLE_TIMEOUT:")
            context.log.warn("Activity failed: {}", detail)
            context.log.debug("Activity failure classified as transient transport TCP idle-timeout - the client's designed 6-minute idle bound firing on a silent gateway connection, not a reasoning defect - downgraded to WARN: {}", detail)
          else
            context.log.error("Activity failed: {}", error)

          // Map the error prefix to an error code, keeping the remaining text as the message
          val errInfo: ErrorInfo =
            // The prefix set here must match the one produced in `PreReasoningReady`. Both timeout
            // prefixes map to the same timeout info, and both providers-exhausted and
            // configuration errors map to a provider failure. An unprefixed message keeps its full
            // text under "PROCESSING_ERROR".
            if error.startsWith("RATE_LIMIT:") then
              ErrorInfoCodec.create(ErrorCodes.rateLimited,
                error.stripPrefix("RATE_LIMIT:"))
            else if error.startsWith("TIMEOUT:") then
              ErrorInfoCodec.ofTimeout(error.stripPrefix("TIMEOUT:"))
            else if error.startsWith("TCP_IDLE_TIMEOUT:") then
              ErrorInfoCodec.ofTimeout(error.stripPrefix("TCP_IDLE_TIMEOUT:"))
            else if error.startsWith("CIRCUIT_BREAKER:") then
              ErrorInfoCodec.create(ErrorCodes.circuitBreakerOpen,
                error.stripPrefix("CIRCUIT_BREAKER:"))
            else if error.startsWith("PROVIDERS_EXHAUSTED:") then
              ErrorInfoCodec.ofProviderFailure(error.stripPrefix("PROVIDERS_EXHAUSTED:"))
            else if error.startsWith("LLM_CONFIG:") then
              ErrorInfoCodec.ofProviderFailure(error.stripPrefix("LLM_CONFIG:"))
            else if error.startsWith("RESPONSE_TRUNCATED:") then
              ErrorInfoCodec.create(ErrorCodes.responseTruncated, error.stripPrefix("RESPONSE_TRUNCATED:"))
            else
              ErrorInfoCodec.create("PROCESSING_ERROR", error)

          // The order below is cleanup, persisting the failure, resetting the conversation to
          // idle, recording lost usage, metrics, notifying the agent and then the router, so the
          // conversation is idle before listeners hear of the failure.
          cleanupActivity(aid, conversationId, conversation.title, services)

          // Persist the partial text (or "" when nothing was generated) with the failed status
          services.store.updateActivityResponse(aid, partial.getOrElse(""), ActivityStatus.Failed, Some(errInfo))
          context.log.debug("Persisted failed activity error [activityId={}, code={}]", aid, errInfo.code)
          // The conversation is returned to idle on every failure, so it does not remain busy
          // after this activity.
          services.store.updateConversationStatus(conversationId, ConversationStatus.Idle)
          // The loops and usage captured at failure time are stored here instead of being dropped
          // with the run.
          recordLostUsage(aid, conversation, lostUsage, completedLoops, truncated, finishReason, services)
          ActivityMetrics.failedCounter.add(1L, ActivityMetrics.attributes(conversationId, "failed"))

          // The partial text, the truncated flag and the finish reason go to the agent alongside
          // the error info, so a client can show what was generated before the failure.
          conversationAgent ! ErrorNotificationCodec.create(aid, conversationId, ActivityStatus.Failed, partial, errInfo, truncated, finishReason)

          activityRouter ! ActivityConfigs.ActivityCompletion(aid)
          Behaviors.stopped

        // A stopped activity is stored with the failed status, empty text and the stop reason; it
        // is never marked truncated.
        case Stopped(reason, lostUsage, completedLoops) =>
          context.log.info("Activity stopped: {}", reason)
          cleanupActivity(aid, conversationId, conversation.title, services)
          services.store.updateActivityResponse(aid, "", ActivityStatus.Failed, stopReason = Some(reason))
          services.store.updateConversationStatus(conversationId, ConversationStatus.Idle)
          recordLostUsage(aid, conversation, lostUsage, completedLoops, false, None, services)
          conversationAgent ! ActivityStoppedEvent(aid, conversationId, reason)
          activityRouter ! ActivityConfigs.ActivityCompletion(aid)
          Behaviors.stopped
      }
    }
  }

  /**
   * Reads the usage stats accumulated by the reasoning loop, returned only when any usage was recorded.
   */
  private def lostUsageOf(usageStatsRef: ReasoningTypes.UsageStatsRef): Option[UsageStats] = {
    // The snapshot is read once, after reasoning has ended; for example, a run that failed before
    // any model call reports no usage and yields `None`.
    val usage = usageStatsRef.ref.get().snapshot
    Option.when(usage.hasUsage)(usage)
  }

  /**
   * Persists usage spent before a failed/stopped activity produced a final reply, so it is not lost,
   * and attributes it to the conversation and the user's session.
   */
  private def recordLostUsage(
    aid: String,
    conversation: Conversation,
    lostUsage: Option[UsageStats],
    loopMessages: List[ReasoningLoop],
    truncated: Boolean,
    finishReason: Option[String],
    services: Deps
  ): Unit = {
    // Recording is skipped only when all three are empty: no usage, no loops and not truncated. A
    // truncated run with no usage and no loops is still recorded so that its truncation flag is
    // stored.
    if lostUsage.isEmpty && loopMessages.isEmpty && !truncated then
      logger.debug("No usage accumulated before activity {} failed/stopped - nothing to record as lost", aid)
    else
      logger.debug(
        "Recording lost usage for failed/stopped activity {} - loops={}, lostPromptEvalCount={}, lostEvalCount={}, lostLlmCallCount={}",
        aid, loopMessages.size, lostUsage.map(_.lostPromptEvalCount).getOrElse(0), lostUsage.map(_.lostEvalCount).getOrElse(0), lostUsage.map(_.lostLlmCallCount).getOrElse(0)
      )
      // Loops and the truncation details are appended to the activity even when `lostUsage` is
      // `None`; the totals below change only when usage exists.
      services.store.updateActivityMetadata(aid, loopMessages, lostUsage, truncated, finishReason)
      // The usage is added both to the conversation total and, when a session manager exists, to
      // the user's session keyed by the conversation's public key.
      lostUsage.foreach { lu =>
        services.store.updateUsageStats(conversation.id, lu)
        services.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(conversation.publicKey, lu))
      }
  }

  /**
   * Discards an activity's per-activity state once it terminates: its signal state, its scope
   * registrations and its file-attachment metadata.
   */
  private def cleanupActivity(
    aid: String,
    conversationId: String,
    title: String,
    services: Deps
  ): Unit = {
    // Both signal maps are cleared by activity id, matching the entry added by `putIfAbsent` in
    // `create`.
    services.signalManager.signals.remove(aid)
    services.signalManager.stopWaiters.remove(aid)
    ActionScopeRegistry.removeActivity(aid)
    // Discard the activity's file-attachment metadata
    services.executionConfig.dataDir.foreach { dataPath =>
      val activityDir = ConversationDirectory.activityDir(dataPath, title, conversationId)
      FileSuffixes.forActivity(activityDir, aid, services.executionConfig.externalBaseUrl).attachmentMeta.clear()
    }
  }

}
