/*
 * Converts KnowledgeScope values to and from two forms: a JSON object tagged by a "type" field,
 * and a (type, optional id) pair. The encoder and decoder share the same tag strings and field
 * names, so an encoded scope decodes back to an equal value. scopeToPair and fromTypeAndId are
 * inverses in the same way for the five known cases.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Decoder, DecodingFailure, Encoder, Json}

sealed trait KnowledgeScope

object KnowledgeScope extends LazyLogging {
  case object Global extends KnowledgeScope
  final case class User(userId: String) extends KnowledgeScope
  final case class Conversation(conversationId: String) extends KnowledgeScope
  final case class Instrument(instrumentName: String) extends KnowledgeScope
  final case class Project(projectPath: String) extends KnowledgeScope

  implicit lazy val encoder: Encoder[KnowledgeScope] = Encoder.instance {
    case Global => Json.obj("type" -> Json.fromString("global"))
    case User(userId) => Json.obj("type" -> Json.fromString("user"), "userId" -> Json.fromString(userId))
    case Conversation(conversationId) => Json.obj("type" -> Json.fromString("conversation"), "conversationId" -> Json.fromString(conversationId))
    case Instrument(instrumentName) => Json.obj("type" -> Json.fromString("instrument"), "instrumentName" -> Json.fromString(instrumentName))
    case Project(projectPath) => Json.obj("type" -> Json.fromString("project"), "projectPath" -> Json.fromString(projectPath))
  }

  /**
   * Reads "type" first; unlike fromTypeAndId, an unknown tag or a missing id field gives a
   * DecodingFailure, e.g. {"type":"user"} without userId fails.
   */
  implicit lazy val decoder: Decoder[KnowledgeScope] = Decoder.instance { cursor =>
    cursor.downField("type").as[String].flatMap {
      case "global" => Right(Global)
      case "project" => cursor.downField("projectPath").as[String].map(Project(_))
      case "user" => cursor.downField("userId").as[String].map(User(_))
      case "conversation" => cursor.downField("conversationId").as[String].map(Conversation(_))
      case "instrument" => cursor.downField("instrumentName").as[String].map(Instrument(_))
      case other => Left(DecodingFailure("Unknown scope type: " + other, cursor.history))
    }
  }

  /**
   * Only Global has no id, so ("global", None) is the one pair with an empty second element.
   */
  def scopeToPair(scope: KnowledgeScope): (String, Option[String]) = scope match {
    case Global                       => ("global", None)
    case User(userId)                 => ("user", Some(userId))
    case Conversation(conversationId) => ("conversation", Some(conversationId))
    case Instrument(instrumentName)   => ("instrument", Some(instrumentName))
    case Project(projectPath)         => ("project", Some(projectPath))
  }

  // Rebuilds a scope from its stored type and id; unknown combinations fall back to Global.
  def fromTypeAndId(s: String, option: Option[String]): KnowledgeScope = (s, option) match {
      // Any stored id is ignored here, so ("global", Some("x")) still gives Global.
      case ("global", _) =>
        Global
      case ("user", Some(id)) =>
        User(id)
      case ("conversation", Some(id)) =>
        Conversation(id)
      case ("instrument", Some(id)) =>
        Instrument(id)
      case ("project", Some(id)) =>
        Project(id)
      // Also catches a known type with None, e.g. ("user", None) becomes Global.
      case _ =>
        logger.debug(s"Unknown KnowledgeScope from DB: scopeType=$s, scopeId=$option. Defaulting to Global.")
        Global
    }
}
