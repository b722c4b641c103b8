/*
 * Assembles the prompt text for one reasoning turn of an activity from its conversation context
 * and the actions already executed. buildTurnMessages picks a phase by whether any results exist:
 * a single first-call user message, or a reflection layout of the opening request, one assistant
 * message per loop and a closing reflection message. Both phases share context notes built from
 * the private render helpers and templates picked by the agent language. In reflection, resolved
 * outputs are parsed once, then each is shown in full, previewed, truncated or replaced by a file
 * pointer under a per-result cap and a turn-wide character budget.
 */
package unnamed

import java.nio.charset.StandardCharsets
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.Instant
import java.util.Locale

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{ChatMessage, InstrumentInfo}
import hefty.core.instrument.ActionOutputEnvelope
import unnamed.PromptTemplates.fill
import io.circe.parser.parse
import io.circe.Json

/** Builds the reasoning-phase prompt messages for an activity from its conversation context. */
object ActivityPromptBuilder extends LazyLogging {

  val Config = ActivityPrompt.PromptConfig

  val ActivityMessages = ActivityPrompt.ActivityMessages

  // ── Constants ──
  private val MaxFullInclusionChars = 32768
  /**
   * Divisor for the per-result cap: a context limit of 100000 gives 12500 chars, while 400000
   * gives 50000, which MaxFullInclusionChars then cuts to 32768.
   */
  private val FullInclusionContextShare = 8
  /**
   * Ceiling on inlineCharBudget, which all Output and Stderr blocks of a turn share.
   */
  private val MaxTotalInlineChars = 200000
  /**
   * inlineCharBudget multiplies the token limit by this and halves it, so 60000 tokens give 120000
   * chars and 150000 tokens give 300000, capped to 200000.
   */
  private val CharsPerContextToken = 4
  /**
   * Only appears as the suggested maxBytes in the example read call of a pointer notice.
   */
  private val PointerChunkBytes = 131072
  /**
   * Indexed by recency, where 0 is the newest loop: it keeps 4000 thinking chars, the next keeps
   * 2000, the third keeps 1000, and older loops keep none because lift returns None.
   */
  private val ThinkingBudgetsByRecency: List[Int] = List(4000, 2000, 1000)
  /**
   * With a budget of 1000, truncateHeadTail keeps 650 head chars and 350 tail chars.
   */
  private val TruncationHeadShare = 0.65

  // ── Catalog Rendering ──

  def renderInstrumentCatalog(instruments: List[InstrumentInfo], language: Option[String]): String =
    // Categories are sorted by key so the catalog order is stable, and instruments keep their
    // input order within a category. Category names are not printed: groups are just joined by
    // newlines. Localized parameter descriptions apply only when a language is given and the
    // instrument has a map for it; otherwise the resolver gets an empty map. The params suffix
    // appears only when there is a schema and the resolver yields a value.
    instruments
      .groupBy(_.category)
      .toList
      .sortBy(_._1)
      .map { (_, instrs) =>
        instrs.map { instr =>
          val localizedParams: Map[String, String] = language
            .flatMap(lang => instr.localizedParamDescriptions.get(lang))
            .getOrElse(Map.empty)
          val params = instr.inputSchema
            .flatMap(schema => ParamResolver.resolve(schema, localizedParams))
            .map(p => s" | params: $p")
            .getOrElse("")
          s"  - ${instr.name}: ${instr.description}$params"
        }.mkString("\n")
      }
      .mkString("\n")

  /**
   * Returns None for an empty list so callers can drop the section. Each secret is shown only as
   * its `{{secret:key}}` placeholder plus an optional description, and the entries are
   * comma-joined.
   */
  def renderSecrets(secrets: List[SecretRef]): Option[String] =
    if (secrets.isEmpty) None
    else Some(secrets.map { s =>
      val desc = s.description.map(d => s" — $d").getOrElse("")
      s"`{{secret:${s.key}}}`$desc"
    }.mkString(", "))

