/*
 * The program's client to an LLM server speaking the Ollama-style chat API (POST /api/chat) at a
 * configured base URL. chat sends messages and returns the reply with its usage; extractJson asks
 * for a JSON reply and decodes it. HTTP outcomes become the exceptions the activity run matches.
 */
package hefty.core.cognition

import io.circe.{Decoder, Json}
import io.circe.parser.parse
import io.circe.syntax.*
import unnamed.UsageStats

import java.net.{ConnectException, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse, HttpTimeoutException}
import java.time.Duration
import java.util.concurrent.CompletionException
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.FutureConverters.*

final case class ChatMessage(role: String, content: String)

/** A reply: its text, what it cost, and why the model stopped ("stop", "length", ...). */
final case class ChatReply(content: String, usage: UsageStats, finishReason: Option[String]):
  def truncated: Boolean = finishReason.contains("length")

/** An instrument as the prompt's catalog lists it. */
final case class InstrumentInfo(
    name: String,
    description: String,
    category: String,
    inputSchema: Option[Json] = None,
    localizedParamDescriptions: Map[String, Map[String, String]] = Map.empty
)

class LlmException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
final class RateLimitException(message: String) extends LlmException(message)
final class LlmTimeoutException(message: String, cause: Throwable = null) extends LlmException(message, cause)
final class LlmHttpException(val statusCode: Int, message: String) extends LlmException(message)
final class ProvidersExhaustedException(message: String, cause: Throwable = null) extends LlmException(message, cause)
final class ResponseTruncatedException(message: String) extends LlmException(message)

object LlmErrorClassifier:
  /** Statuses that a retry will not cure: the request, the key or the model name is wrong. */
  def isConfigurationError(statusCode: Int): Boolean = Set(400, 401, 403, 404, 422)(statusCode)

class CognitionProvider(baseUrl: String, val model: String, timeout: Duration)(using ec: ExecutionContext):
  private val http = LlmHttp(baseUrl, timeout)

  def chat(messages: List[ChatMessage], json: Boolean = false): Future[ChatReply] =
    val body = Json.obj(
      "model" -> model.asJson,
      "stream" -> false.asJson,
      "messages" -> messages.map(m => Json.obj("role" -> m.role.asJson, "content" -> m.content.asJson)).asJson
    ).deepMerge(if json then Json.obj("format" -> "json".asJson) else Json.obj())
    http.post("/api/chat", body).map { reply =>
      val c = reply.hcursor
      val usage = UsageStats(
        c.get[Int]("prompt_eval_count").getOrElse(0), c.get[Int]("eval_count").getOrElse(0), Some(model), llmCallCount = 1)
      ChatReply(c.downField("message").get[String]("content").getOrElse(""), usage, c.get[String]("done_reason").toOption)
    }

  /** Asks for a JSON reply to the prompt and decodes it as T; label names the call in errors. */
  def extractJson[T: Decoder](prompt: String, label: String): Future[(T, UsageStats)] =
    chat(List(ChatMessage("user", prompt)), json = true).map { reply =>
      if reply.truncated then throw new ResponseTruncatedException(s"$label: the reply was cut off at the length limit")
      val value = parse(reply.content).flatMap(_.as[T]) match
        case Right(v) => v
        case Left(e)  => throw new LlmException(s"$label: the reply is not the expected JSON: ${e.getMessage}")
      (value, reply.usage)
    }

/** POSTs JSON to the model server; failures become the LLM exceptions. */
final class LlmHttp(baseUrl: String, timeout: Duration)(using ExecutionContext):
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  def post(path: String, body: Json): Future[Json] =
    val request = HttpRequest.newBuilder(URI.create(baseUrl.stripSuffix("/") + path))
      .timeout(timeout)
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.noSpaces))
      .build()
    client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).asScala.transform(
      response => check(response.statusCode, response.body),
      {
        case e: CompletionException if e.getCause != null => translate(e.getCause)
        case e                                            => translate(e)
      }
    )

  private def check(status: Int, body: String): Json =
    if status == 429 then throw new RateLimitException(s"The LLM server is rate limiting: $body")
    else if status / 100 != 2 then throw new LlmHttpException(status, s"The LLM server answered $status: $body")
    else parse(body).getOrElse(throw new LlmException(s"The LLM server's answer is not JSON: ${body.take(200)}"))

  private def translate(e: Throwable): Throwable = e match
    case t: HttpTimeoutException => new LlmTimeoutException(s"The LLM server did not answer in time: ${t.getMessage}", t)
    case c: ConnectException     => new ProvidersExhaustedException(s"No LLM server could be reached: $c", c)
    case other                   => other

/** The holder a service is read from. */
final class Swappable[T](current: T):
  def get: T = current
