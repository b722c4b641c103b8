/*
 * The reasoning loop of one activity. Each turn builds its messages with ActivityPromptBuilder,
 * asks the LLM, and either takes the reply as the answer or runs the instrument calls it plans
 * (one JSON object per line: {"instrument": ..., "parameters": {...}, "rationale": ...}) and
 * reflects on their results in the next turn, up to maxReasoningLoops. A reply cut off at the
 * length limit is continued. Stop requests end the loop; cues join the next turn.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{ChatMessage, ChatReply, CognitionProvider}
import hefty.core.instrument.{ActionOutputEnvelope, Instrument}
import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorRef

import java.nio.file.{Files, Path}
import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.{Failure, Success, Try}

/**
 * The entry point is run, which loops turn by turn: ask gets one reply, continued if it was cut
 * off, plannedActions splits it into calls and text, and execute runs each call in order.
 */
object ActivityRunner extends LazyLogging:

  /**
   * Continuations allowed after a turn's first call. A reply truncated at rounds 0 and 1 is
   * continued, and one still truncated at rounds 2 fails with IncompleteResponseException, so a
   * turn makes at most three provider calls.
   */
  private val MaxContinuationRounds = 2
  /**
   * Cap on the characters kept in digest previews of stdout and stderr and in each loop recap's
   * summary.
   */
  private val PreviewChars = 200

  def truncatedResponseMessage(finishReason: Option[String], continuationRounds: Int): String =
    s"The model's reply was cut off (${finishReason.getOrElse("no finish reason")}) after $continuationRounds continuation round(s)"

  /** The loops with this one added, replacing an earlier record of the same loop. */
  def appendAction(loop: ReasoningLoop, loops: List[ReasoningLoop]): List[ReasoningLoop] =
    // The replacement goes to the end, not to the old position: loops 1, 2, 3 plus a new loop 2
    // give 1, 3, 2.
    loops.filterNot(_.loopNumber == loop.loopNumber) :+ loop

  def mergeUsage(usage: UsageStats, total: UsageStats): UsageStats = total.merge(usage)

  /** The instrument calls a reply plans, and the reply's other text. */
  def plannedActions(reply: String): (List[PlannedAction], String) =
    // Each line becomes a PlannedAction (Left) or stays text (Right), and both keep reply order.
    // Lines that are only a code fence are then dropped from the text, and the rest is joined and
    // trimmed.
    val (calls, text) = reply.linesIterator.toList.partitionMap { line =>
      // "```json" is stripped before "```" because the other order would leave "json" in front of
      // the object; a call written on the fence line itself therefore still parses.
      val trimmed = line.trim.stripPrefix("```json").stripPrefix("```").trim
      parse(trimmed).toOption.filter(_.hcursor.downField("instrument").succeeded).flatMap { json =>
        val c = json.hcursor
        // An instrument field that is not a string also leaves the line as text. Parameters that
        // are missing or not an object become an empty map, and rationale is optional.
        c.get[String]("instrument").toOption.map(name =>
          PlannedAction(name, c.get[Map[String, Json]]("parameters").getOrElse(Map.empty), c.get[String]("rationale").toOption))
      }.toLeft(line)
    }
    (calls, text.filterNot(l => l.trim == "```" || l.trim == "```json").mkString("\n").trim)

  /** One turn's reply, continued while it was cut off at the length limit. */
  private def ask(provider: CognitionProvider, messages: List[ChatMessage], usage: ReasoningTypes.UsageStatsRef)(
      using ExecutionContext): Future[(ChatReply, Int)] =
    def round(text: String, rounds: Int): Future[(ChatReply, Int)] =
      // Each continuation resends the original messages plus the whole gathered text as one
      // assistant message and a request to go on, not a growing chain of partial replies.
      val sent = if rounds == 0 then messages else messages :+ ChatMessage("assistant", text) :+ ChatMessage("user", "Continue exactly where you stopped.")
      provider.chat(sent).flatMap { reply =>
        // Usage is added for every call, including a call whose truncation later fails the turn.
        // The reasoning counters mirror the call's prompt and eval counts and count one LLM call.
        usage.addUsage(reply.usage.copy(reasoningPromptEvalCount = reply.usage.promptEvalCount,
          reasoningEvalCount = reply.usage.evalCount, reasoningLlmCallCount = 1))
        val joined = reply.copy(content = text + reply.content)
        if !reply.truncated then Future.successful((joined, rounds))
        else if rounds >= MaxContinuationRounds then
          Future.failed(ReasoningTypes.IncompleteResponseException(joined.content, reply.finishReason, rounds))
        else round(joined.content, rounds + 1)
      }
    round("", 0)

  /**
   * JSON strings are unwrapped and other values become compact JSON: {"cmd": "ls", "n": 3, "a":
   * [1]} gives "ls", "3" and "[1]".
   */
  private def stringParams(parameters: Map[String, Json]): Map[String, String] =
    parameters.map((k, v) => k -> v.asString.getOrElse(v.noSpaces))

  /** Runs a planned action, writes its output under the activity's folder and digests it. */
  private def execute(planned: PlannedAction, loopNumber: Int, index: Int, instruments: List[Instrument], conversationDir: Path,
                      activityId: String)(using ExecutionContext): Future[ExecutedAction] = Future {
    // This runs outside the Try, so a failure here fails the returned Future, and with it the
    // whole run, instead of becoming a failed action.
    val workDir = Files.createDirectories(BlobStore.activityDir(conversationDir, activityId))
    val params = stringParams(planned.parameters)
    // An unknown instrument name or an exception from the instrument becomes a failed action with
    // its message, and the loop goes on.
    val outcome = Try {
      val instrument = instruments.find(_.name == planned.instrument)
        .getOrElse(throw new NoSuchElementException(s"No instrument named ${planned.instrument}"))
      blocking(instrument.execute(params.getOrElse("command", ""), params, workDir))
    }
    // Success puts the output in stdout and leaves stderr empty. Failure does the reverse with the
    // exception's message, or its toString when the message is null.
    val envelope = outcome.fold(e => ActionOutputEnvelope("", Option(e.getMessage).getOrElse(e.toString)), ActionOutputEnvelope(_, ""))
    val file = BlobStore.writeActionOutput(conversationDir, activityId, index, envelope)
    // The recorded size is stdout's UTF-8 byte length, not its character count, while the previews
    // take the first 200 characters.
    ExecutedAction(Some(loopNumber), planned, outcome.isSuccess, outcome.failed.toOption.map(e => Option(e.getMessage).getOrElse(e.toString)),
      Some(ActionDigest(index, file.toString, envelope.stdout.take(PreviewChars), envelope.stderr.take(PreviewChars))),
      Some(envelope.stdout.getBytes("UTF-8").length.toLong))
  }

  final case class Run(
      activity: Activity,
      conversationAgent: ActorRef[ActivityCommand],
      provider: CognitionProvider,
      execConfig: ExecutionConfig,
      seedMessages: List[LoopMessage],
      signals: SignalManager,
      systemPrompt: String,
      agentLanguage: Option[String],
      channel: Option[String],
      personaPreamble: Option[String],
      maxLoops: Int,
      conversationTitle: String,
      usage: ReasoningTypes.UsageStatsRef,
      loops: ReasoningTypes.CompletedLoopsRef
  )

  def run(r: Run)(using ExecutionContext): Future[ReasoningTypes.ReasoningResult] =
    val aid = r.activity.id
    val conversationDir = ConversationDirectory.resolve(r.execConfig.dataDir.getOrElse(Path.of(".")), r.conversationTitle, r.activity.conversationId)
    // Only instruments whose names availableInstruments also lists can run. Both lists are read
    // when the run starts, not on each turn.
    val instruments = r.execConfig.instruments().filter(i => r.execConfig.availableInstruments().exists(_.name == i.name))
    val seed = r.seedMessages.map(m => ChatMessage(m.role, m.content))

    def turn(loopNumber: Int, executed: List[ExecutedAction], recaps: List[LoopRecap], cues: List[String], rounds: Int)
        : Future[ReasoningTypes.ReasoningResult] =
      if r.signals.isStopRequested(aid) then Future.failed(StopRequestedException("Stopped at the user's request"))
      else
        // Cues seen earlier are passed on again at each recursion, so every cue stays in every
        // later turn alongside the newly drained ones.
        val pendingCues = cues ++ r.signals.drainCues(aid)
        val ctx = ConversationContext(r.activity.copy(reasoningLoops = r.loops.getLoops), r.agentLanguage, pendingCues,
          index => BlobStore.readActionEnvelope(conversationDir, aid, index), recaps, None,
          Some(BlobStore.activityDir(conversationDir, aid).toString), r.channel, r.personaPreamble)
        val messages = ActivityPromptBuilder.buildTurnMessages(ActivityPrompt.TurnOptions(r.execConfig.contextTokenLimit), ctx, executed)
        ask(r.provider, ChatMessage("system", r.systemPrompt) +: (seed ++ messages.all), r.usage).flatMap { (reply, continued) =>
          val (planned, text) = plannedActions(reply.content)
          // The stop check is repeated after the reply, so a stop during the LLM call discards the
          // reply and any actions it planned.
          if r.signals.isStopRequested(aid) then Future.failed(StopRequestedException("Stopped at the user's request"))
          else if planned.isEmpty then
            Future.successful(ReasoningTypes.ReasoningResult(text, r.loops.getLoops, Some(r.usage.ref.get().snapshot), ctx,
              false, reply.finishReason, rounds + continued))
          else if loopNumber > r.maxLoops then Future.failed(ReasoningTypes.LoopLimitException(r.maxLoops))
          else
            logger.debug("Loop {} plans {} action(s)", loopNumber, planned.size)
            // foldLeft chains the futures so that actions run one after another in planned order.
            // With 2 earlier actions and 3 planned now, the output indices are 2, 3 and 4, so
            // files of different loops never share an index.
            planned.zipWithIndex.foldLeft(Future.successful(List.empty[ExecutedAction])) { case (done, (action, i)) =>
              done.flatMap(list => execute(action, loopNumber, executed.size + i, instruments, conversationDir, aid).map(list :+ _))
            }.flatMap { results =>
              r.loops.addLoop(ReasoningLoop(loopNumber, Option(text).filter(_.nonEmpty), results))
              // Planned calls ls, ls, cat add actionCount 3 and instrument usage ls -> 2, cat ->
              // 1.
              r.usage.addUsage(UsageStats(0, 0, None, actionCount = results.size,
                instrumentUsage = results.groupMapReduce(_.instrument)(_ => 1)(_ + _)))
              r.conversationAgent ! ActivityStatusEvent(aid, r.activity.conversationId, ActivityStatus.Streaming, loopNumber)
              turn(loopNumber + 1, executed ++ results,
                recaps :+ LoopRecap(loopNumber, text.take(PreviewChars), Option(text).filter(_.nonEmpty), Nil), pendingCues, rounds + continued)
            }
        }

    turn(1, Nil, Nil, Nil, 0)

