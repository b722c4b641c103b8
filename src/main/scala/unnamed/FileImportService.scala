/*
 * Turns text files a user uploads into skills: the LLM reads each file and answers the skill it
 * teaches, which is saved, embedded and indexed. Blank files are skipped. Progress goes to
 * onProgress after each file.
 */
package unnamed

import hefty.core.cognition.{CognitionProvider, Swappable}
import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}
import io.circe.syntax.*

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}

/**
 * Imports files strictly one after another: each file starts only when the previous future has
 * finished, so LLM calls never overlap and progress events arrive in file order. A failure in one
 * file is caught, recorded as an ImportError with the file's name, and the loop goes on to the
 * next. The LLM and the embedding service are read from their Swappable holders when each file
 * starts, so a swap during an import applies to the files still to come.
 */
class FileImportService(
    cognition: Swappable[Option[CognitionProvider]],
    knowledgeStore: KnowledgeDatabase,
    embedding: Swappable[Option[EmbeddingService]],
    indexer: KnowledgeService,
    nlp: Option[NlpService],
    onProgress: SseEvent => Unit,
    sessionBinding: SessionContext
)(using ExecutionContext):
  private final case class FileSkill(name: String, description: String, category: String, guidance: String, triggerConditions: List[String])
  private given Decoder[FileSkill] = ConfiguredDecoder.derived(using Configuration.default)

  def importFiles(request: FileImportRequest, importSessionId: String, language: Option[String]): Future[FileImportResponse] =
    // Blank files are removed before numbering, so progress counts only the others; for 5 files
    // with 2 blank, total is 3 and skipped is 2.
    val (blank, files) = request.files.partition(_.content.isBlank)
    files.zipWithIndex.foldLeft(Future.successful(List.empty[Either[ImportError, String]])) { case (done, (file, index)) =>
      // recover turns any failure of one file, such as a missing LLM or a failed save, into a
      // Left, so the fold keeps going.
      done.flatMap(results => importOne(file, language).map(Right(_)).recover { case e => Left(ImportError(file.name, e.getMessage)) }.map { result =>
        // Sent after each file whether it succeeded or failed; done is the 1-based position among
        // the non-blank files.
        onProgress(SseEvent("knowledge.import.progress", Map(
          "importSessionId" -> importSessionId.asJson, "file" -> file.name.asJson, "done" -> (index + 1).asJson, "total" -> files.size.asJson).asJson))
        results :+ result
      })
    }.map { results =>
      val errors = results.collect { case Left(e) => e }
      // skipped is None rather than Some(0) when no file was blank.
      FileImportResponse(results.size - errors.size, errors.size, Option.when(blank.nonEmpty)(blank.size), errors)
    }

  private def importOne(file: ImportFile, language: Option[String]): Future[String] =
    cognition.get match
      // With no LLM, each file fails with this message while the import as a whole still
      // completes.
      case None => Future.failed(new IllegalStateException("No LLM is configured"))
      case Some(llm) =>
        val prompt = s"""Read the file and name the skill it teaches. Answer with JSON only:
                        |{"name": "<name>", "description": "<description>", "category": "<category>", "guidance": "<guidance>", "triggerConditions": ["<when to use it>"]}
                        |Write in ${language.getOrElse("en")}.
                        |
                        |File ${file.name}:
                        |${file.content}""".stripMargin
        // Usage is recorded only after the reply has decoded as a FileSkill.
        llm.extractJson[FileSkill](prompt, "file import").flatMap { (found, usage) =>
          CognitionUsage.record(sessionBinding, "file import", usage)
          val now = Instant.now()
          // Each import makes a new skill with a fresh id, version 1, a neutral 0.5 score and
          // Active status, its source naming the file.
          val skill = Skill(id = IdGenerator.next(), version = 1, name = found.name, description = found.description,
            category = found.category, modelTags = Nil, source = KnowledgeSource(SourceKind.User, Some(s"file:${file.name}")),
            createdAt = now, updatedAt = now, triggerConditions = found.triggerConditions, requiredInstruments = Nil,
            embedding = None, guidance = found.guidance, examples = Nil, effectivenessScore = 0.5f, status = KnowledgeStatus.Active,
            supersededBy = None, usageCount = 0, sourceActivityId = None, sourceLanguage = language)
          // Future.fromTry turns a failed save into a failed future, which becomes this file's
          // ImportError.
          Future.fromTry(knowledgeStore.saveSkill(skill)).flatMap { _ =>
            // Without an embedding service the skill is saved but not reindexed, and its id is
            // returned either way.
            embedding.get.fold(Future.unit)(KnowledgeWrites.reindex(knowledgeStore, VersionedItem.ResolvedSkill(skill), indexer, _, nlp))
          }.map(_ => skill.id)
        }
