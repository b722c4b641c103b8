/*
 * Starts a server without a model and uses its ConversationStore directly to check saving,
 * listing, updating, merging usage and deleting. Vector search is tested only when the sqlite-vec
 * file exists. Each test works on its own conversation ids, so the tests share one database
 * without seeing each other's rows.
 */
package unnamed

import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.nio.file.{Files, Paths}
import java.time.Instant

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConversationStoreTest:
  /** The optional sqlite-vec extension, which .ci/run fetches; without it the vector test is skipped. */
  private val vec0 = Paths.get("target/sqlite-vec/package/vec0.so").toAbsolutePath
  /**
   * The extension path is added to the config only when the file exists; otherwise no extra
   * setting is passed.
   */
  private val running = TestServer.start(TestServer.config(TestServer.dataDir(),
    if Files.exists(vec0) then s"""hefty.database.vec-extension-path = "$vec0"""" else ""))
  private val store = running.ctx.conversationStore

  @AfterAll def stop(): Unit = running.stop()

  private def conversation(id: String, owner: String) =
    Conversation(id, s"session-$id", owner, s"Title $id", ConversationStatus.Idle, Instant.now(), Instant.now(), 0, 0, None, None)

  private def activity(id: String, conversationId: String, second: Int, text: String) =
    // createdAt is a fixed instant plus `second`, which makes the activity order deterministic.
    Activity(id, conversationId, ActivityInput("api", Some(text), Nil), None, None, Nil, None, ActivityStatus.Pending,
      Instant.parse("2026-01-01T00:00:00Z").plusSeconds(second), None, None, false, None, None, None, 0)

  /**
   * Conversations are listed by owner, so bob's c3 is left out. A limit of 2 on three activities
   * gives the last two, a2 and a3, still in ascending order.
   */
  @Test def conversationsAndActivitiesAreListedInOrder(): Unit =
    store.saveConversation(conversation("c1", "alice")).get
    store.saveConversation(conversation("c2", "alice")).get
    store.saveConversation(conversation("c3", "bob")).get
    List(activity("a1", "c1", 1, "first"), activity("a2", "c1", 2, "second"), activity("a3", "c1", 3, "third")).foreach(store.saveActivity(_).get)
    assertEquals(Set("c1", "c2"), store.listConversations("alice", None, 10, 0).get.map(_.id).toSet)
    assertEquals(List("a1", "a2", "a3"), store.listActivities("c1", 10).get.map(_.id))
    assertEquals(List("a2", "a3"), store.listActivities("c1", 2).get.map(_.id))

  /**
   * Status, metadata and response are updated in turn. The read must return every field as
   * written, and completedAt must be set once the Failed response is stored.
   */
  @Test def activityUpdatesReadBackIntact(): Unit =
    store.saveConversation(conversation("c4", "alice")).get
    store.saveActivity(activity("a4", "c4", 1, "run it")).get
    val action = ExecutedAction(Some(1), PlannedAction("file_assist", Map("path" -> Json.fromString("notes.txt"))), false,
      Some("no such file"), Some(ActionDigest(0, "out/0.json", "", "missing")), Some(7L))
    val loops = List(ReasoningLoop(1, Some("look at the notes"), List(action)))
    val usage = UsageStats(10, 5, Some("m"), llmCallCount = 1, knowledgeChanges = Map("skill" -> 1))
    store.updateActivityStatus("a4", ActivityStatus.Processing).get
    store.updateActivityMetadata("a4", loops, Some(usage), true, Some("length")).get
    store.updateActivityResponse("a4", "partial answer", ActivityStatus.Failed, Some(ErrorInfo("TIMEOUT", "too slow"))).get
    val read = store.findActivity("a4").get.get
    assertEquals((ActivityStatus.Failed, Some("partial answer")), (read.status, read.response))
    assertEquals((loops, Some(usage)), (read.reasoningLoops, read.usageStats))
    assertEquals((true, Some("length"), Some(ErrorInfo("TIMEOUT", "too slow"))), (read.truncated, read.finishReason, read.error))
    assertTrue(read.completedAt.isDefined)

  /**
   * The two updates are merged: 10+3=13 prompt tokens, 5+2=7 eval tokens and 1+1=2 calls, with the
   * model taken from the later record.
   */
  @Test def usageMergesAcrossUpdates(): Unit =
    store.saveConversation(conversation("c5", "alice")).get
    store.updateUsageStats("c5", UsageStats(10, 5, None, llmCallCount = 1)).get
    store.updateUsageStats("c5", UsageStats(3, 2, Some("m"), llmCallCount = 1)).get
    val stats = store.findConversation("c5").get.get.usageStats.get
    assertEquals((13, 7, 2, Some("m")), (stats.promptEvalCount, stats.evalCount, stats.llmCallCount, stats.model))

  /**
   * Deleting from anchor b2 removes b2 and the later b3 and returns their ids. Deleting the
   * conversation also removes its remaining activity b1.
   */
  @Test def deletesFromAnAnchorAndWholeConversations(): Unit =
    store.saveConversation(conversation("c6", "alice")).get
    List(activity("b1", "c6", 1, "one"), activity("b2", "c6", 2, "two"), activity("b3", "c6", 3, "three")).foreach(store.saveActivity(_).get)
    assertEquals(Set("b2", "b3"), store.deleteActivitiesFromAnchor("c6", "b2").get.toSet)
    assertEquals(List("b1"), store.listActivities("c6", 10).get.map(_.id))
    store.deleteConversation("c6").get
    assertEquals((None, None), (store.findConversation("c6").get, store.findActivity("b1").get))

  /**
   * v1 is saved twice with the same unit vector, and a top-2 search along axis 0 must return v1
   * then v2, with no second v1.
   */
  @Test def savingAnEmbeddingAgainKeepsOneVectorForTheActivity(): Unit =
    assumeTrue(Files.exists(vec0))
    store.saveConversation(conversation("c7", "alice")).get
    List(activity("v1", "c7", 1, "one"), activity("v2", "c7", 2, "two")).foreach(store.saveActivity(_).get)
    def unit(axis: Int) = Vector.tabulate(768)(i => if i == axis then 1f else 0f)
    List("v1" -> unit(0), "v2" -> unit(1), "v1" -> unit(0)).foreach((id, v) => store.saveEmbedding(id, v).get)
    assertEquals(List("v1", "v2"), store.searchSimilarActivities(unit(0), 2).map(_._1))