/** Runs the reasoning of one activity with what the activity actor gathered for it. */
object AgentService:
  def processWithReasoning(
      activity: Activity,
      conversationAgent: ActorRef[ActivityCommand],
      cognitionProvider: CognitionProvider,
      execConfig: ExecutionConfig,
      sessionId: String,
      seedMessages: List[LoopMessage],
      signalManager: SignalManager,
      displayName: Option[String],
      instructions: Option[String],
      reactive: Boolean,
      publicKey: Option[String],
      knowledgeRetriever: Option[KnowledgeRetriever],
      nlpService: Option[NlpService],
      roles: Set[Role],
      personaRiskCeiling: Option[RiskCeiling],
      agentName: Option[String],
      languageOverride: Option[String],
      channelType: Option[String],
      instructionOverride: Option[String],
      personaSkillRefs: Option[SkillRefs],
      derivedRiskCeiling: Option[hefty.core.instrument.RiskLevel],
      maxReasoningLoops: Int,
      conversationTitle: String,
      usageStatsRef: ReasoningTypes.UsageStatsRef,
      enrichmentHolder: ReasoningTypes.CompletedLoopsRef
  )(using ExecutionContext): Future[ReasoningTypes.ReasoningResult] =
    val templates = PromptTemplates.defaultSet
    val ts = templates.forLanguage(languageOverride.getOrElse(templates.i18nConfig.defaultLanguage), "reasoning")
    // getOrElse picks the prompt list if one is configured, else the available list, and the
    // trailing () then calls the chosen function.
    val catalog = ActivityPromptBuilder.renderInstrumentCatalog(
      execConfig.availablePromptInstruments.getOrElse(execConfig.availableInstruments)(), languageOverride)
    // Absent values are filled so the template still reads well: no agent name gives "the agent",
    // no display name or instructions give an empty string, and an empty catalog gives "  (none)".
    val systemPrompt = PromptTemplates.fill(PromptTemplates.lookup(ts, "systemPrompt"), Map(
      "agentName" -> agentName.getOrElse("the agent"),
      "userName" -> displayName.fold("")(n => s" You are helping $n."),
      "instrumentCatalog" -> (if catalog.isEmpty then "  (none)" else catalog),
      "instructions" -> instructions.fold("")(i => s"\n\nThe user's standing instructions:\n$i")
    ))
    // languageOverride also becomes the agent language, and instructionOverride becomes the
    // persona preamble. The arguments go into Run by position, so their order must match its
    // fields.
    ActivityRunner.run(ActivityRunner.Run(activity, conversationAgent, cognitionProvider, execConfig, seedMessages, signalManager,
      systemPrompt, languageOverride, channelType, instructionOverride, maxReasoningLoops, conversationTitle, usageStatsRef, enrichmentHolder))
