/*
 * What background learning works with: the task a finished activity becomes, its settings, what
 * the analyzer extracts, what the writers report and what a run returns. LearningAnalyzer asks the
 * LLM what an activity teaches; ActivityLog tags log lines with the activity they belong to;
 * LearningHub is where the completion handler finds the running coordinator.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}
import org.slf4j.MDC

import java.nio.file.Path
import scala.concurrent.{ExecutionContext, Future, Promise}

final case class LearningConfig(
    maxQueueSize: Int = 100,
    similarityThreshold: Float = 0.85f,
    modelId: String = "local",
    dataDir: Option[Path] = None,
    conversationStore: Option[ConversationStore] = None,
    maxInlineDocContentBytes: Int = 16384,
    submitTimeoutMs: Long = 1000
)

/** How the activity went, as learning weighs it. */
final case class LearningInputs(success: Boolean, resultSummary: String, durationMs: Long)

object LearningInputs:
  def create(success: Boolean, resultSummary: String, durationMs: Long): LearningInputs = LearningInputs(success, resultSummary, durationMs)

final case class LearningTask(activity: Activity, outcome: LearningInputs, context: ConversationContext, promise: Promise[LearningResult])

object LearningTaskFactory:
  def create(activity: Activity, outcome: LearningInputs, context: ConversationContext, promise: Promise[LearningResult]): LearningTask =
    LearningTask(activity, outcome, context, promise)

/** A name learned from an activity, with its kind ("skill", "antipattern" or "entity"). */
final case class LearnedItem(name: String, description: String, knowledgeType: String)

final case class LearningResult(
    skillsSaved: Int,
    antipatternsSaved: Int,
    entitiesSaved: Int,
    updatesApplied: Int,
    items: List[LearnedItem] = Nil,
    llmUsage: Option[UsageStats] = None,
    changes: List[KnowledgeChangeEntry] = Nil
)

object LearningResult:
  val empty: LearningResult = LearningResult(0, 0, 0, 0)

/** The knowledge an activity left behind. */
final case class KnowledgeBundle(skills: List[Skill], antipatterns: List[Antipattern], entities: List[Entity])

final case class SkillCandidate(
    name: String,
    description: String,
    category: String,
    triggerConditions: List[String] = Nil,
    keywords: List[String] = Nil,
    requiredInstruments: List[String] = Nil,
    guidance: String,
    sourceLanguage: Option[String] = None
) derives ConfiguredDecoder

final case class CandidateEntity(name: String, entityType: String, aliases: List[String] = Nil, description: String = "",
    relatedActionIndices: List[Int] = Nil) derives ConfiguredDecoder

final case class ExtractionResult(
    skills: List[SkillCandidate],
    antipatterns: List[CandidateAntipattern],
    entities: List[CandidateEntity],
    llmUsage: Option[UsageStats]
)

/** What a skill write came to, with the id of the skill it touched. */
sealed trait SkillPersistEvent:
  def savedId: Option[String]
  def ids: List[String] = savedId.toList

object SkillPersistEvent:
  final case class Created(savedId: Option[String]) extends SkillPersistEvent
  final case class Merged(savedId: Option[String]) extends SkillPersistEvent
  final case class Replaced(savedId: Option[String]) extends SkillPersistEvent
  final case class SkippedInactive(savedId: Option[String]) extends SkillPersistEvent
  final case class SkippedUserStored(savedId: Option[String]) extends SkillPersistEvent
  final case class DroppedDeleted(savedId: Option[String]) extends SkillPersistEvent
  case object Failed extends SkillPersistEvent:
    val savedId: Option[String] = None

trait ActivityAnalyzer:
  def analyze(activity: Activity, outcome: LearningInputs, context: ConversationContext)(using ExecutionContext): Future[ExtractionResult]

/** Asks the LLM which skills, antipatterns and entities a finished activity teaches. */
class LearningAnalyzer(provider: CognitionProvider, nlp: Option[NlpService]) extends ActivityAnalyzer:
  private given Decoder[CandidateAntipattern] = ConfiguredDecoder.derived
  private final case class Extraction(skills: List[SkillCandidate] = Nil, antipatterns: List[CandidateAntipattern] = Nil,
      entities: List[CandidateEntity] = Nil) derives ConfiguredDecoder

  def analyze(activity: Activity, outcome: LearningInputs, context: ConversationContext)(using ExecutionContext): Future[ExtractionResult] =
    val actions = activity.reasoningLoops.flatMap(_.executedActions).zipWithIndex.map { (a, i) =>
      s"$i. ${a.instrument} ${if a.success then "succeeded" else "failed"}: ${a.stdoutPreview.orElse(a.error).getOrElse("").take(300)}"
    }
    val language = activity.input.rawText.flatMap(text => nlp.flatMap(_.detectLanguage(text)))
    val prompt =
      s"""A user's request was handled ${if outcome.success then "successfully" else "without full success"}.
         |List what it teaches: reusable skills (how to do something), antipatterns (mistakes to avoid) and entities
         |(people, places, tools, projects it names). Leave a list empty when it teaches nothing of that kind.
         |relatedActionIndices are the numbers of the actions below that concern the entity. Answer with JSON only:
         |{"skills": [{"name": "<name>", "description": "<description>", "category": "<category>", "triggerConditions": ["<when to use it>"], "keywords": ["<keyword>"], "requiredInstruments": [], "guidance": "<guidance>"}],
         | "antipatterns": [],
         | "entities": [{"name": "<name>", "entityType": "<entity type>", "aliases": [], "description": "<description>", "relatedActionIndices": []}]}
         |
         |Actions:
         |${if actions.isEmpty then "none" else actions.mkString("\n")}
         |Result: ${outcome.resultSummary.take(500).replace('\n', ' ')}
         |Request: ${activity.input.rawText.getOrElse("").replace('\n', ' ')}""".stripMargin
    provider.extractJson[Extraction](prompt, "learning analysis").map { (found, usage) =>
      def lang[T](items: List[T])(set: (T, Option[String]) => T) = items.map(set(_, language))
      ExtractionResult(
        lang(found.skills)((s, l) => s.copy(sourceLanguage = s.sourceLanguage.orElse(l))),
        lang(found.antipatterns)((a, l) => a.copy(sourceLanguage = a.sourceLanguage.orElse(l))),
        found.entities, Some(usage))
    }

/** Runs a block with the activity's id in the logging context (MDC key activityId). */
object ActivityLog:
  def withActivity[T](activityId: String)(body: => T): T =
    val previous = Option(MDC.get("activityId"))
    MDC.put("activityId", activityId)
    try body
    finally previous.fold(MDC.remove("activityId"))(MDC.put("activityId", _))

/** Where the completion handler finds the learning coordinator, once the program has made one. */
object LearningHub:
  @volatile private var current: Option[LearningCoordinator] = None
  def register(coordinator: LearningCoordinator): Unit = current = Some(coordinator)
  def coordinator(): Option[LearningCoordinator] = current

/** Text made safe to store as a document: no control characters but line breaks and tabs. */
object ContentSanitizer:
  def sanitize(text: String): String = text.filter(c => !c.isControl || c == '\n' || c == '\t' || c == '\r')
