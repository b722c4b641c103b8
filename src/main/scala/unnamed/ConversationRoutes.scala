/*
 * The entry for a user's message: POST /api/v1/conversations/{conversationId}/messages with
 * {"message": "..."} starts an activity in the conversation (creating it for the caller if new)
 * and answers 201 with the activity's id, as resubmit does.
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

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.*

import Server.AppContext
import ActivityModels.*
import JsonResponses.*

object ConversationRoutes extends LazyLogging:
  final case class MessageRequest(message: String)
  private given Decoder[MessageRequest] = deriveDecoder

  /** The status a refusal's code stands for. */
  def statusOf(code: String): StatusCode = code match
    case "FORBIDDEN"                => StatusCodes.Forbidden
    case "CONFLICT"                 => StatusCodes.Conflict
    case "COGNITION_NOT_CONFIGURED" => StatusCodes.ServiceUnavailable
    case "NOT_FOUND"                => StatusCodes.NotFound
    case _                          => StatusCodes.BadRequest

  def routes(ctx: AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    given Timeout = Timeout(30.seconds)
    path("api" / "v1" / "conversations" / Segment / "messages") { conversationId =>
      post {
        SessionDirectives.authenticated(ctx.sessionManager) { session =>
          jsonEntity[MessageRequest] { request =>
            if request.message.trim.isEmpty then complete(errorResponse("Message must not be empty"))
            else
              askRoute(logger, ctx.conversationManager.ask[SendMessageReply](
                SendMessageCommand(session.identity.publicKey, session.roles, conversationId, request.message, _)), "send message") {
                case MessageAccepted(body) => completeJson(body, StatusCodes.Created)
                case MessageRefused(error) => complete(heftyErrorResponse(error, statusOf(error.code)))
              }
          }
        }
      }
    }
