/*
 * The entry for a user's message: POST /api/v1/conversations/{conversationId}/messages with
 * {"message": "...", "attachments": [{"fileName": "...", "base64": "..."}]} starts an activity in
 * the conversation (creating it for the caller if new) and answers 201 with the activity's id, as
 * resubmit does. The attachments are optional and stored in the activity's folder.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.{StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.util.Base64
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.*
import scala.util.{Failure, Try}

import Server.AppContext
import ActivityModels.*
import JsonResponses.*

/**
 * Checks a posted message on the request itself and hands only valid ones to the conversation
 * manager through an ask with a 30-second timeout. Every attachment is decoded from base64 up
 * front, so the first bad file name or undecodable body ends the request with 400 before the
 * manager sees it. A refusal from the manager is turned into a status by statusOf and answered
 * with its message and code. An ask that fails or times out becomes a 500 through askRoute.
 */
object ConversationRoutes extends LazyLogging:
  final case class AttachmentUpload(fileName: String, base64: String)
  final case class MessageRequest(message: String, attachments: Option[List[AttachmentUpload]])
  private given Decoder[AttachmentUpload] = deriveDecoder
  private given Decoder[MessageRequest] = deriveDecoder

  /** The status a refusal's code stands for. */
  def statusOf(code: String): StatusCode = code match
    case "FORBIDDEN"                => StatusCodes.Forbidden
    case "CONFLICT"                 => StatusCodes.Conflict
    case "COGNITION_NOT_CONFIGURED" => StatusCodes.ServiceUnavailable
    case "NOT_FOUND"                => StatusCodes.NotFound
    // Any code not listed above falls through to 400 Bad Request.
    case _                          => StatusCodes.BadRequest

  def routes(ctx: AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // Bounds the ask below; when it expires, the failed future reaches askRoute and the client
    // gets 500.
    given Timeout = Timeout(30.seconds)
    path("api" / "v1" / "conversations" / Segment / "messages") { conversationId =>
      post {
        SessionDirectives.authenticated(ctx.sessionManager) { session =>
          jsonEntity[MessageRequest] { request =>
            // Each result is kept as a Try rather than thrown, so a bad attachment can be reported
            // by its file name below.
            val files = request.attachments.getOrElse(Nil).map(a => a.fileName -> Try(Base64.getDecoder.decode(a.base64)))
            // A message of only whitespace is refused with 400 before any attachment is looked at.
            if request.message.trim.isEmpty then complete(errorResponse("Message must not be empty"))
            else files.collectFirst {
              // The name check runs before the base64 check, so a file failing both is reported
              // for its name, and only the first failing attachment in list order is reported;
              // "a/b.txt" and "x..y" are both refused, since any ".." substring counts.
              case (name, _) if name.contains("/") || name.contains("..") => s"Invalid attachment file name: $name"
              case (name, Failure(_)) => s"Attachment $name is not valid base64"
            } match
              case Some(error) => complete(errorResponse(error))
              case None =>
                askRoute(logger, ctx.conversationManager.ask[SendMessageReply](SendMessageCommand(session.identity.publicKey,
                  session.roles, conversationId, request.message, files.map((name, bytes) => name -> bytes.get), _)), "send message") {
                  // The manager's body is sent unchanged with 201 Created.
                  case MessageAccepted(body) => completeJson(body, StatusCodes.Created)
                  case MessageRefused(error) => complete(heftyErrorResponse(error, statusOf(error.code)))
                }
          }
        }
      }
    }
