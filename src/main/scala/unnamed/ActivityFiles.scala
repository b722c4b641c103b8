/*
 * Where a conversation's files live: <dataDir>/conversations/<title>-<id>/, with one folder per
 * activity holding its attachments and its action outputs (<index>.json with the output envelope,
 * beside the plain-text <index>.output.txt and <index>.stderr.txt).
 */
package unnamed

import hefty.core.instrument.ActionOutputEnvelope
import io.circe.syntax.*

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import scala.util.Using

object ConversationDirectory:
  private def slug(title: String): String =
    title.toLowerCase.replaceAll("[^a-z0-9]+", "-").stripPrefix("-").stripSuffix("-").take(40)

  def resolve(dataDir: Path, title: String, conversationId: String): Path =
    val name = slug(title)
    dataDir.resolve("conversations").resolve(if name.isEmpty then conversationId else s"$name-$conversationId")

  /** The folder the activities of a conversation keep their files in. */
  def activityDir(dataDir: Path, title: String, conversationId: String): Path = resolve(dataDir, title, conversationId)

  /** The conversation's folder found by its id alone. */
  def locate(dataDir: Path, conversationId: String): Option[Path] =
    val root = dataDir.resolve("conversations")
    if !Files.isDirectory(root) then None
    else Using(Files.list(root))(_.iterator.asScala.find { p =>
      val name = p.getFileName.toString
      name == conversationId || name.endsWith(s"-$conversationId")
    }).toOption.flatten

/** A per-activity record of attachment metadata, dropped when the activity ends. */
final class ActivityFileSet(val attachmentMeta: scala.collection.mutable.Map[String, Attachment])

object FileSuffixes:
  val output = ".output.txt"
  val stderr = ".stderr.txt"

  def forActivity(activityDir: Path, activityId: String, externalBaseUrl: Option[String]): ActivityFileSet =
    ActivityFileSet(scala.collection.concurrent.TrieMap.empty)

object BlobStore:
  def activityDir(conversationDir: Path, activityId: String): Path = conversationDir.resolve(activityId)
  def actionDir(conversationDir: Path, activityId: String): Path = activityDir(conversationDir, activityId).resolve("actions")

  /** Writes an action's output; the path of its envelope file. */
  def writeActionOutput(conversationDir: Path, activityId: String, index: Int, output: ActionOutputEnvelope): Path =
    val dir = Files.createDirectories(actionDir(conversationDir, activityId))
    Files.writeString(dir.resolve(s"$index${FileSuffixes.output}"), output.stdout, UTF_8)
    Files.writeString(dir.resolve(s"$index${FileSuffixes.stderr}"), output.stderr, UTF_8)
    Files.writeString(dir.resolve(s"$index.json"), output.asJson.noSpaces, UTF_8)

  /** The stored envelope of an action, as JSON text. */
  def readActionEnvelope(conversationDir: Path, activityId: String, index: Int): Option[String] =
    read(actionDir(conversationDir, activityId).resolve(s"$index.json"))

  /** An action's standard output. */
  def readActionOutput(conversationDir: Path, activityId: String, index: Int): Option[String] =
    read(actionDir(conversationDir, activityId).resolve(s"$index${FileSuffixes.output}"))

  /** An attachment of any activity of the conversation, by its id (its file name). */
  def findAttachment(conversationDir: Path, attachmentId: String): Option[Path] =
    if attachmentId.contains("/") || attachmentId.contains("..") || !Files.isDirectory(conversationDir) then None
    else Using(Files.list(conversationDir))(_.iterator.asScala.toList).toOption.toList.flatten
      .map(_.resolve("attachments").resolve(attachmentId)).find(Files.isRegularFile(_))

  private def read(path: Path): Option[String] =
    Option.when(Files.isRegularFile(path))(Files.readString(path, UTF_8))

object ActionOutputReader:
  def read(conversationDir: Path, activityId: String, index: Int): Option[String] = BlobStore.readActionOutput(conversationDir, activityId, index)

/** The content type a file is served with, from its name's extension. */
object FileContentTypes:
  import org.apache.pekko.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes}
  def resolve(fileName: String): ContentType =
    val extension = fileName.lastIndexOf('.') match
      case -1 => ""
      case i  => fileName.substring(i + 1).toLowerCase
    ContentType(MediaTypes.forExtensionOption(extension).getOrElse(MediaTypes.`application/octet-stream`), () => HttpCharsets.`UTF-8`)
