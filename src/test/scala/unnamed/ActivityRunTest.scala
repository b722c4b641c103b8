/*
 * Posts messages over HTTP to a server backed by the stub model, waits for each activity to
 * finish, and checks the stored outcome. The tests cover completion, usage counts, planned
 * instrument calls, skill enrichment followed by learning, a model failure and the refusal of
 * empty input. The model's failStatus is reset in finally so the failure does not leak into other
 * tests.
 */
package unnamed

import io.circe.Json
import modelserver.ModelServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ActivityRunTest:
  private val model = ModelServer.start()
  private val running = TestServer.start(TestServer.config(TestServer.dataDir(), TestServer.users + TestServer.modelServer(model)))
  private val store = running.ctx.conversationStore

  @AfterAll def stop(): Unit =
    running.stop()
    model.stop()

  private def post(conversationId: String, message: String): (Int, Json) =
    TestServer.call(running, "POST", s"/api/v1/conversations/$conversationId/messages", Json.obj("message" -> Json.fromString(message)).noSpaces)

  private def finished(activityId: String): Activity = TestServer.finished(running, activityId)

  /**
   * Asserts 201 on creation, then returns the finished Activity.
   */
  private def start(conversationId: String, message: String): Activity =
    val (status, reply) = post(conversationId, message)
    assertEquals(201, status)
    finished(reply.hcursor.get[String]("activityId").toOption.get)

  /**
   * Both replies must contain their raw input and report at least one LLM call, and the
   * conversation must be Idle afterwards.
   */
  @Test def messagesRunToCompletion(): Unit =
    val first = start("run-1", "What is the capital of France?")
    val second = start("run-1", "And of Spain?")
    for a <- List(first, second) do
      assertEquals(ActivityStatus.Completed, a.status)
      assertTrue(a.response.exists(_.contains(a.input.rawText.get)))
      assertTrue(a.usageStats.exists(_.llmCallCount >= 1))
    assertEquals(ConversationStatus.Idle, store.findConversation("run-1").get.get.status)

  /**
   * The second call reads the first action's saved output at offset 6 for 4 bytes, which gives
   * "brew". A path that climbs out of the data directory must fail.
   */
  @Test def plannedInstrumentCallsRunAndTheReplyReflectsThem(): Unit =
    running.ctx.knowledgeStore.saveSkill(Knowledge.skill("tea-skill", "brew tea", "use water at 80 degrees", List("green tea"))).get
    val read = start("run-3", """Read: {"instrument":"knowledge","parameters":{"command":"recall","query":"green tea please"}} {"instrument":"file_assist","parameters":{"command":"read","path":"actions/0.output.txt","offset":6,"maxBytes":4}}""")
    assertEquals(List(true, true), read.reasoningLoops.flatMap(_.executedActions).map(_.success))
    assertEquals(Some("Result: brew"), read.response.map(_.trim))
    assertFalse(start("run-4", """{"instrument":"file_assist","parameters":{"command":"read","path":"../../../hefty.db"}}""")
      .reasoningLoops.flatMap(_.executedActions).head.success)

  /**
   * The skill's embedding is put into the index by hand so retrieval can match it. Learning ends
   * after the activity does, so the test polls every 200 ms for up to 20 s until knowledge appears
   * for the activity.
   */
  @Test def aMatchingSkillIsInTheEnrichmentAndLearningFollows(): Unit =
    running.ctx.knowledgeStore.saveSkill(Knowledge.skill("bike-skill", "oil the bike chain", "oil the bike chain monthly")).get
    running.ctx.knowledgeIndexer.get.putKnowledge("bike-skill", KnowledgeType.Skill,
      scala.concurrent.Await.result(running.ctx.swappableEmbeddingService.get.get.embed(
        ItemSummary.ofSkill(running.ctx.knowledgeStore.getSkill("bike-skill").get, None), None), scala.concurrent.duration.Duration(10, "s")))
    val activity = start("run-5", "oil the bike chain monthly")
    assertEquals(List("bike-skill"), activity.enrichment.toList.flatMap(_.matchedSkills).map(_.skillId))
    val deadline = System.currentTimeMillis() + 20000
    while running.ctx.knowledgeStore.queryKnowledge(activity.id).isEmpty && System.currentTimeMillis() < deadline do Thread.sleep(200)
    assertTrue(running.ctx.knowledgeStore.queryKnowledge(activity.id).nonEmpty)

  /**
   * The stub answers HTTP 500, and the activity must end as Failed with 500 in its error message.
   */
  @Test def aModelErrorFailsTheActivityWithItsError(): Unit =
    model.failStatus = Some(500)
    try
      val failed = start("run-6", "This cannot be answered")
      assertEquals(ActivityStatus.Failed, failed.status)
      assertTrue(failed.error.exists(_.message.contains("500")))
    finally model.failStatus = None

  /**
   * A message of whitespace only is refused with 400.
   */
  @Test def emptyMessagesAreRefused(): Unit =
    assertEquals(400, post("run-8", "  ")._1)
