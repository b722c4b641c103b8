/*
 * The JSON reply helpers every routes file uses: a value as JSON, an error body {"error": ...},
 * a decoded request body, and an ask whose failure becomes a 500.
 */
package unnamed

import com.typesafe.scalalogging.Logger
import hefty.core.common.HeftyError
import io.circe.{Decoder, Encoder, Json}
import io.circe.parser.decode
import io.circe.syntax.*
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * Every reply is a strict application/json entity built from compact JSON, so status and body are
 * set together. Client mistakes become 400 with an "error" field, plus "code" for a HeftyError. A
 * failed future is logged with its label and answered 500 with a generic message.
 */
object JsonResponses:

  def jsonHttpEntity(json: Json): HttpEntity.Strict = HttpEntity(ContentTypes.`application/json`, json.noSpaces)

  def completeJson[T: Encoder](value: T, status: StatusCode = StatusCodes.OK): Route =
    complete(status -> jsonHttpEntity(value.asJson))

  def errorResponse(message: String, status: StatusCode = StatusCodes.BadRequest): ToResponseMarshallable =
    status -> jsonHttpEntity(Json.obj("error" -> message.asJson))

  def heftyErrorResponse(error: HeftyError, status: StatusCode): ToResponseMarshallable =
    status -> jsonHttpEntity(Json.obj("error" -> error.message.asJson, "code" -> error.code.asJson))

  /** The request body decoded as T, or 400 with the decoding error. */
  def jsonEntity[T: Decoder](handle: T => Route): Route =
    // The body is read as plain text and decoded here, so its Content-Type header is not checked.
    entity(as[String]) { body =>
      decode[T](body) match
        case Right(value) => handle(value)
        case Left(error)  => complete(errorResponse(s"Invalid request body: ${error.getMessage}"))
    }

  def askRoute[T](logger: Logger, future: Future[T], label: String)(handle: T => Route): Route =
    onComplete(future) {
      case Success(value) => handle(value)
      case Failure(e) =>
        logger.error(s"Failed to $label: ${e.getMessage}", e)
        // The exception's detail goes only to the log; the client sees just "Failed to" and the
        // label.
        complete(errorResponse(s"Failed to $label", StatusCodes.InternalServerError))
    }

object ErrorMapper:
  /**
   * A null message falls back to toString, and the exception is kept as the cause.
   */
  def toHeftyError(e: Throwable): HeftyError = HeftyError.Internal(Option(e.getMessage).getOrElse(e.toString), Some(e))