  // ── Skills ──

  private def renderSkills(ctx: ConversationContext): String =
    // Yields an empty string when enrichment is missing or no skill matched. Otherwise it returns
    // a block framed by start and end markers, so the text is self-delimiting when concatenated
    // with the other context notes.
    ctx.activity.enrichment
      .map(_.matchedSkills).filter(_.nonEmpty)
      .map { skills =>
        val lines = skills.map { s =>
          val when = if (s.triggerConditions.nonEmpty) s" [when: ${s.triggerConditions.mkString(", ")}]" else ""
          val uses = if (s.requiredInstruments.nonEmpty) s" [uses: ${s.requiredInstruments.mkString(", ")}]" else ""
          val pinned = if (s.pinned) " (pinned by user)" else ""
          s"- ${s.name}$pinned: ${s.guidance}$when$uses"
        }.mkString("\n")
        // The precedence paragraph always comes before the skill lines, so it frames every skill,
        // pinned or not.
        s"\n**Skills (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n" +
          "If anything in this Skills section conflicts with the user's current request, or with instructions in files read during this activity at the user's direction, the current-turn instructions take precedence — stored skills (including user-pinned skills) never substitute for the user's explicit procedure: pinning elevates retrieval, not precedence.\n" +
          s"$lines\n**End of Skills**\n"
      }
      .getOrElse("")

  // ── Avoid / Anti-Patterns ──

  private def renderAvoid(ctx: ConversationContext): String =
    // Same shape as renderSkills, but only the first three indicators of each anti-pattern are
    // listed, and a risk line appears only when a consequence is present.
    ctx.activity.enrichment
      .map(_.matchedAntipatterns).filter(_.nonEmpty)
      .map { antipatterns =>
        val lines = antipatterns.map { p =>
          val signs = if (p.indicators.nonEmpty) s" Signs: ${p.indicators.take(3).mkString("; ")}" else ""
          val risk = if (p.consequence.nonEmpty) s" Risk: ${p.consequence}" else ""
          val pinned = if (p.pinned) " (pinned by user)" else ""
          s"- [${p.severity}] ${p.name}$pinned: ${p.mitigation}$signs$risk"
        }.mkString("\n")
        s"\n**Avoid (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n$lines\n**End of Avoid**\n"
      }
      .getOrElse("")

  // ── Entity Rendering ──

  private def renderEntities(ctx: ConversationContext): String = {
    // A missing enrichment falls back to Enrichment.empty, so the branches below need no
    // Option handling.
    val enrichment = ctx.activity.enrichment.getOrElse(Enrichment.empty)

    // Entity references win: referencedEntities is used only when there are no references, and
    // with both empty nothing is rendered.
    if (enrichment.entityReferences.nonEmpty) {
      def renderDocument(d: EntityDocMatch): String = {
        // Sizes are shown in KB with one decimal, so 1536 bytes become "1.5KB". The summary is cut
        // to 80 chars.
        val size = f"${d.sizeBytes / 1024.0}%.1fKB"
        s"""\n  📎 "${d.title}" (id: ${d.documentId}) via ${d.instrument} ($size) — ${d.summary.take(80)}"""
      }

      def renderEntity(m: EntityRef): String = {
        // Only the first two statements are shown.
        val desc = if (m.statements.nonEmpty) s" — ${m.statements.take(2).mkString("; ")}" else ""
        val pinned = if (m.pinned) " (pinned by user)" else ""
        val documents = m.documents.map(renderDocument).mkString
        // With documents, the recall hint targets the first document's id; without them, it falls
        // back to a query by entity name.
        val hint = if (m.documents.nonEmpty)
          s"""\n  → Use `knowledge` with `command: "recall"` and `documentId: "${m.documents.head.documentId}"` to access full content."""
        else
          s"""\n  → Use `knowledge` with `command: "recall"` and `query: "${m.name}"` to search for related data."""
        s"- **${m.name}** (${m.entityType})$pinned$desc$documents$hint"
      }

      val lines = enrichment.entityReferences.map(renderEntity).mkString("\n")
      s"\n**Suggested Entities (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n$lines\n**End of Suggested Entities**\n"
    } else if (enrichment.referencedEntities.nonEmpty) {
      s"\n**Known Entities**: ${enrichment.referencedEntities.mkString(", ")}"
    } else ""
  }

