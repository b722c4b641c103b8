package unnamed

import com.typesafe.config.{Config, ConfigFactory}

import java.net.{ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import scala.concurrent.Await
import scala.concurrent.duration.*

/** Starts the program as main does, on a fresh data directory and a free port, with no LLM unless extra names one. */
object TestServer:
  val http: HttpClient = HttpClient.newHttpClient()

  def freePort(): Int =
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()

  def dataDir(): Path = Files.createTempDirectory("hefty-test")

  def config(dir: Path, extra: String = ""): Config =
    Server.loadConfig(
      ConfigFactory.parseString(s"""hefty.data-dir = "$dir"\nhefty.server.port = ${freePort()}\nhefty.cognition.base-url = ""\n$extra""")
        .withFallback(Server.defaultConfig()))

  /** Two users of the session stand-in: an admin and a plain user. */
  val users: String =
    """hefty.session.users = [
      |  { token = "admin-token", public-key = "admin-key", roles = ["Admin"], display-name = "Ada" },
      |  { token = "user-token", public-key = "user-key", roles = ["User"], settings { autoLearningEnabled = "true" } }
      |]
      |""".stripMargin

  def modelServer(model: modelserver.ModelServer): String =
    s"""hefty.cognition.base-url = "${model.baseUrl}"\nhefty.nlp.model-base-url = "${model.baseUrl}/models"\n"""

  def start(config: Config): Server.Running = Await.result(Server.start(config), 60.seconds)

  def get(running: Server.Running, path: String, token: Option[String] = None): HttpResponse[String] =
    send(running, HttpRequest.newBuilder(uri(running, path)).GET(), token)

  def uri(running: Server.Running, path: String): URI =
    URI.create(s"http://127.0.0.1:${running.binding.localAddress.getPort}$path")

  /** The activity once it has finished and stored its outcome (a completed one also its loops and usage). */
  def finished(running: Server.Running, activityId: String): Activity =
    val deadline = System.currentTimeMillis() + 30000
    Iterator.continually { Thread.sleep(100); running.ctx.conversationStore.findActivity(activityId).get.get }
      .find(a => (a.status == ActivityStatus.Completed && a.usageStats.isDefined) || a.status == ActivityStatus.Failed ||
        System.currentTimeMillis() > deadline).get

  /** A request with a JSON body (or none); the status and the parsed reply (null when not JSON). */
  def call(running: Server.Running, method: String, path: String, body: String = "", token: Option[String] = Some("admin-token")): (Int, io.circe.Json) =
    val publisher = if body.isEmpty then HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
    val response = send(running, HttpRequest.newBuilder(uri(running, path)).method(method, publisher).header("Content-Type", "application/json"), token)
    (response.statusCode(), io.circe.parser.parse(response.body).getOrElse(io.circe.Json.Null))

  def send(running: Server.Running, builder: HttpRequest.Builder, token: Option[String]): HttpResponse[String] =
    token.foreach(t => builder.header("Authorization", s"Bearer $t"))
    http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
