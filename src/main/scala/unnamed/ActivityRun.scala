/*
 * What the run of one activity is made of: the activity actor's messages and the services it
 * needs (Deps), the events it reports to the conversation agent, the stop and cue signals, the
 * roles and risk ceilings that filter instruments, and the small helpers the run uses (metrics,
 * the per-activity scope registry, the start of a turn's context).
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.instrument.{Instrument, RiskLevel}
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

import java.nio.file.Path
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.{AtomicBoolean, LongAdder}
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** A role of the user an activity runs for, as the session names it. */
type Role = String

/** The highest risk an instrument may have to be offered to the model. */
final case class RiskCeiling(level: RiskLevel)

/** Skills a persona pins for its activities. */
final case class SkillRefs(skillIds: List[String])

/** Offers only the instruments whose risk stays under the ceiling. */
final class InstrumentFilter(riskOf: String => RiskLevel):
  def filterInstrumentInfo(instruments: List[InstrumentInfo], roles: Set[Role], ceiling: Option[RiskCeiling]): List[InstrumentInfo] =
    instruments.filter(i => ceiling.forall(c => riskOf(i.name).ordinal <= c.level.ordinal))
  def maskedPromptInstruments(universe: () => List[InstrumentInfo], roles: Set[Role], ceiling: Option[RiskCeiling]): () => List[InstrumentInfo] =
    () => filterInstrumentInfo(universe(), roles, ceiling)

/** Services an activity's enrichment and completion use. */
final case class ActivityServicesConfig(
    knowledgeRetriever: Option[KnowledgeRetriever],
    nlpService: Option[NlpService],
    embeddingService: Option[EmbeddingService],
    maxMatchedItems: Int = 5,
    contextActivities: Int = 5
)

/** The instruments of a run and where its files go. */
final case class ExecutionConfig(
    availableInstruments: () => List[InstrumentInfo],
    instrumentFilter: Option[InstrumentFilter],
    promptInstrumentUniverse: () => List[InstrumentInfo],
    availablePromptInstruments: Option[() => List[InstrumentInfo]],
    dataDir: Option[Path],
    externalBaseUrl: Option[String],
    instruments: () => List[Instrument],
    contextTokenLimit: Int = 32000
)

object ActivityProcessorProtocol:
  sealed trait ActivityMessage
  final case class Stop(reason: String, notifyRefOverride: Option[ActorRef[ActivityCommand]] = None) extends ActivityMessage
  final case class Cue(cue: String, requester: Option[String] = None) extends ActivityMessage
  final case class EnrichmentDone(enrichment: Enrichment) extends ActivityMessage
  final case class ContextDone(messages: List[LoopMessage]) extends ActivityMessage
  case object PreReasoningReady extends ActivityMessage
  final case class ReasoningDone(response: String, reasoningLoops: List[ReasoningLoop], usageStats: Option[UsageStats],
      finalContext: ConversationContext, truncated: Boolean, finishReason: Option[String], continuationRounds: Int,
      autoLearningEnabled: Boolean) extends ActivityMessage
  final case class Failed(error: String, partial: Option[String], lostUsage: Option[UsageStats], completedLoops: List[ReasoningLoop],
      truncated: Boolean = false, finishReason: Option[String] = None) extends ActivityMessage
  final case class Stopped(reason: String, lostUsage: Option[UsageStats], completedLoops: List[ReasoningLoop]) extends ActivityMessage

  /** What the activity actor runs with. */
  final case class Deps(
      store: ConversationStore,
      config: ActivityServicesConfig,
      executionConfig: ExecutionConfig,
      sessionManager: Option[ActorRef[SessionManager.Command]],
      i18nService: I18nService,
      cognitionProvider: CognitionProvider,
      signalManager: SignalManager
  )

object ActivityConfigs:
  sealed trait ActivityCompletionMessage
  final case class ActivityCompletion(activityId: String) extends ActivityCompletionMessage

/** Raised inside the reasoning loop when the activity was asked to stop. */
final class StopRequestedException(val reason: String) extends RuntimeException(reason)

/** Stop requests and cues for running activities, by activity id. */
final class SignalManager:
  val signals = new ConcurrentHashMap[String, SignalManager.SignalState]()
  val stopWaiters = new ConcurrentHashMap[String, String]()

  def signalStop(activityId: String): Unit =
    Option(signals.get(activityId)).foreach(_.stopRequested.set(true))

  def injectCue(activityId: String, cue: String): Unit =
    Option(signals.get(activityId)).foreach(_.cues.add(cue))

  def isStopRequested(activityId: String): Boolean = Option(signals.get(activityId)).exists(_.stopRequested.get)

  /** The cues sent since the last call. */
  def drainCues(activityId: String): List[String] =
    Option(signals.get(activityId)).toList.flatMap(s => Iterator.continually(s.cues.poll()).takeWhile(_ != null).toList)

object SignalManager:
  final case class SignalState(stopRequested: AtomicBoolean = AtomicBoolean(false), cues: ConcurrentLinkedQueue[String] = ConcurrentLinkedQueue())

// Events for the client.
final case class ActivityStatusEvent(activityId: String, conversationId: String, status: ActivityStatus, progress: Int = 0,
    rawText: Option[String] = None) extends ActivityCommand:
  val notificationType = "status"
final case class ActivityStoppedEvent(activityId: String, conversationId: String, reason: String) extends ActivityCommand:
  val notificationType = "stopped"
final case class CueInjectedEvent(activityId: String, conversationId: String, cue: String) extends ActivityCommand:
  val notificationType = "cue"
