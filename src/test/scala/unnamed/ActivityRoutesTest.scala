/*
 * Runs the whole server against a stub model server and drives the activity and conversation HTTP
 * routes under /api/v1. Calls are made as admin-token unless a test passes the second user's token
 * to check ownership refusals. Each test uses its own conversation id so the listings stay
 * independent. The shared activity `finished` is created lazily by whichever test touches it
 * first. Tests that slow the model to keep an activity running reset delayMs in a finally block,
 * so later tests are not slowed.
 */
package unnamed

import io.circe.Json
import modelserver.ModelServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.util.Base64

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ActivityRoutesTest:
  private val model = ModelServer.start()
  private val running = TestServer.start(TestServer.config(TestServer.dataDir(), TestServer.users + TestServer.modelServer(model)))
  private val store = running.ctx.conversationStore
  private val other = Some("user-token")

  @AfterAll def stop(): Unit =
    running.stop()
    model.stop()

  /**
   * Returns the status and the parsed JSON body; the path is prefixed with /api/v1 and the token
   * defaults to the admin one.
   */
  private def call(method: String, path: String, body: String = "", token: Option[String] = Some("admin-token")) =
    TestServer.call(running, method, "/api/v1" + path, body, token)

  /**
   * .get throws if the reply has no activityId, which fails the calling test.
   */
  private def send(conversationId: String, message: String): String =
    call("POST", s"/conversations/$conversationId/messages", Json.obj("message" -> Json.fromString(message)).noSpaces)._2
      .hcursor.get[String]("activityId").toOption.get

  private def done(activityId: String): Activity = TestServer.finished(running, activityId)

  /**
   * The message carries a file_assist read of a file that does not exist, giving an activity with
   * an action at index 0 that still ends as completed. It lives in routes-1 and is always the
   * first activity there, because only listsAConversationsActivitiesWithPaging adds to that
   * conversation.
   */
  private lazy val finished: String =
    val id = send("routes-1", """Look {"instrument":"file_assist","parameters":{"command":"read","path":"missing.txt"}}""")
    done(id)
    id

  /**
   * A one-item page at offset 0 holds the later activity, while the unpaged list is oldest first:
   * [first, second].
   */
  @Test def listsAConversationsActivitiesWithPaging(): Unit =
    val first = finished
    val second = send("routes-1", "second message")
    done(second)
    val (status, page) = call("GET", "/conversations/routes-1/activities?limit=1&offset=0")
    assertEquals(200, status)
    assertEquals(List(second), page.hcursor.downField("activities").as[List[Json]].toOption.get.map(_.hcursor.get[String]("id").toOption.get))
    val all = call("GET", "/conversations/routes-1/activities")._2.hcursor.downField("activities").as[List[Json]].toOption.get
    assertEquals(List(first, second), all.map(_.hcursor.get[String]("id").toOption.get))
    assertTrue(all.head.hcursor.downField("knowledgeChanges").focus.exists(_.isArray))

  @Test def getsAnActivityOr404(): Unit =
    val (status, activity) = call("GET", s"/activities/$finished")
    assertEquals((200, "completed"), (status, activity.hcursor.get[String]("status").toOption.get))
    assertEquals(404, call("GET", "/activities/no-such-activity")._1)

  /**
   * Index 0 exists and index 7 does not, which gives 404. Every log entry returned must carry this
   * activity's id.
   */
  @Test def readsAnActionsOutputAndTheLogs(): Unit =
    assertEquals(200, call("GET", s"/activities/$finished/output/0")._1)
    assertEquals(404, call("GET", s"/activities/$finished/output/7")._1)
    val logs = call("GET", s"/activities/$finished/logs?limit=500")._2.hcursor.downField("logs").as[List[Json]].toOption.get
    assertTrue(logs.nonEmpty && logs.forall(_.hcursor.get[String]("activityId").toOption.contains(finished)))

  @Test def attachmentsThatDoNotExistAre404(): Unit =
    assertEquals(404, call("GET", s"/activities/$finished/attachments/none.txt")._1)

  /**
   * "brew at 80 degrees" is 18 bytes and the PNG header is 4. Each attachment is stored under
   * attachments/<name> with a type taken from its extension. Its content comes back as the same
   * base64, and a file_assist read of attachments/notes.txt produces the reply.
   */
  @Test def attachedFilesAreStoredListedServedAndRead(): Unit =
    val files = List("notes.txt" -> "brew at 80 degrees".getBytes, "pic.png" -> Array[Byte](-119, 80, 78, 71))
    val encoded = files.map((name, bytes) => name -> Base64.getEncoder.encodeToString(bytes))
    val (status, reply) = call("POST", "/conversations/routes-4/messages", Json.obj(
      "message" -> Json.fromString("""Read {"instrument":"file_assist","parameters":{"command":"read","path":"attachments/notes.txt"}}"""),
      "attachments" -> Json.fromValues(encoded.map((name, data) => Json.obj("fileName" -> Json.fromString(name), "base64" -> Json.fromString(data))))
    ).noSpaces)
    assertEquals(201, status)
    val id = reply.hcursor.get[String]("activityId").toOption.get
    assertEquals(Some("Result: brew at 80 degrees"), done(id).response.map(_.trim))
    assertEquals(Right(List(Attachment("notes.txt", "text/plain", 18, None, Some("attachments/notes.txt")),
      Attachment("pic.png", "image/png", 4, None, Some("attachments/pic.png")))),
      call("GET", s"/activities/$id")._2.hcursor.downField("input").get[List[Attachment]]("attachments"))
    for (name, data) <- encoded do
      assertEquals(Right(data), call("GET", s"/activities/$id/attachments/$name")._2.hcursor.get[String]("base64"))
      assertEquals(403, call("GET", s"/activities/$id/attachments/$name", token = other)._1)

  /**
   * A name that climbs out with ../ and an invalid base64 body each give 400. routes-5 must not
   * exist afterwards, so validation happens before any conversation is saved.
   */
  @Test def badAttachmentsAreRefusedAndNothingStarts(): Unit =
    for attachment <- List("""{"fileName":"../x.txt","base64":"aGk="}""", """{"fileName":"x.txt","base64":"@@"}""") do
      assertEquals(400, call("POST", "/conversations/routes-5/messages", s"""{"message":"hi","attachments":[$attachment]}""")._1)
    assertEquals(None, store.findConversation("routes-5").get)

  /**
   * attachments/a needn't exist: the ownership check answers 403 before any lookup could answer
   * 404.
   */
  @Test def anotherUsersTokenIsRefused(): Unit =
    for path <- List(s"/activities/$finished/output/0", s"/activities/$finished/logs", s"/activities/$finished/attachments/a") do
      assertEquals(403, call("GET", path, token = other)._1, path)
    assertEquals(403, call("POST", s"/activities/$finished/stop", token = other)._1)
    assertEquals(403, call("POST", s"/activities/$finished/cue", """{"cue":"hi"}""", token = other)._1)
    assertEquals(403, call("POST", s"/activities/$finished/resubmit", """{"message":"hi"}""", token = other)._1)

  /**
   * The 1.5 s model delay keeps the activity running long enough to cue it and stop it. An empty
   * cue is refused, the cue text must reach the logs, and exactly one
   * activity-notification-adapter line may appear in the actor tree.
   */
  @Test def stopsAndCuesARunningActivity(): Unit =
    model.delayMs = 1500
    try
      val id = send("routes-2", "a slow question")
      assertEquals(200, call("POST", s"/activities/$id/cue", """{"cue":"be brief"}""")._1)
      assertEquals(400, call("POST", s"/activities/$id/cue", """{"cue":""}""")._1)
      assertEquals((200, Json.True), { val r = call("POST", s"/activities/$id/stop"); (r._1, r._2.hcursor.downField("stopped").focus.get) })
      assertEquals(Some("Stopped at the user's request"), done(id).stopReason)
      val logs = call("GET", s"/activities/$id/logs?limit=500")._2.hcursor.downField("logs").as[List[Json]].toOption.get
      assertTrue(logs.exists(_.hcursor.get[String]("message").exists(_.contains("cue: be brief"))), logs.toString)
      assertEquals(1, running.system.printTree.linesIterator.count(_.contains("activity-notification-adapter")))
    finally model.delayMs = 0

  /**
   * The second user is refused with 403, and the owner gets 409 while the conversation is busy.
   * done waits for the slow activity before delayMs is reset.
   */
  @Test def messagesToAnotherUsersOrABusyConversationAreRefused(): Unit =
    model.delayMs = 1500
    try
      val id = send("routes-6", "a slow question")
      assertEquals(403, call("POST", "/conversations/routes-6/messages", """{"message":"mine now"}""", token = other)._1)
      assertEquals(409, call("POST", "/conversations/routes-6/messages", """{"message":"and another"}""")._1)
      done(id)
    finally model.delayMs = 0

  /**
   * Resubmitting the first activity replaces it and every later one, so only the replacement is
   * left. Resubmitting the replacement while it still runs gives 409, and once it has finished, an
   * empty message gives 400.
   */
  @Test def resubmitReplacesLaterActivitiesOrAnswers409(): Unit =
    val first = send("routes-3", "first question")
    done(first)
    val later = send("routes-3", "later question")
    done(later)
    model.delayMs = 1500
    val replacement =
      try
        val (status, reply) = call("POST", s"/activities/$first/resubmit", """{"message":"edited question"}""")
        assertEquals(201, status)
        val id = reply.hcursor.get[String]("activityId").toOption.get
        assertEquals(409, call("POST", s"/activities/$id/resubmit", """{"message":"again"}""")._1)
        id
      finally model.delayMs = 0
    done(replacement)
    assertEquals(List(replacement), store.listActivities("routes-3", 10).get.map(_.id))
    assertEquals(400, call("POST", s"/activities/$replacement/resubmit", """{"message":""}""")._1)