  /**
   * Renders nothing when an agent language is configured, since the language directive already
   * covers it, and nothing when detection is absent or "en".
   */
  private def renderDetectedLanguage(templates: Map[String, String], ctx: ConversationContext): String =
    if (ctx.agentLanguage.isDefined) ""
    else ctx.activity.enrichment
      .flatMap(_.detectedLanguage)
      .filter(_ != "en")
      .map(lang => fill(PromptTemplates.lookup(templates, "detectedLanguageNote"), Map("language" -> lang)))
      .getOrElse("")

  private def renderDetectedEntities(ctx: ConversationContext): String = {
    def renderDetected(m: DetectedEntity): String = {
      // Longer texts become 77 chars plus "...", so each shown text is at most 80 chars.
      val text = if (m.text.length > 80) m.text.take(77) + "..." else m.text
      s"- $text [${m.entityType}] (confidence: ${m.confidence})"
    }

    ctx.activity.enrichment
      .map(_.detectedEntities).filter(_.nonEmpty)
      .map { detected =>
        // At most ten detected entities are listed.
        val lines = detected.take(10).map(renderDetected).mkString("\n")
        s"\n**Detected Entities** (named entities found in the user's message):\n$lines\n**End of Detected Entities**\n"
      }
      .getOrElse("")
  }

  private def renderUserCues(ctx: ConversationContext): String =
    if (ctx.pendingCues.nonEmpty)
      s"\n**User Cues** (IMPORTANT - incorporate these into your next steps):\n${ctx.pendingCues.map(c => s"- $c").mkString("\n")}\n**End of User Cues**\n"
    else ""

  // ── Cognitive memory helpers ──

  /** Total char budget for all inline (Output + Stderr) content in the turn:
    * half of CharsPerContextToken per context token, capped at
    * MaxTotalInlineChars. Shared by both inline sections. */
  private def inlineCharBudget(contextTokenLimit: Int): Int =
    // Example: a limit of 60000 tokens gives 60000 * 4 / 2 = 120000 chars. The max with 1 keeps
    // the budget positive for zero or negative limits, since it is later divided and compared
    // against.
    math.max(1, math.min(MaxTotalInlineChars, contextTokenLimit * CharsPerContextToken / 2))

  private def renderOutputHead(s: String, budget: Int): String =
    // Shows the first `budget` chars followed by a marker giving the budget and the full length.
    // Callers reach this only when the text is longer than the budget.
    s"   Output:\n```\n${s.take(budget)}\n[showing $budget of ${s.length} chars]\n```\n"

  /** Truncates content exceeding `budget` chars, keeping head and tail with an explicit
    * elision marker. Separator/marker overhead may overshoot the budget by a few dozen
    * chars, consistent with renderOutputHead. No-op when content already fits. */
  private def truncateHeadTail(s: String, budget: Int): String =
    if (s.length <= budget) s
    else {
      // Example: 5000 chars with budget 1000 give head 650, tail 350 and omitted 4000. With budget
      // 1, both head and tail are forced to 1 char, so two chars are shown.
      val headChars = math.max(1, (budget * TruncationHeadShare).toInt)
      val tailChars = math.max(1, budget - headChars)
      val omitted = s.length - headChars - tailChars
      s"${s.take(headChars)}\n[... $omitted of ${s.length} chars omitted — head and tail shown ...]\n${s.takeRight(tailChars)}"
    }

