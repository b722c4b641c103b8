package unnamed

import io.circe.parser.parse
import modelserver.ModelServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.io.FileOutputStream
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.nio.file.{Files, Path}
import java.util.jar.{Attributes, JarEntry, JarOutputStream, Manifest}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginRoutesTest:
  /**
   * The fields run in order: the data directory, then the model server, then the program. Its
   * config merges the two users with the model server's base URL, so it needs both values before
   * it.
   */
  private val dir = TestServer.dataDir()
  private val model = ModelServer.start()
  private val running = TestServer.start(TestServer.config(dir, TestServer.users + TestServer.modelServer(model)))
  /**
   * This is the token of the Admin-role user in TestServer.users.
   */
  private val admin = Some("admin-token")

  @AfterAll def stop(): Unit =
    running.stop()
    model.stop()

  /**
   * The manifest's Plugin-Name is "<id> plugin", so install("info") gives the name "info plugin"
   * that getsInfoAndSchema checks. The JAR's only entry is config-schema.json, which holds no
   * class file.
   */
  private def jar(name: String, pluginClass: String, id: String): Path =
    val manifest = new Manifest()
    val attributes = manifest.getMainAttributes
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    List("Plugin-Id" -> id, "Plugin-Name" -> s"$id plugin", "Plugin-Version" -> "1.2", "Plugin-Class" -> pluginClass)
      .foreach((k, v) => attributes.putValue(k, v))
    // The JAR goes into the server's own data directory, so the absolute path sent as jarPath is
    // readable by the server process.
    val path = dir.resolve(name)
    val out = new JarOutputStream(new FileOutputStream(path.toFile), manifest)
    out.putNextEntry(new JarEntry("config-schema.json"))
    out.write("""{"type":"object","properties":{"greeting":{"type":"string"}}}""".getBytes)
    // Closing finishes the entry and writes the archive's directory, so the JAR is complete before
    // install posts its path.
    out.close()
    path

  /**
   * Every call sends a body, even DELETE with an empty string. The admin token is used unless a
   * caller passes another one.
   */
  private def send(method: String, path: String, body: String, token: Option[String] = admin) =
    TestServer.send(running, HttpRequest.newBuilder(TestServer.uri(running, path)).method(method, BodyPublishers.ofString(body)), token)

  private def install(id: String) =
    send("POST", "/api/v1/plugins/install", s"""{"jarPath":"${jar(s"$id.jar", "unnamed.TestPlugin", id)}"}""")

  /**
   * A body that is not JSON throws here and fails the test, rather than giving an empty cursor.
   */
  private def json(body: String) = parse(body).toTry.get.hcursor

  /**
   * The install reply echoes the id with 201. The list nests it under manifest.id, and the
   * instrument manager then holds TestPlugin's greeter.
   */
  @Test def installsAndListsPlugins(): Unit =
    val response = install("listed")
    assertEquals(201, response.statusCode())
    assertEquals(Right("listed"), json(response.body).get[String]("id"))
    val list = TestServer.get(running, "/api/v1/plugins", admin)
    assertTrue(json(list.body).values.get.exists(_.hcursor.downField("manifest").get[String]("id") == Right("listed")))
    assertTrue(running.ctx.instrumentManager.all.exists(_.name == "greeter"))

  @Test def anActivityRunsAnInstalledPluginsInstrument(): Unit =
    install("runner")
    val message = """{"message":"Greet {\"instrument\":\"greeter\",\"parameters\":{\"command\":\"run\",\"name\":\"Bob\"}}"}"""
    val id = TestServer.call(running, "POST", "/api/v1/conversations/plugin-1/messages", message)._2.hcursor.get[String]("activityId").toOption.get
    // finished waits up to 30 s for a completed or failed activity, and its result is ignored
    // here.
    TestServer.finished(running, id)
    // every installed test plugin names its instrument greeter; each answers "<its greeting> Bob"
    val content = TestServer.call(running, "GET", s"/api/v1/activities/$id/output/0")._2.hcursor.get[String]("content")
    assertTrue(content.exists(_.endsWith(" Bob")), content.toString)

  /**
   * The manifest names a class that cannot be found. The test expects a 400 reply and an entry in
   * the failed list whose jarPath ends with broken.jar.
   */
  @Test def brokenJarLandsInFailedList(): Unit =
    val response = send("POST", "/api/v1/plugins/install", s"""{"jarPath":"${jar("broken.jar", "no.such.Plugin", "broken")}"}""")
    assertEquals(400, response.statusCode())
    val failed = json(TestServer.get(running, "/api/v1/plugins/failed", admin).body)
    assertTrue(failed.values.get.exists(_.hcursor.get[String]("jarPath").exists(_.endsWith("broken.jar"))))

  /**
   * The schema route serves the JAR's config-schema.json, whose type is object. An id that was
   * never installed gives 404.
   */
  @Test def getsInfoAndSchema(): Unit =
    install("info")
    assertEquals(Right("info plugin"), json(TestServer.get(running, "/api/v1/plugins/info", admin).body).downField("manifest").get[String]("name"))
    assertEquals(Right("object"), json(TestServer.get(running, "/api/v1/plugins/info/config-schema", admin).body).get[String]("type"))
    assertEquals(404, TestServer.get(running, "/api/v1/plugins/nothing", admin).statusCode())

  /**
   * appliedLive is true because TestPlugin.updateConfig returns true. The second PUT omits
   * greeting and sends a blank colour. The test expects greeting to be kept and colour to be
   * dropped, both in the served config and in hefty.conf.
   */
  @Test def updatesConfigAndPersistsIt(): Unit =
    install("configured")
    val put = send("PUT", "/api/v1/plugins/configured/config", """{"greeting":"hi","colour":"red"}""")
    assertEquals(Right(true), json(put.body).get[Boolean]("appliedLive"))
    send("PUT", "/api/v1/plugins/configured/config", """{"colour":" "}""")
    val config = json(TestServer.get(running, "/api/v1/plugins/configured/config", admin).body).downField("config")
    assertEquals(Right(Map("greeting" -> "hi")), config.as[Map[String, String]])
    assertTrue(Files.readString(dir.resolve("hefty.conf")).contains("greeting"))
    assertFalse(Files.readString(dir.resolve("hefty.conf")).contains("colour"))

  @Test def unloadsPlugins(): Unit =
    install("unloaded")
    // The first DELETE answers 204. Once the plugin is gone, the same DELETE answers 404.
    assertEquals(204, send("DELETE", "/api/v1/plugins/unloaded", "").statusCode())
    assertEquals(404, send("DELETE", "/api/v1/plugins/unloaded", "").statusCode())

  /**
   * A request with no token gets 401 with an error field. A token whose user has only the User
   * role also gets 401.
   */
  @Test def refusesRequestsWithoutAnAdminSession(): Unit =
    val anonymous = TestServer.get(running, "/api/v1/plugins", None)
    assertEquals(401, anonymous.statusCode())
    assertTrue(json(anonymous.body).get[String]("error").isRight)
    assertEquals(401, TestServer.get(running, "/api/v1/plugins", Some("user-token")).statusCode())
