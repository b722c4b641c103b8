/*
 * The knowledge improvement pipeline: audit finds items without embeddings and clusters of
 * near-duplicates; enrich asks the LLM for more keywords, triggers, indicators or aliases; dedup
 * asks it to merge each cluster and confirmDedup applies the merges the user approved; refine
 * asks for clearer wording and confirmRefine applies the approved proposals. Every change is
 * stored as a new version and re-embedded.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}
import unnamed.VersionedItem.*

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}

object KnowledgeImprovement:

  /**
   * Shape of the JSON that enrich asks the LLM for, for example {"terms": ["retry", "backoff"]}.
   * Every item kind uses this one list, and enrich decides which field the terms go into.
   */
  private final case class Additions(terms: List[String])
  /**
   * Without withDefaults, every field of Additions must be present in the reply, so a reply
   * without "terms" fails decoding and that id is reported as failed.
   */
  private given Decoder[Additions] = ConfiguredDecoder.derived(using Configuration.default)
  /**
   * Shape of the refine reply. All three fields are required, so a reply that leaves out
   * "guidance" fails decoding and fails the whole refine call.
   */
  private final case class Wording(name: String, description: String, guidance: String)
  private given Decoder[Wording] = ConfiguredDecoder.derived(using Configuration.default)

  private def embeddingOf(item: VersionedItem): Option[Vector[Float]] = item match
    case ResolvedSkill(s)       => s.embedding
    case ResolvedAntipattern(a) => a.embedding
    case ResolvedEntity(e)      => e.embedding

  /** Active items without an embedding, and groups of items of one kind whose stored embeddings
   *  are at least the duplicate threshold apart. */
  def audit(knowledge: KnowledgeDatabase, indexer: Option[KnowledgeService], embedding: Option[EmbeddingService],
            settings: ImprovementConfig, nlp: Option[NlpService])(using ExecutionContext): Future[AuditResponse] = Future {
    val items = KnowledgeWrites.items(knowledge, Some(KnowledgeStatus.Active))
    // Only items with a non-empty vector take part in clustering. An item whose embedding is None
    // or an empty vector is reported as missing instead.
    val embedded = items.flatMap(item => embeddingOf(item).filter(_.nonEmpty).map(item -> _))
    // Items are compared only within their own kind, so a skill and an entity never fall into one
    // cluster. Each group compares every unordered pair once, so the work grows with the square of
    // the group size.
    val clusters = embedded.groupBy(_._1.kind).toList.flatMap { (kind, group) =>
      val pairs = for
        (a, i) <- group.zipWithIndex
        (b, j) <- group.zipWithIndex if j > i
        // Cosine returns 0 for vectors of different length, so such a pair never reaches a
        // threshold above 0. For example, with a threshold of 0.9, a pair scoring 0.93 is kept and
        // one scoring 0.88 is dropped.
        score = KnowledgeIndex.cosine(a._2, b._2) if score >= settings.duplicateThreshold
      yield (a._1.id, b._1.id, score.toDouble)
      // joins pairs that share an item into one cluster
      pairs.foldLeft(List.empty[(Set[String], Double)]) { case (acc, (x, y, score)) =>
        // Every existing cluster holding x or y is merged with the new pair, so one pair can
        // bridge two earlier clusters. The cluster score is the lowest pair score among them:
        // (a,b,0.95) then (b,c,0.91) gives {a,b,c} at 0.91.
        val (touching, rest) = acc.partition(c => c._1(x) || c._1(y))
        (touching.flatMap(_._1).toSet + x + y, (score :: touching.map(_._2)).min) :: rest
      }.map((ids, score) => DedupCluster(kind.toString.toLowerCase, ids.toList.sorted, score))
    }
    // The total counts every active item, embedded or not. The missing list holds the ids whose
    // embedding is None or an empty vector.
    AuditResponse(items.size, items.filter(embeddingOf(_).forall(_.isEmpty)).map(_.id), clusters)
  }

  /**
   * Writes a new version of an item and then re-embeds it, giving back the item's id. If the write
   * succeeds but embedding fails, the new content stays stored and the future still fails.
   */
  private def store(knowledge: KnowledgeDatabase, item: VersionedItem, indexer: KnowledgeService, embedding: EmbeddingService,
                    nlp: Option[NlpService])(using ExecutionContext): Future[String] =
    // A failed write is passed on as a failed future. A write that finds no row with the id
    // becomes a NoSuchElementException carrying that id.
    Future.fromTry(KnowledgeWrites.store(knowledge, item)).flatMap {
      case true  => KnowledgeWrites.reindex(knowledge, item, indexer, embedding, nlp).map(_ => item.id)
      case false => Future.failed(new NoSuchElementException(item.id))
    }

  /** Runs f for each id; the ids it succeeded for and those it failed for. */
  private def each[T](ids: List[T])(f: T => Future[String])(using ExecutionContext): Future[(List[String], List[String])] =
    // Each failure is caught separately, so one bad id does not stop the others. Results keep the
    // input order, and a failure is turned into text such as "abc: not found".
    Future.traverse(ids)(id => f(id).map(Right(_)).recover { case e => Left(s"$id: ${e.getMessage}") })
      .map(results => (results.collect { case Right(v) => v }, results.collect { case Left(v) => v }))

  def enrich(itemIds: List[String], knowledge: KnowledgeDatabase, indexer: KnowledgeService, embedding: EmbeddingService,
             cognition: CognitionProvider, settings: ImprovementConfig, nlp: Option[NlpService], session: SessionContext,
             language: Option[String])(using ExecutionContext): Future[EnrichResponse] =
    // Only the first maxItems ids are processed. Ids past the limit show up in neither the
    // succeeded nor the failed list.
    each(itemIds.take(settings.maxItems)) { id =>
      VersionedItem.resolve(knowledge, id).fold(Future.failed(new NoSuchElementException(id))) { item =>
        // The requested terms depend on the kind: search keywords for skills, indicators for
        // antipatterns, aliases for entities. The item's own summary text is appended to the
        // prompt as context.
        val wanted = item match
          case ResolvedSkill(_)       => "more search keywords and situations that call for this skill"
          case ResolvedAntipattern(_) => "more signs that show this mistake is being made"
          case ResolvedEntity(_)      => "other names this is known by"
        val prompt = s"""List $wanted. Answer with JSON only: {"terms": ["<term>"]}. Write in ${language.getOrElse("en")}.
                        |
                        |${ItemSummary.of(item, knowledge, nlp)}""".stripMargin
        cognition.extractJson[Additions](prompt, "knowledge enrichment").flatMap { (additions, usage) =>
          // Usage is recorded as soon as the reply arrives, so it counts even when the later store
          // fails.
          CognitionUsage.record(session, "knowledge enrichment", usage)
          val at = Instant.now()
          val enriched = item match
            // New terms are added after the existing ones, and distinct removes repeats while
            // keeping first occurrences. For example, keywords [a, b] plus terms [b, c] give [a,
            // b, c].
            case ResolvedSkill(s) => ResolvedSkill(s.copy(keywords = (s.keywords ++ additions.terms).distinct, version = s.version + 1, updatedAt = at))
            case ResolvedAntipattern(a) => ResolvedAntipattern(a.copy(indicators = (a.indicators ++ additions.terms).distinct, version = a.version + 1, updatedAt = at))
            // An alias identical to the entity's own name is removed. The comparison is exact, so
            // an alias that differs only in case stays.
            case ResolvedEntity(e) => ResolvedEntity(e.copy(aliases = (e.aliases ++ additions.terms).distinct.filterNot(_ == e.name), version = e.version + 1, updatedAt = at))
          store(knowledge, enriched, indexer, embedding, nlp)
        }
      }
    }.map(EnrichResponse(_, _))

  def dedup(clusters: List[DedupCluster], knowledge: KnowledgeDatabase, cognition: CognitionProvider, settings: ImprovementConfig,
            nlp: Option[NlpService], session: SessionContext, language: Option[String])(using ExecutionContext): Future[DedupResponse] =
    // Clusters with fewer than two ids are left out of the response. Any LLM or decoding failure
    // fails the whole dedup call, because nothing is recovered per cluster.
    Future.traverse(clusters.filter(_.itemIds.size >= 2)) { cluster =>
      // Ids past maxItems are not shown to the LLM. Repeated or unresolvable ids are dropped from
      // the prompt by candidates.
      val items = ConsolidationSupport.candidates(knowledge, cluster.itemIds.take(settings.maxItems))
      cognition.extractJson[LlmConsolidation](ConsolidationPrompt.build(items, language), "knowledge dedup").map { (output, usage) =>
        CognitionUsage.record(session, "knowledge dedup", usage)
        // The first id of the cluster becomes the kept item and the others are to be merged into
        // it. Clusters from audit have sorted ids, so the smallest id is kept.
        DedupApproval(cluster.itemIds.head, cluster.itemIds.tail,
          ConsolidationProposal(output.name, output.category, output.summary, output.members, Some(output.extra), Some(cluster.kind)))
      }
    }.map(DedupResponse(_))

  /** Folds each approved cluster into its kept item and marks the others superseded by it. */
  def confirmDedup(approvals: List[DedupApproval], knowledge: KnowledgeDatabase, indexer: KnowledgeService,
                   embedding: EmbeddingService, nlp: Option[NlpService])(using ExecutionContext): Future[DedupConfirmResponse] =
    each(approvals) { approval =>
      VersionedItem.resolve(knowledge, approval.keepId).fold(Future.failed(new NoSuchElementException(approval.keepId))) { kept =>
        // The kept item is written and re-embedded before anything is superseded. If that step
        // fails, the merged items are left untouched.
        store(knowledge, KnowledgeWrites.applyProposal(kept, approval.proposal, Instant.now()), indexer, embedding, nlp).flatMap { id =>
          // The count of superseded items is not checked. Merge ids that do not resolve are simply
          // skipped inside supersede.
          KnowledgeWrites.supersede(knowledge, approval.mergeIds, id, Instant.now())
          // Superseded items lose their index entries, so searches stop returning them. Their
          // stored rows stay in the database.
          Future.traverse(approval.mergeIds)(indexer.deleteKnowledge).map(_ => id)
        }
      }
    }.map((applied, failed) =>
      DedupConfirmResponse(applied, approvals.filter(a => applied.contains(a.keepId)).flatMap(_.mergeIds), failed))

  def refine(itemIds: List[String], knowledge: KnowledgeDatabase, cognition: CognitionProvider, settings: ImprovementConfig,
             nlp: Option[NlpService], session: SessionContext, language: Option[String])(using ExecutionContext): Future[RefineResponse] =
    // Ids past maxItems and ids that do not resolve are dropped silently. A failure of any single
    // LLM request fails the whole response.
    Future.traverse(itemIds.take(settings.maxItems).flatMap(VersionedItem.resolve(knowledge, _))) { item =>
      val prompt = s"""Reword this knowledge item so it is clear and short. Answer with JSON only:
                      |{"name": "<name>", "description": "<description>", "guidance": "<guidance>"}
                      |Write in ${language.getOrElse("en")}.
                      |
                      |${ItemSummary.of(item, knowledge, nlp)}""".stripMargin
      cognition.extractJson[Wording](prompt, "knowledge refinement").map { (wording, usage) =>
        CognitionUsage.record(session, "knowledge refinement", usage)
        // An empty guidance becomes None, so confirmRefine keeps the stored guidance or
        // mitigation.
        RefineProposal(item.id, wording.name, wording.description, Option(wording.guidance).filter(_.nonEmpty))
      }
    }.map(RefineResponse(_))

  /** Applies the approved proposals that the refinement made. */
  def confirmRefine(approvals: List[RefineProposal], proposals: RefineResponse, knowledge: KnowledgeDatabase, indexer: KnowledgeService,
                    embedding: EmbeddingService, nlp: Option[NlpService])(using ExecutionContext): Future[DedupConfirmResponse] =
    // Only approvals whose item id appears among the given proposals are applied. Any others are
    // dropped without being reported as failed.
    each(approvals.filter(a => proposals.proposals.exists(_.itemId == a.itemId))) { p =>
      VersionedItem.resolve(knowledge, p.itemId).fold(Future.failed(new NoSuchElementException(p.itemId))) { item =>
        val at = Instant.now()
        // The approval's own name, description and guidance are written, so the user's edits win
        // over the original proposal. For an entity, only the name changes. Guidance goes into
        // mitigation for an antipattern.
        store(knowledge, item match
          case ResolvedSkill(s) => ResolvedSkill(s.copy(name = p.name, description = p.description, guidance = p.guidance.getOrElse(s.guidance), version = s.version + 1, updatedAt = at))
          case ResolvedAntipattern(a) => ResolvedAntipattern(a.copy(name = p.name, description = p.description, mitigation = p.guidance.getOrElse(a.mitigation), version = a.version + 1, updatedAt = at))
          case ResolvedEntity(e) => ResolvedEntity(e.copy(name = p.name, version = e.version + 1, updatedAt = at)), indexer, embedding, nlp)
      }
    }.map((applied, failed) => DedupConfirmResponse(applied, Nil, failed))