  private def renderParams(params: Map[String, Json]): String =
    // Compact JSON object prefixed by a space; keys follow the map's iteration order.
    if (params.isEmpty) ""
    else " " + Json.obj(params.toSeq: _*).noSpaces

  /** Appends the output-pointer notice shared by both inline sections (Output
    * and Stderr): size line with UTF-8 byte count, pointer line, and
    * read-pattern instructions, ending with a newline. */
  private def appendPointerNotice(builder: StringBuilder, label: String, description: String, path: String, content: String): Unit = {
    // The read instructions use byte offsets and sizes, so the UTF-8 byte count is reported next
    // to the char count; they differ for non-ASCII text.
    val utf8Bytes = content.getBytes(StandardCharsets.UTF_8).length
    builder.append(
      s"""   $label: ${content.length} chars ($utf8Bytes bytes) — too large to include in full.
         |   $description: `$path`
         |   Read it in chunks with file_assist, e.g.:
         |   {"instrument":"file_assist","parameters":{"command":"read","path":"$path","offset":0,"maxBytes":${PointerChunkBytes}}}
         |   Read sequentially: advance `offset` by `maxBytes` after each truncated read; stop once a read returns fewer bytes than requested.
         |""".stripMargin)
  }

  // ── Attachments Rendering ──

  private def renderAttachments(ctx: ConversationContext): String = {
    val attachments = ctx.activity.input.attachments
    if (attachments.isEmpty) ""
    else {
      def renderAttachment(a: Attachment): String = {
        // Image is checked before text, and anything else is a plain file. A size of zero or less
        // omits the size part.
        val typeLabel = if (MediaTypes.isImage(a.mediaType)) "image"
          else if (MediaTypes.isText(a.mediaType)) "text file"
          else "file"
        val size = if (a.sizeBytes > 0) s" (${SizeFormatter.format(a.sizeBytes)})" else ""
        val urlPart = a.url.map(u => s"\n    URL: `$u`").getOrElse("")
        val pathPart = a.sourcePath.map(p => s"\n    Path: `$p`").getOrElse("")
        s"- **${a.fileName}** [$typeLabel, ${a.mediaType}]$size$urlPart$pathPart"
      }

      val fileList = attachments.map(renderAttachment).mkString("\n")
      val hasImages = attachments.exists(a => MediaTypes.isImage(a.mediaType))
      val imageNote = if (hasImages) "\nImage content is included in the message — you can see and analyze it directly." else ""
      val hasUrls = attachments.exists(_.url.isDefined)
      val hasPaths = attachments.exists(_.sourcePath.isDefined)
      // The hint names only the locator kinds that some attachment actually carries.
      val hint = (hasUrls, hasPaths) match {
        case (true, true) => "\nUse URL values when linking files in your response. Use Path values only with instruments like `file_assist`."
        case (true, false) => "\nUse URL values when linking files in your response."
        case (false, true) => "\nUse Path values only with instruments like `file_assist`."
        case _ => ""
      }
      s"\n**Attached Files**:\n$fileList$imageNote$hint"
    }
  }

  // ── Context Formatting ──

  private def defaultLanguageOf(templates: TemplateSet): String = templates.i18nConfig.defaultLanguage

