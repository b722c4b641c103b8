/*
 * The parts a reasoning turn's prompt is built from: the message types, the template texts of
 * each language (resources prompts/<group>_<language>.conf, placeholders written {{name}}), and
 * the small renderers for action outputs, instrument parameters, media types and sizes.
 */
package unnamed

import com.typesafe.config.ConfigFactory
import hefty.core.cognition.ChatMessage
import io.circe.Json
import io.circe.parser.parse

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.*

object MessageFactory:
  def create(role: String, content: String): ChatMessage = ChatMessage(role, content)

object ActivityPrompt:
  final case class PromptConfig(contextTokenLimit: Int = 32000)
  final case class TurnOptions(contextTokenLimit: Int)
  /** The messages of a turn: the opening request (reflection only), one per earlier loop, and the turn's user message. */
  final case class TurnMessages(first: Option[ChatMessage], history: List[ChatMessage], userMessage: String):
    def all: List[ChatMessage] = first.toList ++ history :+ MessageFactory.create("user", userMessage)
  object ActivityMessages:
    def build(first: Option[ChatMessage], history: List[ChatMessage], userMessage: String): TurnMessages = TurnMessages(first, history, userMessage)

/** The template texts, by language and group; a language without its own texts uses the default's. */
final class TemplateSet(val i18nConfig: I18nConfig):
  private val loaded = TrieMap.empty[(String, String), Map[String, String]]

  private def load(language: String, group: String): Option[Map[String, String]] =
    Option(getClass.getClassLoader.getResource(s"prompts/${group}_$language.conf")).map { url =>
      ConfigFactory.parseURL(url).resolve().entrySet.asScala.map(e => e.getKey -> e.getValue.unwrapped.toString).toMap
    }

  def forLanguage(language: String, group: String): Map[String, String] =
    loaded.getOrElseUpdate((language, group),
      load(language, group).orElse(load(i18nConfig.defaultLanguage, group)).getOrElse(Map.empty))

object PromptTemplates:
  @volatile var defaultSet: TemplateSet = TemplateSet(I18nConfig("en"))

  def lookup(templates: Map[String, String], key: String): String = templates.getOrElse(key, "")

  def fill(template: String, values: Map[String, String]): String =
    values.foldLeft(template) { case (text, (key, value)) => text.replace(s"{{$key}}", value) }

/** Readable text from a stored action result. */
object OutputParser:
  private val TextFields = List("stdout", "output", "result", "content", "text")

  def parse(raw: String): String =
    io.circe.parser.parse(raw).toOption.flatMap(json => TextFields.view.flatMap(json.hcursor.get[String](_).toOption).headOption)
      .getOrElse(raw)

  /** The result's kind and its text, when it holds any. */
  def parseOption(raw: String): Option[(String, String)] =
    Option(parse(raw)).filter(_.trim.nonEmpty).map(text => (if text == raw then "text" else "json", text))

/** An instrument's parameters, from its JSON schema, as "name (type): description; ...". */
object ParamResolver:
  def resolve(schema: Json, localizedDescriptions: Map[String, String]): Option[String] =
    schema.hcursor.downField("properties").focus.flatMap(_.asObject).filter(_.nonEmpty).map { properties =>
      properties.toList.map { (name, property) =>
        val kind = property.hcursor.get[String]("type").toOption.fold("")(t => s" ($t)")
        val description = localizedDescriptions.get(name).orElse(property.hcursor.get[String]("description").toOption).fold("")(d => s": $d")
        s"$name$kind$description"
      }.mkString("; ")
    }

object MediaTypes:
  def isImage(mediaType: String): Boolean = mediaType.toLowerCase.startsWith("image/")
  def isText(mediaType: String): Boolean =
    val m = mediaType.toLowerCase
    m.startsWith("text/") || m.endsWith("json") || m.endsWith("xml") || m.endsWith("yaml")

object SizeFormatter:
  def format(bytes: Long): String =
    if bytes < 1024 then s"$bytes B"
    else if bytes < 1024 * 1024 then f"${bytes / 1024.0}%.1f KB"
    else f"${bytes / (1024.0 * 1024)}%.1f MB"

/** A secret the model may refer to by its placeholder, never by its value. */
final case class SecretRef(key: String, description: Option[String])
