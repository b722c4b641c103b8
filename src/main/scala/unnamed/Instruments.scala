/*
 * The two built-in instruments the prompts name. knowledge recalls stored knowledge: a document by
 * its id, or the skills, antipatterns and entities that match a query. file_assist reads a file of
 * the activity's folder in chunks.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.{Instrument, RiskLevel}
import io.circe.Json
import io.circe.parser.parse

import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.*
import scala.util.Using

/** Recalls knowledge: count is how many items a query returns, limit how many characters of text. */
class CognitionInstrument(
    provider: CognitionProvider,
    knowledge: KnowledgeDatabase,
    embeddingService: EmbeddingService,
    knowledgeService: KnowledgeService,
    workspacePath: Option[Path],
    count: Int,
    limit: Int,
    retriever: Option[KnowledgeRetriever]
) extends Instrument:
  val name = "knowledge"
  val description = "Recalls stored knowledge: command \"recall\" with a documentId, or with a query for matching skills, antipatterns and entities."
  override val category = "knowledge"
  override val inputSchema: Option[Json] = parse(
    """{"type":"object","properties":{"command":{"type":"string","description":"recall"},"documentId":{"type":"string","description":"id of a document to read"},"query":{"type":"string","description":"what to recall"}}}""").toOption

  def execute(command: String, params: Map[String, String], workDir: Path): String =
    // "recall" is the only command accepted.
    if command != "recall" then throw new IllegalArgumentException(s"Unknown knowledge command: $command")
    // An empty documentId counts as absent, so the query branch handles it.
    params.get("documentId").filter(_.nonEmpty) match
      case Some(id) =>
        // An unknown id throws rather than returning an empty text.
        val doc = knowledge.getEntityDoc(id).getOrElse(throw new NoSuchElementException(s"No document $id"))
        // The title, then the content or the summary when there is no content, cut to limit
        // characters in all; with limit 1000, the title's characters count toward the 1000.
        s"${doc.title}\n${doc.content.getOrElse(doc.summary)}".take(limit)
      case None =>
        // A blank query is refused when no documentId was given.
        val query = params.get("query").filter(_.trim.nonEmpty).getOrElse(throw new IllegalArgumentException("recall needs a documentId or a query"))
        val finder = retriever.getOrElse(throw new IllegalStateException("No knowledge retriever"))
        // Blocks the calling thread for up to 30 seconds; past that, Await throws a
        // TimeoutException.
        val result = Await.result(finder.retrieveFromQuery(query, Set.empty, count)(using ExecutionContext.global), 30.seconds)
        // Lines come as skills, then antipatterns, then entities, and each entity's statements are
        // joined as "predicate: value" separated by "; ".
        val lines = result.skills.map(s => s"Skill ${s.skill.name}: ${s.skill.guidance}") ++
          result.antipatterns.map(a => s"Avoid ${a.antipattern.name}: ${a.antipattern.mitigation}") ++
          result.entities.map(e => s"Entity ${e.entity.name}: ${e.entity.statements.map(st => s"${st.predicate}: ${st.value}").mkString("; ")}")
        (if lines.isEmpty then s"Nothing stored matches \"$query\"." else lines.mkString("\n")).take(limit)

/** Reads files inside the activity's folder: command "read" with path, offset and maxBytes. */
class FileAssistInstrument extends Instrument:
  val name = "file_assist"
  val description = "Reads a file of this activity's working directory: command \"read\" with path, offset and maxBytes."
  override val category = "files"
  override val risk = RiskLevel.Medium
  override val inputSchema: Option[Json] = parse(
    """{"type":"object","properties":{"command":{"type":"string","description":"read"},"path":{"type":"string","description":"file path inside the working directory"},"offset":{"type":"integer","description":"byte to start at"},"maxBytes":{"type":"integer","description":"bytes to read"}}}""").toOption

  def execute(command: String, params: Map[String, String], workDir: Path): String =
    // "read" is the only command accepted.
    if command != "read" then throw new IllegalArgumentException(s"Unknown file_assist command: $command")
    // The root is made absolute and normalized so it can be compared with the normalized target
    // below.
    val root = workDir.toAbsolutePath.normalize
    // Normalizing after resolve collapses "..", so "../x" ends up outside root and fails the check
    // below; an absolute path replaces root and fails it too.
    val file = root.resolve(params.getOrElse("path", throw new IllegalArgumentException("read needs a path"))).normalize
    // Path.startsWith compares whole name elements, so a sibling folder whose name merely begins
    // with the root's name does not pass.
    if !file.startsWith(root) then throw new SecurityException(s"${params("path")} is outside the working directory")
    if !Files.isRegularFile(file) then throw new NoSuchElementException(s"No file ${params("path")}")
    // Defaults are offset 0 and 64 KiB; a value that is not a number throws NumberFormatException.
    val offset = params.get("offset").map(_.toLong).getOrElse(0L)
    val maxBytes = params.get("maxBytes").map(_.toInt).getOrElse(65536)
    Using.resource(new RandomAccessFile(file.toFile, "r")) { in =>
      // An offset past the end is clamped to the file length, which yields an empty string.
      in.seek(math.min(offset, in.length))
      // Reads at most what remains after the offset, never fewer than 0 bytes; for a 100-byte
      // file, offset 90 and maxBytes 64 give 10 bytes.
      val bytes = new Array[Byte](math.max(0, math.min(maxBytes.toLong, in.length - in.getFilePointer).toInt))
      in.readFully(bytes)
      // A chunk that ends inside a multi-byte character decodes that partial character as the
      // replacement character.
      new String(bytes, StandardCharsets.UTF_8)
    }
