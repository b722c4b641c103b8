/*
 * Defines the message protocol of a knowledge actor. Every public command carries a typed replyTo
 * ref, and the private KnowledgeResult messages bring the outcome of asynchronous work (LLM calls,
 * embeddings, rebuilds) back into the same mailbox. This works because KnowledgeResult extends
 * KnowledgeCommand, so one behavior typed on KnowledgeCommand handles both requests and their
 * piped results. Consolidation, dedup and refine run in two steps: a first command yields
 * proposals, and a Confirm command carries the proposal or the approvals back to apply them.
 * VersionedItem gives one view of kind, status and version over whichever stored item an id
 * resolves to.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef

object KnowledgeMessages:

  /**
   * Skill fields as extracted, before they are stored; SaveExtractedSkill pairs them with the
   * trace, model and provider that produced them.
   */
  case class ExtractedSkillData(
      name: String,
      description: String,
      category: String,
      triggerConditions: List[String],
      guidance: String,
      requiredInstruments: List[String],
  )

  /**
   * Antipattern counterpart of ExtractedSkillData, with indicators, consequence, mitigation and a
   * severity in place of trigger conditions and guidance.
   */
  case class ExtractedAntipatternData(
      name: String,
      description: String,
      category: String,
      indicators: List[String],
      consequence: String,
      mitigation: String,
      severity: AntipatternSeverity,
  )

  /**
   * Tuning for the knowledge actor; improvementConfig nests the separate ImprovementConfig
   * settings.
   */
  final case class KnowledgeConfig(
      matchThreshold: Float,
      maxMatchedItems: Int,
      extractionTimeoutMs: Long,
      maxItems: Int,
      autoValidateModels: Boolean,
      improvementConfig: ImprovementConfig,
      origin: String,
  )

  /**
   * Re-exports the package-level KnowledgeStats, so code that imports these messages can name the
   * GetStats reply type without a second import.
   */
  type KnowledgeStats = unnamed.KnowledgeStats

  /** Sealed trait for all knowledge commands. */
  sealed trait KnowledgeCommand

  /** Internal result type, handled as a command. */
  sealed trait KnowledgeResult extends KnowledgeCommand

  // ── Public message variants ────────────────────────────────────────────────

  final case class ListKnowledge(
      knowledgeType: Option[KnowledgeType],
      status: Option[String],
      category: Option[String],
      limit: Int,
      offset: Int,
      replyTo: ActorRef[KnowledgeListResponse],
  ) extends KnowledgeCommand

  /**
   * A missing or failed lookup comes back as Left(KnowledgeFailure), so the caller must handle
   * both sides of the Either.
   */
  final case class GetKnowledge(
      id: String,
      replyTo: ActorRef[Either[KnowledgeFailure, ItemResponse]],
  ) extends KnowledgeCommand

  /**
   * Takes the same id as GetKnowledge but answers with a KnowledgeItemView.
   */
  final case class GetKnowledgeVersions(
      id: String,
      replyTo: ActorRef[Either[KnowledgeFailure, KnowledgeVersionsResponse]],
  ) extends KnowledgeCommand

  /**
   * The reply carries Either[Throwable, Skill], not KnowledgeFailure, so callers see the raw error
   * of a failed save.
   */
  final case class SaveExtractedSkill(
      skill: ExtractedSkillData,
      traceId: String,
      modelId: String,
      provider: String,
      replyTo: ActorRef[Either[Throwable, Skill]],
  ) extends KnowledgeCommand

  /**
   * Mirrors SaveExtractedSkill for antipatterns, with the same Throwable-based reply.
   */
  final case class SaveExtractedAntipattern(
      antipattern: ExtractedAntipatternData,
      traceId: String,
      modelId: String,
      provider: String,
      replyTo: ActorRef[Either[Throwable, Antipattern]],
  ) extends KnowledgeCommand

  /**
   * The reply is a bare KnowledgeStats, with no Either.
   */
  final case class GetStats(
      replyTo: ActorRef[KnowledgeStats],
  ) extends KnowledgeCommand

  /**
   * Takes several ids at once and replies with a plain DeleteResponse, not an Either.
   */
  final case class DeleteKnowledge(
      ids: List[String],
      replyTo: ActorRef[DeleteResponse],
  ) extends KnowledgeCommand

  /**
   * First consolidation step; publicKey and language are optional and travel with the request to
   * the LLM-backed work, whose outcome returns as ConsolidateLlmResult carrying this same replyTo.
   */
  final case class ConsolidateKnowledge(
      ids: List[String],
      replyTo: ActorRef[Either[KnowledgeFailure, ConsolidateResponse]],
      publicKey: Option[String],
      language: Option[String],
  ) extends KnowledgeCommand

  /**
   * Second consolidation step: it hands back the proposal from the first step together with the
   * ids it merges.
   */
  final case class ConsolidateKnowledgeConfirm(
      ids: List[String],
      proposal: ConsolidationProposal,
      replyTo: ActorRef[Either[KnowledgeFailure, KnowledgeConsolidateConfirmResponse]],
  ) extends KnowledgeCommand

  /**
   * The whole change travels in one KnowledgeUpdate value.
   */
  final case class UpdateKnowledge(
      request: KnowledgeUpdate,
      replyTo: ActorRef[Either[KnowledgeFailure, UpdateResponse]],
  ) extends KnowledgeCommand

  /**
   * Replies with the same ItemResponse as GetKnowledge.
   */
  final case class SetKnowledgeStatus(
      id: String,
      status: KnowledgeStatus,
      replyTo: ActorRef[Either[KnowledgeFailure, ItemResponse]],
  ) extends KnowledgeCommand

  /**
   * The version is an Int, matching VersionedItem.getVersion.
   */
  final case class RevertKnowledge(
      id: String,
      version: Int,
      replyTo: ActorRef[Either[KnowledgeFailure, UpdateResponse]],
  ) extends KnowledgeCommand

  /**
   * The finished rebuild comes back through RebuildEmbeddingsResult with this same replyTo.
   */
  final case class RebuildEmbeddings(
      replyTo: ActorRef[Either[KnowledgeFailure, EmbeddingRebuildResult]],
  ) extends KnowledgeCommand

  // ── Improvement / consolidation candidates ────────────────────────────────

  final case class FindConsolidationCandidates(
      replyTo: ActorRef[Either[KnowledgeFailure, ConsolidationCandidates]],
  ) extends KnowledgeCommand

  // ── Improvement public API ───────────────────────────────────────────────

  final case class ImprovementAudit(
      replyTo: ActorRef[Either[KnowledgeFailure, AuditResponse]],
  ) extends KnowledgeCommand

  /**
   * Takes a list of item ids, plus the same optional publicKey and language as the other
   * LLM-backed commands.
   */
  final case class ImprovementEnrich(
      itemIds: List[String],
      replyTo: ActorRef[Either[KnowledgeFailure, EnrichResponse]],
      publicKey: Option[String],
      language: Option[String],
  ) extends KnowledgeCommand

  /**
   * Works from precomputed DedupClusters; ImprovementDedupConfirm later applies the approved ones.
   */
  final case class ImprovementDedup(
      clusters: List[DedupCluster],
      replyTo: ActorRef[Either[KnowledgeFailure, DedupResponse]],
      publicKey: Option[String],
      language: Option[String],
  ) extends KnowledgeCommand

  /**
   * Apply step of dedup; it takes only approvals, with no proposal object.
   */
  final case class ImprovementDedupConfirm(
      approvals: List[DedupApproval],
      replyTo: ActorRef[Either[KnowledgeFailure, DedupConfirmResponse]],
  ) extends KnowledgeCommand

  /**
   * Propose step of refinement, answering with a RefineResponse.
   */
  final case class ImprovementRefine(
      itemIds: List[String],
      replyTo: ActorRef[Either[KnowledgeFailure, RefineResponse]],
      publicKey: Option[String],
      language: Option[String],
  ) extends KnowledgeCommand

  /**
   * Sends back both the approved proposals and the full RefineResponse, and replies with the same
   * DedupConfirmResponse type as the dedup confirm.
   */
  final case class ImprovementRefineConfirm(
      approvals: List[RefineProposal],
      proposals: RefineResponse,
      replyTo: ActorRef[Either[KnowledgeFailure, DedupConfirmResponse]],
  ) extends KnowledgeCommand

  /** Internal: result of the LLM consolidation call. */
  private[unnamed] final case class ConsolidateLlmResult(
      result: Either[String, LlmConsolidation],
      replyTo: ActorRef[Either[KnowledgeFailure, ConsolidateResponse]],
  ) extends KnowledgeResult

  /** Internal: embedding result for a consolidated item. */
  private[unnamed] final case class ConsolidateEmbeddingResult(
      newId: String,
      knowledgeType: String,
      embedding: Either[String, Vector[Float]],
      ids: List[String],
      replyTo: ActorRef[Either[KnowledgeFailure, KnowledgeConsolidateConfirmResponse]],
  ) extends KnowledgeResult

  // ── Internal results ──────────────────────────────────────────────────────

  /** Generic internal result for piped async operations.
   *  Carries the result of a piped future plus the replyTo ref.
   */
  private[unnamed] final case class PipedResult[T](
      result: Either[String, T],
      replyTo: ActorRef[Either[KnowledgeFailure, T]],
      operationName: String,
  ) extends KnowledgeResult

  /** Internal: embedding result for an updated item. */
  private[unnamed] final case class UpdateKnowledgeEmbeddingResult(
      id: String,
      embedding: Either[String, Vector[Float]],
      replyTo: ActorRef[Either[KnowledgeFailure, UpdateResponse]],
  ) extends KnowledgeResult

  /** Internal: result of an embedding rebuild. */
  private[unnamed] final case class RebuildEmbeddingsResult(
      result: Either[String, EmbeddingRebuildResult],
      replyTo: ActorRef[Either[KnowledgeFailure, EmbeddingRebuildResult]],
  ) extends KnowledgeResult
