/*
 * The data an activity and its conversation are made of: the user's input, the status enums, the
 * error record, the enrichment gathered before reasoning, the reasoning loops with their planned
 * and executed actions, and the context a turn is built from. Each type's JSON codecs sit in its
 * companion.
 */
package unnamed

import io.circe.{Codec, Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredCodec}

/** JSON derivations in this package take a missing field with a default as that default. */
given Configuration = Configuration.default.withDefaults

/** A file that came with the user's message. */
final case class Attachment(fileName: String, mediaType: String, sizeBytes: Long, url: Option[String] = None, sourcePath: Option[String] = None)
  derives ConfiguredCodec

/** What the user sent: where it came from, its text and its files. */
final case class ActivityInput(source: String, rawText: Option[String], attachments: List[Attachment] = Nil)
  derives ConfiguredCodec

enum ActivityStatus:
  case Pending, Processing, Streaming, Completed, Failed

object ActivityStatus:
  given Encoder[ActivityStatus] = Encoder.encodeString.contramap(_.toString.toLowerCase)
  given Decoder[ActivityStatus] = CodecFactory.decoder(s => values.find(_.toString.equalsIgnoreCase(s)), "activity status")

enum ConversationStatus:
  case Idle, Busy, Archived

object ConversationStatus:
  given Encoder[ConversationStatus] = Encoder.encodeString.contramap(_.toString.toLowerCase)
  given Decoder[ConversationStatus] = CodecFactory.decoder(s => values.find(_.toString.equalsIgnoreCase(s)), "conversation status")

final case class ErrorInfo(code: String, message: String)

object ErrorCodes:
  val timeout = "TIMEOUT"
  val providerFailure = "PROVIDER_FAILURE"
  val rateLimited = "RATE_LIMITED"
  val circuitBreakerOpen = "CIRCUIT_BREAKER_OPEN"
  val responseTruncated = "RESPONSE_TRUNCATED"

/** The channel a conversation came in through, for one kept outside the program's own API. */
final case class ConversationSource(channelType: String) derives ConfiguredCodec

final case class Conversation(
    id: String,
    sessionId: String,
    publicKey: String,
    title: String,
    status: ConversationStatus,
    createdAt: java.time.Instant,
    updatedAt: java.time.Instant,
    activityCount: Int,
    tokenEstimate: Int,
    usageStats: Option[UsageStats],
    source: Option[ConversationSource]
) derives ConfiguredCodec

/** An antipattern that matched the request, as the prompt shows it. */
final case class AntipatternMatch(antipatternId: String, name: String, severity: String, mitigation: String,
    indicators: List[String], consequence: String, pinned: Boolean = false) derives ConfiguredCodec

/** A known entity the request refers to, with its facts and documents. */
final case class EntityRef(entityId: String, name: String, entityType: String, pinned: Boolean = false,
    statements: List[String] = Nil, documents: List[EntityDocMatch] = Nil) derives ConfiguredCodec

/** What was gathered for a request before reasoning: matching knowledge and language facts. */
final case class Enrichment(
    matchedSkills: List[SkillMatch] = Nil,
    matchedAntipatterns: List[AntipatternMatch] = Nil,
    entityReferences: List[EntityRef] = Nil,
    referencedEntities: List[String] = Nil,
    detectedLanguage: Option[String] = None,
    detectedEntities: List[DetectedEntity] = Nil
)

object Enrichment:
  given Codec[SkillMatch] = ConfiguredCodec.derived
  given Codec[DetectedEntity] = ConfiguredCodec.derived
  given Codec[Enrichment] = ConfiguredCodec.derived
  val empty: Enrichment = Enrichment()

/** An instrument call the model planned. */
final case class PlannedAction(instrument: String, parameters: Map[String, Json], rationale: Option[String] = None)
  derives ConfiguredCodec

/** Where an action's output was written and how it begins. */
final case class ActionDigest(resultIndex: Int, filePath: String, stdoutPreview: String, stderrPreview: String)
  derives ConfiguredCodec

/** A planned action after it ran. */
final case class ExecutedAction(
    loopNumber: Option[Int],
    planned: PlannedAction,
    success: Boolean,
    error: Option[String],
    digest: Option[ActionDigest],
    sizeBytes: Option[Long] = None
) derives ConfiguredCodec:
  def instrument: String = planned.instrument
  def params: Option[Json] = Some(Json.fromFields(planned.parameters))
  def stdoutPreview: Option[String] = digest.map(_.stdoutPreview).filter(_.nonEmpty)

/** One turn of reasoning: the model's thinking, the actions it ran and those it dropped. */
final case class ReasoningLoop(loopNumber: Int, thinking: Option[String], executedActions: List[ExecutedAction],
    discarded: List[PlannedAction] = Nil) derives ConfiguredCodec

/** What an earlier loop came to, as later turns recall it. */
final case class LoopRecap(loopNumber: Int, summary: String, thinking: Option[String], discarded: List[PlannedAction])

/** One message of the conversation context a turn starts from. */
final case class LoopMessage(role: String, content: String) derives ConfiguredCodec

/** Everything a turn's prompt is built from. resultResolver gives an action's stored output by index. */
final case class ConversationContext(
    activity: Activity,
    agentLanguage: Option[String] = None,
    pendingCues: List[String] = Nil,
    resultResolver: Int => Option[String] = _ => None,
    loopRecaps: List[LoopRecap] = Nil,
    activityFilesUrl: Option[String] = None,
    activityDirPath: Option[String] = None,
    conversationSource: Option[String] = None,
    personaPreamble: Option[String] = None
)

/** An event of an activity for its client. */
trait ActivityCommand:
  def notificationType: String
