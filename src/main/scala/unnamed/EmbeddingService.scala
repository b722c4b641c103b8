/*
 * The program's client to an embedding model on an Ollama-style server (POST /api/embed): text in,
 * vector out. The hint names what the text is, for the log.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{LlmException, LlmHttp}
import io.circe.Json
import io.circe.syntax.*

import java.time.Duration
import scala.concurrent.{ExecutionContext, Future}

class EmbeddingService(baseUrl: String, val model: String, timeout: Duration)(using ExecutionContext) extends LazyLogging:
  private val http = LlmHttp(baseUrl, timeout)

  def embed(text: String, hint: Option[String]): Future[Vector[Float]] =
    logger.debug("Embedding {} chars{}", text.length, hint.fold("")(h => s" ($h)"))
    http.post("/api/embed", Json.obj("model" -> model.asJson, "input" -> text.asJson)).map { reply =>
      reply.hcursor.downField("embeddings").downArray.as[Vector[Float]]
        .getOrElse(throw new LlmException(s"The embedding reply holds no vector: ${reply.noSpaces.take(200)}"))
    }
