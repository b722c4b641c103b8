/*
 * STAND-IN for an LLM and embedding model server (Ollama-style API) and for the OpenNLP model
 * download site; no model can be had here. It answers:
 *   POST /api/embed  vectors derived from the text's words (similar texts give near vectors);
 *   POST /api/chat   replies built from the messages it was sent: JSON of the shape the prompt
 *                    asks for, filled from the prompt's own text, when JSON is asked for; else a
 *                    planned instrument call when the request holds one ({"instrument": ...}),
 *                    else an answer that reports the latest action output or the request;
 *   GET  /models/F   the model file F from the opennlp-models artifacts on the classpath;
 *   POST /stub/settings {"failStatus": 500, "delayMs": 0} to make it fail or slow down.
 * Start: ModelServer.start(port) in-process, or its main with --port N [--fail-status S] [--delay-ms D].
 */
package modelserver

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.{Json, JsonObject}
import io.circe.parser.parse
import io.circe.syntax.*

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

final class ModelServer private (server: HttpServer):
  @volatile var failStatus: Option[Int] = None
  @volatile var delayMs: Long = 0

  def port: Int = server.getAddress.getPort
  def baseUrl: String = s"http://127.0.0.1:$port"
  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit =
    try
      val path = exchange.getRequestURI.getPath
      val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
      if path == "/stub/settings" then
        val c = parse(body).getOrElse(Json.obj()).hcursor
        failStatus = c.get[Int]("failStatus").toOption.filter(_ > 0)
        delayMs = c.get[Long]("delayMs").getOrElse(0L)
        respond(exchange, 200, Json.obj("failStatus" -> failStatus.asJson, "delayMs" -> delayMs.asJson))
      else if path.startsWith("/models/") then
        Option(getClass.getClassLoader.getResourceAsStream(path.stripPrefix("/models/"))) match
          case Some(in) =>
            val bytes = try in.readAllBytes() finally in.close()
            exchange.sendResponseHeaders(200, bytes.length)
            exchange.getResponseBody.write(bytes)
          case None => respond(exchange, 404, Json.obj("error" -> s"no model $path".asJson))
      else
        if delayMs > 0 then Thread.sleep(delayMs)
        failStatus match
          case Some(status) => respond(exchange, status, Json.obj("error" -> s"stand-in set to fail with $status".asJson))
          case None =>
            val request = parse(body).getOrElse(Json.obj())
            path match
              case "/api/embed" => respond(exchange, 200, embedReply(request))
              case "/api/chat"  => respond(exchange, 200, chatReply(request))
              case _            => respond(exchange, 404, Json.obj("error" -> s"unknown path $path".asJson))
    catch case e: Exception => respond(exchange, 500, Json.obj("error" -> e.toString.asJson))
    finally exchange.close()

  private def respond(exchange: HttpExchange, status: Int, json: Json): Unit =
    val bytes = json.noSpaces.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)

  private def embedReply(request: Json): Json =
    val c = request.hcursor.downField("input")
    val inputs = c.as[List[String]].orElse(c.as[String].map(List(_))).getOrElse(Nil)
    Json.obj("model" -> request.hcursor.get[String]("model").getOrElse("").asJson,
      "embeddings" -> inputs.map(ModelServer.embed).asJson)

  private def chatReply(request: Json): Json =
    val messages = request.hcursor.downField("messages").as[List[Json]].getOrElse(Nil)
      .map(m => m.hcursor.get[String]("role").getOrElse("") -> m.hcursor.get[String]("content").getOrElse(""))
    val lastUser = messages.findLast(_._1 == "user").map(_._2).getOrElse("")
    val wantsJson = request.hcursor.get[String]("format").contains("json")
    val content = if wantsJson then ModelServer.fillJson(lastUser).noSpaces else ModelServer.answer(messages)
    Json.obj(
      "model" -> request.hcursor.get[String]("model").getOrElse("").asJson,
      "message" -> Json.obj("role" -> "assistant".asJson, "content" -> content.asJson),
      "done" -> true.asJson,
      "done_reason" -> "stop".asJson,
      "prompt_eval_count" -> messages.map(m => ModelServer.words(m._2).size).sum.asJson,
      "eval_count" -> ModelServer.words(content).size.asJson
    )