final case class ActivityUsageEvent(activityId: String, conversationId: String, enrichment: Option[Enrichment], contextJson: Option[String],
    context: Option[List[LoopMessage]]) extends ActivityCommand:
  val notificationType = "context"
final case class ActivityCompletedEvent(activityId: String, conversationId: String, status: ActivityStatus, response: String,
    reasoningLoopCount: Int, actionCount: Int, usage: Option[UsageStats], cumulativeUsageStats: Option[UsageStats],
    reasoningLoops: List[ReasoningLoop], truncated: Boolean, finishReason: Option[String], continuationRounds: Int) extends ActivityCommand:
  val notificationType = "completed"
final case class LearningNotification(activityId: String, conversationId: String, skillCount: Int, antipatternCount: Int,
    entityCount: Int, learnedItems: List[LearnedItem], llmUsage: Option[UsageStats], changes: List[KnowledgeChangeEntry]) extends ActivityCommand:
  val notificationType = "learning"

object CompletionMessages:
  def create(activityId: String, conversationId: String, status: ActivityStatus, response: String, reasoningLoopCount: Int,
             actionCount: Int, usage: Option[UsageStats], cumulativeUsageStats: Option[UsageStats], reasoningLoops: List[ReasoningLoop],
             truncated: Boolean, finishReason: Option[String], continuationRounds: Int): ActivityCommand =
    ActivityCompletedEvent(activityId, conversationId, status, response, reasoningLoopCount, actionCount, usage,
      cumulativeUsageStats, reasoningLoops, truncated, finishReason, continuationRounds)

object LearningNotifications:
  def create(activityId: String, conversationId: String, skillCount: Int, antipatternCount: Int, entityCount: Int,
             learnedItems: List[LearnedItem], llmUsage: Option[UsageStats], changes: List[KnowledgeChangeEntry]): LearningNotification =
    LearningNotification(activityId, conversationId, skillCount, antipatternCount, entityCount, learnedItems, llmUsage, changes)

object KnowledgeEntryFactory:
  def create(name: String, description: String, knowledgeType: String): LearnedItem = LearnedItem(name, description, knowledgeType)

/** Whether a feature runs for these roles: every signed-in user with a role has learning. */
object FeatureGate:
  def isEnabled(roles: Set[Role], ceiling: Option[RiskCeiling], feature: String): Boolean = roles.nonEmpty

/** Counters of the program's activities, by kind and attributes. */
object ActivityMetrics:
  final class Counter:
    private val counts = TrieMap.empty[Map[String, String], LongAdder]
    def add(n: Long, attributes: Map[String, String]): Unit = counts.getOrElseUpdate(attributes, LongAdder()).add(n)
    def record(n: Long, attributes: Map[String, String]): Unit = add(n, attributes)
  val processingCounter = Counter()
  val failedCounter = Counter()
  val activityDuration = Counter()
  def attributes(conversationId: String, status: String): Map[String, String] = Map("conversationId" -> conversationId, "status" -> status)

/** Per-activity action scopes; this program keeps none, so an ended activity has nothing to drop. */
object ActionScopeRegistry:
  def removeActivity(activityId: String): Unit = ()

/** The earlier turns of a conversation, as the context a new activity starts from. */
object ConversationContextLoader:
  def load(conversation: Conversation, store: ConversationStore, config: ActivityServicesConfig, activityId: String)(
      using ExecutionContext): Future[List[LoopMessage]] = Future {
    store.listActivitiesAscending(conversation.id).get
      .filter(a => a.id != activityId && a.status == ActivityStatus.Completed)
      .takeRight(config.contextActivities)
      .flatMap(a => a.input.rawText.map(LoopMessage("user", _)).toList ++ a.response.map(LoopMessage("assistant", _)))
  }

/** What is known that bears on a request: matching knowledge and the request's language. */
object ContextLoader:
  def load(activity: Activity, config: ActivityServicesConfig, availableActivityIds: List[String])(using ExecutionContext): Future[Enrichment] =
    val text = activity.input.rawText.getOrElse("")
    val language = config.nlpService.flatMap(_.detectLanguage(text))
    val detected = for nlp <- config.nlpService.toList; lang <- language.toList; e <- nlp.detectEntities(text, lang) yield e
    val retrieved = config.knowledgeRetriever.filter(_ => text.trim.nonEmpty).fold(Future.successful(Option.empty[RetrievalResult]))(
      _.retrieve(RetrievalRequest(activity.id, text, config.maxMatchedItems)).map(Some(_)))
    retrieved.map { result =>
      Enrichment(
        matchedSkills = result.toList.flatMap(_.skills).map(s =>
          SkillMatch(s.skill.id, s.skill.name, s.relevanceScore, s.skill.guidance, s.skill.triggerConditions, s.skill.requiredInstruments, false)),
        matchedAntipatterns = result.toList.flatMap(_.antipatterns).map(a => AntipatternMatch(a.antipattern.id, a.antipattern.name,
          a.antipattern.severity.toString, a.antipattern.mitigation, a.antipattern.indicators, a.antipattern.consequence)),
        entityReferences = result.toList.flatMap(r => r.entities.map(e => EntityRef(e.entity.id, e.entity.name,
          EntityType.typeName(e.entity.entityType), false, e.entity.statements.map(s => s"${s.predicate}: ${s.value}"),
          r.entityDocs.getOrElse(e.entity.id, Nil)))),
        referencedEntities = result.toList.flatMap(_.entities.map(_.entity.name)),
        detectedLanguage = language,
        detectedEntities = detected
      )
    }
