/*
 * Runs the learning coordinator on a server wired to the local model server. Tests either feed
 * completed activities straight into its queue and wait on the result promise, or post messages
 * over HTTP and poll the knowledge log. They check what is learned: skills, entities, embeddings,
 * index hits and log entries. They also check that a user with auto-learning off is skipped, and
 * that learning the same guidance again does not append it twice.
 */
package unnamed

import modelserver.ModelServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.time.Instant
import java.util.concurrent.TimeUnit
import scala.concurrent.{Await, Promise}
import scala.concurrent.duration.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LearningTest:
  private val model = ModelServer.start()
  /**
   * Adds a user with token "t" whose settings turn auto-learning off. The admin token from
   * TestServer.users keeps it on.
   */
  private val running = TestServer.start(TestServer.config(TestServer.dataDir(),
    TestServer.users + TestServer.modelServer(model) +
      """hefty.session.users += { token = "t", public-key = "quiet", roles = ["User"], settings { autoLearningEnabled = "false" } }"""))
  private val db = running.ctx.knowledgeStore
  /**
   * Fetches the coordinator that the started server runs, and fails at once if there is none.
   */
  private val coordinator = LearningHub.coordinator().get

  @AfterAll def stop(): Unit =
    running.stop()
    model.stop()

  /**
   * Stores a conversation and a completed activity, registers the promise under the activity id in
   * processingTasks, then offers a task, waiting at most one second for queue room. The result is
   * awaited for up to 60 seconds.
   */
  private def learn(activityId: String, conversationId: String, text: String): LearningResult =
    running.ctx.conversationStore.saveConversation(Conversation(conversationId, "s", "alice", "Learning", ConversationStatus.Idle,
      Instant.now(), Instant.now(), 1, 0, None, None)).get
    val activity = Activity(activityId, conversationId, ActivityInput("api", Some(text), Nil), None, None, Nil, Some("Done."),
      ActivityStatus.Completed, Instant.now(), Some(Instant.now()), None, false, None, None, None, 0)
    running.ctx.conversationStore.saveActivity(activity).get
    val promise = Promise[LearningResult]()
    coordinator.processingTasks.put(activityId, promise)
    assertTrue(coordinator.learningQueue.offer(LearningTask(activity, LearningInputs(true, "Done.", 10), ConversationContext(activity), promise), 1, TimeUnit.SECONDS))
    Await.result(promise.future, 60.seconds)

  @Test def learnsASkillAndAnEntityThenUpdatesTheSkill(): Unit =
    val text = "Descale the Nespresso machine with citric acid every month"
    val first = learn("la-1", "lc-1", text)
    // One activity yields exactly one skill and one entity, and both are found under the same
    // name, drawn from the text.
    assertEquals((1, 1), (first.skillsSaved, first.entitiesSaved))
    val skill = db.skills.findByName("Descale the Nespresso machine").get
    val entity = db.findEntityByKey("Descale the Nespresso machine").get
    assertTrue(skill.embedding.isDefined && entity.embedding.isDefined)
    val index = running.ctx.knowledgeIndexer.get
    // A search with the skill's own embedding returns both the skill and the entity.
    val hits = Await.result(index.searchItems(skill.embedding.get, None, 10), 10.seconds).map(_.id)
    assertTrue(hits.contains(skill.id) && hits.contains(entity.id))
    assertEquals(Set("skill", "entity"), db.queryKnowledge("la-1").map(_.itemType).toSet)
    // The tracker records two updates, the skill and the entity, for conversation lc-1.
    assertEquals(Some(2), Option(KnowledgeUpdateTracker.latestUpdates.get("lc-1")).map(_.totalCount))

    // Learning the same text again saves no new skill. The single existing skill instead moves to
    // a higher version.
    val second = learn("la-2", "lc-2", text)
    assertEquals(0, second.skillsSaved)
    assertEquals(List(skill.id), db.searchSkills(None, None, 100, 0)._1.filter(_.name == skill.name).map(_.id))
    assertTrue(db.getSkill(skill.id).get.version > skill.version)

  /** Learning runs one task at a time in order, so once the later learner's run is learned, the quiet one's would be too. */
  @Test def aUserWithAutoLearningOffIsNotLearnedFrom(): Unit =
    // Posts a message as the given token, waits until the activity finishes, and returns its id.
    def post(token: String, conversationId: String, message: String): String =
      val (_, reply) = TestServer.call(running, "POST", s"/api/v1/conversations/$conversationId/messages", s"""{"message":"$message"}""", Some(token))
      TestServer.finished(running, reply.hcursor.get[String]("activityId").toOption.get).id
    val quiet = post("t", "quiet-1", "Water the basil plants every morning")
    val learner = post("admin-token", "learner-1", "Repot the lemon tree every spring")
    // Polls the log every 200 ms for up to 30 seconds until the learner's activity shows up.
    val deadline = System.currentTimeMillis() + 30000
    while db.queryKnowledge(learner).isEmpty && System.currentTimeMillis() < deadline do Thread.sleep(200)
    assertTrue(db.queryKnowledge(learner).nonEmpty)
    assertTrue(db.queryKnowledge(quiet).isEmpty)

  @Test def guidanceLearnedAgainAfterAnUpdateIsNotRepeated(): Unit =
    learn("lg-1", "lgc-1", "Water the fern with rain water every week")
    // The longer text extends the fern skill. The merged guidance keeps the first text, a blank
    // line, and then the new part.
    learn("lg-2", "lgc-2", "Water the fern with rain water every week and mist the leaves")
    val skill = db.skills.findByName("Water the fern with").get
    assertTrue(skill.guidance.contains("every week\n\n") && skill.guidance.endsWith("mist the leaves"))
    // Learning the longer text a third time leaves the guidance exactly as it was.
    learn("lg-3", "lgc-3", "Water the fern with rain water every week and mist the leaves")
    assertEquals(skill.guidance, db.getSkill(skill.id).get.guidance)

  @Test def aMergedCandidateLearnedAgainAddsItsGuidanceOnce(): Unit =
    given scala.concurrent.ExecutionContext = scala.concurrent.ExecutionContext.global
    // The writer is built directly over the store, the index and the current embedding service, so
    // learnSkill can be called without the queue.
    val writer = KnowledgeWriter(db, running.ctx.knowledgeIndexer.get, running.ctx.swappableEmbeddingService.get.get, 0.5f, None)
    def learnSkill(name: String, guidance: String) =
      Await.result(writer.learnSkill(SkillCandidate(name, "Making a pot of tea", "drinks", guidance = guidance), "lw"), 30.seconds)
    // The first call must create an item, and the pattern binds its id. @unchecked accepts that
    // the match can fail.
    val SkillPersistEvent.Created(Some(id)) = learnSkill("Brew green tea", "Steep for two minutes."): @unchecked
    // A near-identical name merges into the same item, and repeating that merge leaves the
    // guidance unchanged.
    assertEquals(SkillPersistEvent.Merged(Some(id)), learnSkill("Brewing green tea", "Use water at eighty degrees."))
    val merged = db.getSkill(id).get.guidance
    learnSkill("Brewing green tea", "Use water at eighty degrees.")
    assertEquals(merged, db.getSkill(id).get.guidance)