object ModelServer:
  val Dimensions = 256

  def start(port: Int = 0): ModelServer =
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    val server = new ModelServer(http)
    http.createContext("/", exchange => server.handle(exchange))
    http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r => { val t = new Thread(r); t.setDaemon(true); t }))
    http.start()
    server

  def words(text: String): List[String] = "[\\p{L}\\p{N}]+".r.findAllIn(text.toLowerCase).toList

  /** Each word and each of its three-letter pieces adds to a hashed position; the vector is normalized. */
  def embed(text: String): Vector[Float] =
    val v = Array.fill(Dimensions)(0f)
    def add(feature: String, weight: Float): Unit =
      val h = feature.hashCode
      v(Math.floorMod(h, Dimensions)) += (if (h >>> 31) == 0 then weight else -weight)
    words(text).foreach { w =>
      add(w, 1f)
      if w.length > 3 then w.sliding(3).foreach(g => add("#" + g, 0.3f))
    }
    val norm = math.sqrt(v.map(x => x * x).sum).toFloat
    v.toVector.map(x => if norm == 0 then 0f else x / norm)

  /** The text a reply is about: what follows the last "Request:" line, else the last line of the
   *  prompt, without a list marker. */
  def subject(prompt: String): String =
    val lines = prompt.linesIterator.map(_.trim).filter(_.nonEmpty).toList
    lines.reverse.collectFirst { case l if l.startsWith("Request:") => l.stripPrefix("Request:").trim }
      .getOrElse(lines.lastOption.getOrElse("").stripPrefix("- "))

  private val OutputBlock = "(?s)Output:\\s*```\\s*\\n(.*?)\\n```".r

  /** An instrument call written in the request is planned as it stands; after actions ran, the
   *  answer reports the latest output; otherwise it restates the request. */
  def answer(messages: List[(String, String)]): String =
    val request = subject(messages.findLast(_._1 == "user").map(_._2).getOrElse(""))
    val calls = Iterator.iterate(0)(i => i + 1).takeWhile(_ < request.length).filter(request(_) == '{').foldLeft((List.empty[Json], 0)) {
      case ((found, from), i) if i >= from =>
        closing(request, i).flatMap(j => parse(request.substring(i, j + 1)).toOption.filter(_.hcursor.downField("instrument").succeeded).map(j -> _))
          .fold((found, from))((j, call) => (found :+ call, j + 1))
      case (acc, _) => acc
    }._1
    val outputs = messages.filter(_._1 == "assistant").flatMap(m => OutputBlock.findAllMatchIn(m._2).map(_.group(1)))
    Option.when(calls.nonEmpty)(calls.map(_.noSpaces).mkString("\n"))
      .orElse(outputs.lastOption.map(out => s"Result: ${out.take(300)}"))
      .getOrElse(s"About \"${request.take(200)}\": ${words(request).take(12).mkString(" ")}.")

  /** The first JSON object in the prompt is the template; its placeholder strings ("<...>" or "")
   *  are filled from the prompt's text outside the template, and other values are kept. */
  def fillJson(prompt: String): Json =
    prompt.indices.iterator.filter(prompt(_) == '{')
      .flatMap(i => closing(prompt, i).flatMap(j => parse(prompt.substring(i, j + 1)).toOption.filter(_.isObject).map((i, j, _))))
      .nextOption() match
      case Some((i, j, template)) => fill(template, None, subject(prompt.substring(0, i) + prompt.substring(j + 1)))
      case None                   => Json.obj("answer" -> subject(prompt).asJson)

  private def closing(text: String, start: Int): Option[Int] =
    var depth = 0
    var inString = false
    var i = start
    while i < text.length do
      val ch = text(i)
      if inString then { if ch == '\\' then i += 1 else if ch == '"' then inString = false }
      else if ch == '"' then inString = true
      else if ch == '{' then depth += 1
      else if ch == '}' then
        depth -= 1
        if depth == 0 then return Some(i)
      i += 1
    None

  private def fill(template: Json, key: Option[String], text: String): Json =
    template.fold(
      Json.Null,
      Json.fromBoolean,
      Json.fromJsonNumber,
      s =>
        if s.isEmpty || (s.startsWith("<") && s.endsWith(">")) then
          val ws = text.split("\\s+").filter(_.nonEmpty)
          if key.exists(k => List("name", "title", "category", "type").exists(k.toLowerCase.contains)) then ws.take(4).mkString(" ").asJson
          else text.split("(?<=[.!?])\\s+").headOption.getOrElse(text).asJson
        else s.asJson,
      arr => Json.fromValues(arr.map(fill(_, key, text))),
      obj => Json.fromJsonObject(JsonObject.fromIterable(obj.toList.map((k, v) => k -> fill(v, Some(k), text))))
    )

  def main(args: Array[String]): Unit =
    val options = args.grouped(2).collect { case Array(k, v) => k -> v }.toMap
    val server = start(options.get("--port").map(_.toInt).getOrElse(11434))
    server.failStatus = options.get("--fail-status").map(_.toInt)
    server.delayMs = options.get("--delay-ms").map(_.toLong).getOrElse(0L)
    println(s"Model server stand-in listening on ${server.baseUrl}")
    Thread.currentThread().join()
