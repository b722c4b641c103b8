/*
 * The knowledge API's data: request bodies, replies, the failure type, the consolidation and
 * improvement records, and the small helpers the knowledge manager and routes share (ids, the
 * session a request acts for, usage accounting, the reply language).
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.circe.{Codec, Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredCodec, ConfiguredDecoder}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import java.time.Instant
import java.util.UUID
import scala.concurrent.{ExecutionContext, Future}

enum KnowledgeFailure:
  case NotFound(what: String)
  case Refused(reason: String)
  case Failed(reason: String)
  case Unavailable(reason: String)

/** How an item fared with one model, as the item's detail shows it. */
final case class ModelTagSummary(modelId: String, successRate: Float) derives ConfiguredCodec

/** One row of a knowledge list. */
final case class ItemEntry(id: String, knowledgeType: String, name: String, category: String, status: String, version: Int, updatedAt: Instant)
  derives ConfiguredCodec

object ItemEntry:
  def create(skill: Skill): ItemEntry =
    ItemEntry(skill.id, "skill", skill.name, skill.category, skill.status.toString, skill.version, skill.updatedAt)
  def create(antipattern: Antipattern): ItemEntry =
    ItemEntry(antipattern.id, "antipattern", antipattern.name, antipattern.category, antipattern.status.toString, antipattern.version, antipattern.updatedAt)
  def create(entity: Entity): ItemEntry =
    ItemEntry(entity.id, "entity", entity.name, EntityType.typeName(entity.entityType), entity.status.toString, entity.version, entity.updatedAt)

final case class KnowledgeListResponse(items: List[ItemEntry], total: Int) derives ConfiguredCodec

/** One item as read; its JSON is the item's detail. */
final case class ItemResponse(item: KnowledgeItemDetail)

object ItemResponse:
  given Encoder[ItemResponse] = KnowledgeItemDetailCodec.given_Encoder_KnowledgeItemDetail.contramap(_.item)

final case class DeleteResponse(deleted: Int, errors: List[String]) derives ConfiguredCodec
final case class UpdateResponse(itemId: String, reindexed: Boolean, reEmbedded: Boolean) derives ConfiguredCodec

/** A change to one item: the fields given are set, the others kept. */
final case class KnowledgeUpdate(
    itemId: String = "",
    name: Option[String] = None,
    description: Option[String] = None,
    category: Option[String] = None,
    guidance: Option[String] = None,
    indicators: Option[List[String]] = None,
    triggerConditions: Option[List[String]] = None,
    keywords: Option[List[String]] = None,
    requiredInstruments: Option[List[String]] = None,
    aliases: Option[List[String]] = None,
    statements: Option[List[StatementInput]] = None,
    status: Option[String] = None
)

object KnowledgeUpdate:
  import StatementInput.given
  given Decoder[KnowledgeUpdate] = ConfiguredDecoder.derived

final case class KnowledgeConsolidateRequest(ids: List[String]) derives ConfiguredCodec
final case class KnowledgeDeleteRequest(ids: List[String]) derives ConfiguredCodec

/** A merged item proposed for several similar ones: members are its list field (triggers,
 *  indicators or aliases), extra its guidance or mitigation, kindName its kind. */
final case class ConsolidationProposal(
    name: String,
    category: String,
    summary: String,
    members: List[String],
    extra: Option[String],
    kindName: Option[String] = None
) derives ConfiguredCodec

final case class ConsolidateResponse(proposal: ConsolidationProposal) derives ConfiguredCodec

/** What the LLM answers for a consolidation. */
final case class LlmConsolidation(name: String, category: String, summary: String, members: List[String], extra: String)
  derives ConfiguredCodec

final case class EmbeddingRebuildResult(skills: Int, antipatterns: Int, entities: Int, activities: Int, failed: Int)
  derives ConfiguredCodec

/** Items of one kind whose embeddings are near each other. */
final case class DedupCluster(kind: String, itemIds: List[String], similarity: Double) derives ConfiguredCodec
final case class ConsolidationCandidates(clusters: List[DedupCluster]) derives ConfiguredCodec
final case class AuditResponse(totalItems: Int, missingEmbeddings: List[String], duplicateClusters: List[DedupCluster])
  derives ConfiguredCodec
final case class EnrichResponse(enriched: List[String], failed: List[String]) derives ConfiguredCodec

/** A proposed merge: keep one item, fold the others into it as the proposal says. */
final case class DedupApproval(keepId: String, mergeIds: List[String], proposal: ConsolidationProposal) derives ConfiguredCodec
final case class DedupResponse(proposals: List[DedupApproval]) derives ConfiguredCodec
final case class DedupConfirmResponse(applied: List[String], superseded: List[String], failed: List[String]) derives ConfiguredCodec

/** A clearer wording proposed for one item. */
final case class RefineProposal(itemId: String, name: String, description: String, guidance: Option[String]) derives ConfiguredCodec
final case class RefineResponse(proposals: List[RefineProposal]) derives ConfiguredCodec

/** Settings of the improvement pipeline: how near two embeddings must be to count as duplicates,
 *  and how many items one LLM request may carry. */
final case class ImprovementConfig(duplicateThreshold: Float = 0.9f, maxItems: Int = 20)

final case class ImportFile(name: String, content: String) derives ConfiguredCodec
final case class FileImportRequest(files: List[ImportFile]) derives ConfiguredCodec
final case class ImportError(file: String, error: String) derives ConfiguredCodec
final case class FileImportResponse(imported: Int, failed: Int, skipped: Option[Int], errors: List[ImportError]) derives ConfiguredCodec

/** A progress event for the client of a long request. */
final case class SseEvent(eventType: String, data: Json)

/** The user a knowledge request acts for, so LLM usage is counted to them. */
final case class SessionContext(sessionManager: Option[ActorRef[SessionManager.Command]], publicKey: Option[String])

object IdGenerator:
  def next(): String = UUID.randomUUID().toString

object CognitionUsage extends LazyLogging:
  def record(session: SessionContext, label: String, usage: UsageStats): Unit =
    logger.debug("{}: {} prompt and {} reply tokens", label, usage.promptEvalCount, usage.evalCount)
    for manager <- session.sessionManager; key <- session.publicKey do
      manager ! SessionManager.AddUserUsageStats(key, usage, false)

  def recordFailure(session: SessionContext, label: String, error: Throwable): Unit =
    logger.warn("{} failed for {}: {}", label, session.publicKey.getOrElse("no user"), error.getMessage)

final case class I18nConfig(defaultLanguage: String)
final class I18nService(val i18nConfig: I18nConfig)

/** The language a user's replies are in: their "language" setting, else the default. */
object LanguageResolver:
  private val SettingKey = "language"

  def resolveLanguage(publicKey: String, sessionManager: ActorRef[SessionManager.Command], i18nService: I18nService)(
      using system: ActorSystem[?]): Future[String] =
    given ExecutionContext = system.executionContext
    given Timeout = Timeout.create(java.time.Duration.ofSeconds(2))
    sessionManager.ask[SessionManager.GetUserSettingsResult](SessionManager.GetUserSettings(publicKey, _)).map {
      case SessionManager.GetUserSettingsSuccess(settings) => settings.get(SettingKey).map(_.trim).filter(_.nonEmpty)
      case _                                               => None
    }.recover { case _ => None }.map(_.getOrElse(i18nService.i18nConfig.defaultLanguage))