  /** Builds the prompt messages for a reasoning turn.
    *
    * Without executed actions only the first-call user message is produced.
    * Otherwise the result carries the first user turn (with the activity
    * request), one assistant message per loop, and the reflection user message.
    */
  def buildTurnMessages(
    options: ActivityPrompt.TurnOptions,
    ctx: ConversationContext,
    results: List[ExecutedAction],
    clock: () => Instant = () => Instant.now()
  ): ActivityPrompt.TurnMessages = {
    val templates = PromptTemplates.defaultSet
    // Templates come from the "reasoning" set for the configured agent language, or for the
    // default language when none is configured.
    val ts = templates.forLanguage(ctx.agentLanguage.getOrElse(defaultLanguageOf(templates)), "reasoning")

    // Context notes shared by both first-call and reflection phases
    def renderContextNotes: String = {
      // Being a def, this is rebuilt on each use, and the clock is read each time. Section order
      // is date, working directory, channel, memory sections, then user cues last.
      val skills = renderSkills(ctx)
      val avoid = renderAvoid(ctx)
      val entities = renderEntities(ctx)
      val detectedLanguage = renderDetectedLanguage(ts, ctx)
      val detectedEntities = renderDetectedEntities(ctx)
      val userCues = renderUserCues(ctx)
      val memorySections = skills + avoid + entities + detectedLanguage + detectedEntities

      val dateTimeNote = fill(PromptTemplates.lookup(ts, "dateTimeNote"), Map("dateTime" -> formatTimestamp(clock())))
      val filesUrlNote = ctx.activityFilesUrl.map(base => fill(PromptTemplates.lookup(ts, "filesUrlNote"), Map("filesUrlBase" -> base))).getOrElse("")
      // The files-URL note only reaches the prompt through the working-directory template, so it
      // is dropped when no activity directory is set.
      val workingDirNote = ctx.activityDirPath.map { path =>
        fill(PromptTemplates.lookup(ts, "workingDirNote"), Map("activityDir" -> path, "filesUrlNote" -> filesUrlNote))
      }.getOrElse("")
      val channelNote = ctx.conversationSource.map(src => fill(PromptTemplates.lookup(ts, "channelNote"), Map("channel" -> src))).getOrElse("")

      dateTimeNote + workingDirNote + channelNote + memorySections + userCues
    }

    // Language directive — tells the LLM what language to respond in
    def renderLanguageDirective(isFirstCall: Boolean): String = {
      if (ctx.agentLanguage.isDefined) {
        // Reached only when agentLanguage is defined, so the get has a value.
        fill(PromptTemplates.lookup(ts, "responseLanguageConfigured"), Map("language" -> ctx.agentLanguage.get))
      } else {
        val key = if (isFirstCall) "responseLanguageHeuristicFirstCall" else "responseLanguageHeuristicReflection"
        PromptTemplates.lookup(ts, key)
      }
    }

    // Request text with attachments, wrapped in the persona directive when a preamble is set
    def renderRequest: String = {
      val attachmentSummary = renderAttachments(ctx)
      // A missing raw text becomes an empty request, which still gets any attachment summary.
      val requestContent = ctx.activity.input.rawText.getOrElse("")
      val baseRequest = if (attachmentSummary.nonEmpty) requestContent + attachmentSummary else requestContent
      // An empty preamble is treated like no preamble.
      ctx.personaPreamble.filter(_.nonEmpty) match {
        case Some(p) => fill(PromptTemplates.lookup(ts, "personaDirective"), Map("personaPreamble" -> p, "requestContent" -> baseRequest))
        case None => baseRequest
      }
    }

    // No executed actions means the first-call phase; any result switches to the reflection
    // layout.
    if (results.isEmpty) {
      // First-call phase: single userMessage, no messages history.
      val firstCallUserMessage = fill(PromptTemplates.lookup(ts, "firstCallPrompt"), Map(
        "requestLine" -> renderRequest,
        "contextNotes" -> renderContextNotes,
        "responseLanguageDirective" -> renderLanguageDirective(isFirstCall = true)
      ))

      // No opening user message and no history: everything travels in the single first-call
      // message.
      ActivityPrompt.ActivityMessages.build(
        None,
        List.empty,
        firstCallUserMessage
      )
    } else {
      // Reflection phase: multi-turn messages.

      // Build loop history messages (assistant messages for each loop)
      // Group by loop number and build one assistant message per loop
      val groups = results.
        groupBy(_.loopNumber.getOrElse(0)).
        toList.
        sortBy { case (n, _) => n }

      // Returns -1 when there is no digest. A negative index means no resolver lookup and no ref
      // tag.
      def indexOf(r: ExecutedAction): Int = r.digest.map(_.resultIndex).getOrElse(-1)

      // Succeeded actions' references, resolved once per turn and shared by
      // stdout and stderr rendering. Keys are ExecutedAction identity.
      val resolved: List[(ExecutedAction, String)] = results.flatMap { r =>
        val idx = indexOf(r)
        // Only successful actions with a digest index are resolved here; the result is shared by
        // the stdout and stderr maps below.
        if (r.success && idx >= 0) ctx.resultResolver(idx).map(r -> _) else None
      }

      // Parsed stdout keyed by ExecutedAction identity. An ActionOutputEnvelope
      // yields its stdout (omitted when empty); any other value goes through
      // OutputParser.
      val succeededOutputs: Map[ExecutedAction, String] = resolved.flatMap { case (r, raw) =>
        // A value that decodes as an ActionOutputEnvelope contributes its stdout, and empty stdout
        // means no Output block. Any other value goes through OutputParser.parse as raw text.
        val out = parse(raw).toOption
          .flatMap(_.as[ActionOutputEnvelope].toOption) match {
          case Some(envelope) =>
            if (envelope.stdout.isEmpty) None else Some(envelope.stdout)
          case None => Some(OutputParser.parse(raw))
        }
        out.map(r -> _)
      }.toMap

      // Unparseable failed-action values yield no Output block.
      val failedOutputs: Map[ExecutedAction, String] = results.flatMap { r =>
        val idx = indexOf(r)
        // Failed actions use parseOption, and only the second element of its pair becomes the
        // output.
        if (!r.success && idx >= 0) ctx.resultResolver(idx).flatMap(OutputParser.parseOption).map(r -> _._2)
        else None
      }.toMap

      // Stderr keyed by ExecutedAction identity: only envelopes carry it,
      // and only when it is not blank.
      val stderrOutputs: Map[ExecutedAction, String] = resolved.flatMap { case (r, raw) =>
        // Values that are not envelopes, or whose stderr is blank, add nothing here.
        parse(raw).toOption
          .flatMap(_.as[ActionOutputEnvelope].toOption)
          .flatMap { e => if (e.stderr.trim.nonEmpty) Some(e.stderr) else None }
          .map(r -> _)
      }.toMap

      // Inline-content budget: Output/Stderr share the turn budget. Policy:
      // per-result cap (1/8 of the context token limit, at most
      // MaxFullInclusionChars), or an even share of the turn budget when the
      // candidates' sum would exceed it.
      val inlineBudget = options.contextTokenLimit
      // Uses the raw token limit: 100000 gives 12500 chars, and 400000 is capped at 32768.
      val perResultCap = math.max(1, math.min(MaxFullInclusionChars, inlineBudget / FullInclusionContextShare))
      // Outputs longer than the cap are left out, since they end up as pointers or capped
      // previews. Stderr always counts, but at most at cap length.
      val candidateOutputs: List[Int] = (succeededOutputs.values ++ failedOutputs.values)
        .filter(_.length <= perResultCap).map(_.length).toList ++
        stderrOutputs.values.map(e => math.min(e.length, perResultCap)).toList
      // Summed as Long so many large entries cannot overflow Int.
      val totalCandidateChars = candidateOutputs.map(_.toLong).sum
      val divisor = math.max(1, candidateOutputs.size)
      // Example: a limit of 100000 gives a cap of 12500 and a turn budget of 200000. Twenty
      // candidates of 12000 chars sum to 240000, so each gets 200000 / 20 = 10000 chars.
      val perResultBudget =
        if (totalCandidateChars <= inlineCharBudget(options.contextTokenLimit)) perResultCap
        else math.max(1, inlineCharBudget(options.contextTokenLimit) / divisor)

      // Groups are in ascending loop order, so the oldest loop comes first and the newest last.
      val loopMessages: List[ChatMessage] = groups.zipWithIndex.map { case ((loop, loopResults), groupIdx) =>
        // Thinking tail: only for the newest loops; older recaps keep summary + digests
        val thinkingBudget = ThinkingBudgetsByRecency.lift(groups.size - 1 - groupIdx)
        // Without a recap for this loop, the reasoning, thinking and skipped-action lines are all
        // absent.
        val recap = ctx.loopRecaps.find(_.loopNumber == loop)
        val sb = new StringBuilder
        sb.append(s"**Loop $loop**\n")
        recap.map(_.summary.trim).filter(_.nonEmpty).foreach { summary =>
          sb.append(s"Reasoning: $summary\n")
        }
        recap.flatMap(_.thinking).filter(_.nonEmpty).foreach { thinking =>
          thinkingBudget.foreach { budgetChars =>
            val tail =
              // Keeps the end of the thinking: 5000 chars with budget 4000 give a "1000 earlier
              // chars omitted" marker plus the last 4000.
              if (thinking.length <= budgetChars) thinking
              else s"[... ${thinking.length - budgetChars} earlier chars omitted ...]\n" + thinking.takeRight(budgetChars)
            sb.append(s"Thinking:\n$tail\n")
          }
        }
        // Numbering restarts at 1 for each loop.
        loopResults.zipWithIndex.foreach { case (r, i) =>
          val status = if (r.success) "✓" else "✗"
          val params = renderParams(r.planned.parameters)
          val actionIdx = r.digest.map(_.resultIndex).getOrElse(-1)
          val refTag = if (actionIdx >= 0) s" [ref: action_${actionIdx}_result]" else ""
          sb.append(s"${i + 1}. $status **${r.planned.instrument}**$params$refTag")
          // A failed action with a non-empty stderr preview shows that preview; every other case
          // uses the stdout preview.
          r.digest
            .map(d => if (!r.success && d.stderrPreview.nonEmpty) d.stderrPreview else d.stdoutPreview)
            .filter(_.nonEmpty)
            .foreach(preview => sb.append(s" — $preview"))
          sb.append("\n")
          if (!r.success) {
            r.error.foreach { err => sb.append(s"   Error: $err\n") }
            // Carry forward why the failed action was planned.
            r.planned.rationale.foreach { reason => sb.append(s"   Intent: ${reason.take(200)}\n") }
            // Output on failure, head+tail truncated under the same shared budget
            failedOutputs.get(r).filter(_.nonEmpty).foreach { output =>
              sb.append(s"   Output:\n```\n${truncateHeadTail(output, perResultBudget)}\n```\n")
            }
          } else {
            succeededOutputs.get(r).foreach { output =>
              // A JSON digest file's plain-text sibling is what the pointer notice points at.
              val plainPointer = r.digest
                .filter(_.filePath.endsWith(".json"))
                .map(_.filePath.stripSuffix(".json") + FileSuffixes.output)
              // Three tiers apply. Output within the turn budget is shown in full. Output within
              // the cap gets a budget-sized head and then a pointer if one exists. Larger output
              // gets only a pointer, or a cap-sized head when there is no JSON digest path to
              // point from.
              if (output.length <= perResultBudget) {
                sb.append(s"   Output:\n```\n$output\n```\n")
              } else if (output.length <= perResultCap) {
                // Between the turn budget and the per-result cap: head preview
                // first, pointer second.
                sb.append(renderOutputHead(output, perResultBudget))
                plainPointer.foreach { p =>
                  appendPointerNotice(sb, "Output", "Plain-text output file", p, output)
                }
              } else {
                plainPointer match {
                  case Some(pointer) =>
                    appendPointerNotice(sb, "Output", "Plain-text output file", pointer, output)
                  case None =>
                    sb.append(renderOutputHead(output, perResultCap))
                }
              }
            }
            // Stderr of a successful run, under the same shared inline budget;
            // truncated stderr points to its own sibling file.
            stderrOutputs.get(r).foreach { raw =>
              // Computed before truncating, so the pointer to the stderr sibling file is added
              // only when the inline text was cut and the digest path ends in ".json".
              val truncated = raw.length > perResultBudget
              sb.append(s"   Stderr:\n```\n${truncateHeadTail(raw, perResultBudget)}\n```\n")
              val errPointer =
                if (truncated) {
                  r.digest
                    .filter(_.filePath.endsWith(".json"))
                    .map(_.filePath.stripSuffix(".json") + FileSuffixes.stderr)
                } else {
                  None
                }
              errPointer.foreach { p =>
                appendPointerNotice(sb, "Stderr", "Plain-text stderr file", p, raw)
              }
              logger.debug(
                "Rendered stderr block for action {} ({}): {} chars, inline budget {}, truncated {}, pointer appended {}",
                actionIdx,
                r.planned.instrument,
                raw.length,
                perResultBudget,
                truncated,
                errPointer.isDefined
              )
            }
          }
        }
        // Skipped actions continue the numbering after the executed ones: three executed and two
        // discarded are numbered 4 and 5.
        recap.map(_.discarded).getOrElse(List.empty).zipWithIndex.foreach { case (action, j) =>
          val params = renderParams(action.parameters)
          sb.append(s"${loopResults.size + j + 1}. ⊘ **${action.instrument}**$params — never executed\n")
          action.rationale.foreach { reason => sb.append(s"   Intent: ${reason.take(200)}\n") }
        }

        MessageFactory.create("assistant", sb.toString)
      }

      // Reflection user message via template
      val successCount = results.count(_.success)
      val failedCount = results.size - successCount
      val loopCount = results.map(_.loopNumber.getOrElse(0)).distinct.size
      // Sums discarded actions over every recap, including recaps of loops that have no executed
      // result and so get no assistant message.
      val discardedTotal = ctx.loopRecaps.map(_.discarded.size).sum
      // Both the segment and the guidance are empty strings when nothing was discarded, so the
      // template needs no conditionals.
      val skippedSegment =
        if (discardedTotal > 0) s", $discardedTotal planned action(s) skipped — never executed"
        else ""
      val skipGuidance =
        if (discardedTotal > 0) "Skipped actions never ran — re-plan them now if still needed.\n"
        else ""
      val reflectionUserMessage = fill(PromptTemplates.lookup(ts, "reflectionPrompt"), Map(
        "successCount" -> successCount.toString,
        "failedCount" -> failedCount.toString,
        "loopCount" -> loopCount.toString,
        "skippedSegment" -> skippedSegment,
        "skipGuidance" -> skipGuidance,
        "contextNotes" -> renderContextNotes,
        "responseLanguageDirective" -> renderLanguageDirective(isFirstCall = false)
      ))

      // First message = first user turn (with activity request)
      val firstUserMessage = Some(MessageFactory.create("user", fill(PromptTemplates.lookup(ts, "requestPrefix"), Map("requestLine" -> renderRequest))))

      // Message order is the opening request, then one assistant message per loop in ascending
      // order, then the reflection prompt.
      ActivityPrompt.ActivityMessages.build(
        firstUserMessage,
        loopMessages,
        reflectionUserMessage
      )
    }
  }

  /**
   * Renders the English day name, the ISO local date, the time cut to whole seconds, the zone id
   * and the offset. LocalTime drops zero seconds, so 09:30:00 prints as "09:30", and a zero offset
   * prints as "UTCZ".
   */
  def formatTimestamp(ts: Instant): String = {
    val zoned = ts.atZone(TimezoneResolver.promptZone())
    val dayOfWeek = zoned.getDayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    val time = zoned.toLocalTime.truncatedTo(ChronoUnit.SECONDS)
    s"$dayOfWeek, ${zoned.toLocalDate} $time (${zoned.getZone.getId}, UTC${zoned.getOffset.getId})"
  }
}
