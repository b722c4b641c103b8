/*
 * Drives the /api/v1/knowledge HTTP routes and the knowledge manager actor, on a server wired to a
 * local model server. Each test seeds items through the store, then calls a route through
 * TestServer.call or asks the manager, and checks both the reply and the stored state. All tests
 * share one database, so ids carry a prefix per test, and lists are fetched with a large limit.
 * Embedding, consolidation, import and improvement steps depend on the model server answering.
 */
package unnamed

import io.circe.Json
import modelserver.ModelServer
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import unnamed.KnowledgeMessages.*

import scala.concurrent.Await
import scala.concurrent.duration.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KnowledgeRoutesTest:
  /**
   * The model server starts first because the server config is built from its address.
   */
  private val model = ModelServer.start()
  private val running = TestServer.start(TestServer.config(TestServer.dataDir(), TestServer.users + TestServer.modelServer(model)))
  private val db = running.ctx.knowledgeStore
  /**
   * The ask pattern needs an actor system and a Timeout in scope. Both come from these givens.
   */
  private given org.apache.pekko.actor.typed.ActorSystem[Nothing] = running.system
  private given Timeout = Timeout(30.seconds)
  import Knowledge.*

  @AfterAll def stop(): Unit =
    running.stop()
    model.stop()

  /**
   * Prefixes the knowledge route path and returns the status code together with the parsed JSON
   * reply.
   */
  private def call(method: String, path: String, body: String = "") = TestServer.call(running, method, "/api/v1/knowledge" + path, body)
  /**
   * Yields null when the field is absent or not a string, so a bad reply fails an equality check
   * instead of throwing.
   */
  private def str(json: Json, field: String) = json.hcursor.get[String](field).toOption.orNull
  /**
   * f receives the reply actor ref and builds the command. The result is awaited for at most 30
   * seconds.
   */
  private def ask[R](f: ActorRef[R] => KnowledgeCommand): R = Await.result(running.ctx.knowledgeManager.ask[R](f), 30.seconds)

  @Test def listsItemsWithAndWithoutAType(): Unit =
    db.saveSkill(skill("l-s", "list skill", "g")).get
    db.saveEntity(entity("l-e", "List Town")).get
    // A limit of 500 keeps items saved by other tests in the shared database from pushing these
    // two off the page.
    val (status, all) = call("GET", "?limit=500")
    assertEquals(200, status)
    val ids = all.hcursor.downField("items").as[List[Json]].toOption.get.map(str(_, "id"))
    assertTrue(ids.contains("l-s") && ids.contains("l-e"))
    // With knowledgeType=skill every returned item must be a skill, and l-s must be among them.
    val skills = call("GET", "?knowledgeType=skill&limit=500")._2.hcursor.downField("items").as[List[Json]].toOption.get
    assertTrue(skills.forall(str(_, "knowledgeType") == "skill") && skills.exists(str(_, "id") == "l-s"))

  @Test def statsCountActiveItems(): Unit =
    db.saveSkill(skill("st-s", "stats skill", "g")).get
    // The route's activeSkills must equal the count that the store builds directly at the same
    // moment.
    assertEquals(db.buildStats.activeSkills, call("GET", "/stats")._2.hcursor.get[Int]("activeSkills").toOption.get)

  @Test def getsAnItemOrAnswers404(): Unit =
    db.saveSkill(skill("g-s", "get skill", "grind")).get
    val (status, item) = call("GET", "/g-s")
    assertEquals((200, "get skill", "skill"), (status, str(item, "name"), str(item, "knowledgeType")))
    assertEquals(404, call("GET", "/no-such-item")._1)

  @Test def updatesAnItemAndKeepsItsVersions(): Unit =
    db.saveSkill(skill("u-s", "update skill", "old guidance")).get
    // The body changes only the guidance, and the reply reports that the item was re-embedded.
    val (status, reply) = call("PUT", "/u-s", """{"guidance": "new guidance"}""")
    assertEquals((200, true), (status, reply.hcursor.get[Boolean]("reEmbedded").toOption.get))
    assertEquals(Some("new guidance"), db.getSkill("u-s").map(_.guidance))
    // The version list holds the content before the update, so its single entry has the "old
    // guidance".
    val versions = call("GET", "/u-s/versions")._2.hcursor.downField("versions").as[List[Json]].toOption.get
    assertEquals(List("old guidance"), versions.map(_.hcursor.downField("content").get[String]("guidance").toOption.get))
    // Reverting to version 1 restores the old guidance, while a version that was never stored (9)
    // answers 404.
    assertEquals(200, call("POST", "/u-s/versions/1/revert")._1)
    assertEquals(Some("old guidance"), db.getSkill("u-s").map(_.guidance))
    assertEquals(404, call("POST", "/u-s/versions/9/revert")._1)

  @Test def statusChangesAreCheckedAndApplied(): Unit =
    db.saveSkill(skill("s-s", "status skill", "g")).get
    // The lower-case name "inactive" is accepted, and the reply spells the status "Inactive".
    assertEquals((200, "Inactive"), { val r = call("PUT", "/s-s/status", """{"status":"inactive"}"""); (r._1, str(r._2, "status")) })
    // An unknown status name and a direct switch to Superseded both answer 400. Reactivating an
    // item that is already Superseded answers 409.
    assertEquals(400, call("PUT", "/s-s/status", """{"status":"Unknown"}""")._1)
    assertEquals(400, call("PUT", "/s-s/status", """{"status":"Superseded"}""")._1)
    db.saveSkill(skill("s-old", "superseded skill", "g").copy(status = KnowledgeStatus.Superseded)).get
    assertEquals(409, call("PUT", "/s-old/status", """{"status":"Active"}""")._1)

  @Test def deletesItemsById(): Unit =
    db.saveSkill(skill("d-s", "delete skill", "g")).get
    db.saveAntipattern(antipattern("d-p", "delete antipattern", List("x"))).get
    // Ids go in the DELETE body. The unknown "d-none" is passed over, so the deleted count is 2.
    val (status, reply) = call("DELETE", "", """{"ids": ["d-s", "d-p", "d-none"]}""")
    assertEquals((200, 2), (status, reply.hcursor.get[Int]("deleted").toOption.get))
    assertEquals((None, None), (db.getSkill("d-s"), db.getAntipattern("d-p")))

  @Test def consolidatesTwoSkillsAndConfirms(): Unit =
    db.saveSkill(skill("c-1", "brew coffee", "grind beans", List("coffee"))).get
    db.saveSkill(skill("c-2", "make coffee", "use fresh beans", List("espresso"))).get
    // The reply carries a merged proposal. It is sent back to confirm with a kindName of "skill"
    // added.
    val (status, reply) = call("POST", "/consolidate", """{"ids": ["c-1", "c-2"]}""")
    assertEquals(200, status)
    val proposal = reply.hcursor.downField("proposal").focus.get.deepMerge(Json.obj("kindName" -> Json.fromString("skill")))
    val (confirmed, result) = call("POST", "/consolidate/confirm", Json.obj("ids" -> Json.arr(Json.fromString("c-1"), Json.fromString("c-2")), "proposal" -> proposal).noSpaces)
    assertEquals(200, confirmed)
    val newId = str(result, "newItemId")
    assertEquals(Some(KnowledgeStatus.Active), db.getSkill(newId).map(_.status))
    // After confirmation the new item is Active and both originals point to it through
    // supersededBy.
    assertEquals(List(Some(newId), Some(newId)), List("c-1", "c-2").map(db.getSkill(_).flatMap(_.supersededBy)))

  @Test def rebuildsEmbeddingsAndFindsCandidates(): Unit =
    // The two skills have the same text, so their rebuilt embeddings should fall into one cluster.
    db.saveSkill(skill("r-1", "water plants", "water the garden plants every morning")).get
    db.saveSkill(skill("r-2", "water plants", "water the garden plants every morning")).get
    val (status, rebuilt) = call("POST", "/rebuild-embeddings")
    // The rebuild answers 202. The skill count is checked with at least 2 because other tests'
    // skills share the database.
    assertEquals(202, status)
    assertTrue(rebuilt.hcursor.get[Int]("skills").toOption.get >= 2)
    val clusters = call("GET", "/consolidation-candidates")._2.hcursor.downField("clusters").as[List[Json]].toOption.get
    // Passes when some cluster's ids all lie within r-1 and r-2.
    assertTrue(clusters.exists(_.hcursor.get[List[String]]("itemIds").toOption.get.toSet.subsetOf(Set("r-1", "r-2")) ))

  @Test def importsTextFiles(): Unit =
    // The third file holds only a space, so the import counts 2 imported and 1 skipped.
    val body = """{"files": [{"name": "tea.txt", "content": "Steep green tea for two minutes."}, {"name": "bike.txt", "content": "Oil the bike chain monthly."}, {"name": "empty.txt", "content": " "}]}"""
    val (status, reply) = call("POST", "/import-files", body)
    assertEquals((200, 2, 1), (status, reply.hcursor.get[Int]("imported").toOption.get, reply.hcursor.get[Int]("skipped").toOption.get))

  @Test def savesExtractedKnowledgeWithModelAndProvider(): Unit =
    // The model and provider passed with the command end up as the saved skill's model tags.
    val skillReply = ask[Either[Throwable, Skill]](SaveExtractedSkill(ExtractedSkillData("fold shirts", "neatly", "home", Nil, "fold twice", Nil), "act-1", "model-x", "provider-y", _))
    val saved = skillReply.toOption.get
    assertEquals((List("model-x"), List("provider-y")), (saved.modelTags.map(_.modelId), saved.modelTags.map(_.provider)))
    assertTrue(db.getSkill(saved.id).isDefined)
    val apReply = ask[Either[Throwable, Antipattern]](SaveExtractedAntipattern(ExtractedAntipatternData("skip tests", "d", "dev", List("no tests"), "bugs", "write tests", AntipatternSeverity.High), "act-1", "model-x", "provider-y", _))
    assertEquals(List("model-x"), apReply.toOption.get.modelTags.map(_.modelId))

  /**
   * The improvement steps run in order, each fed from the last. Audit finds the duplicate cluster,
   * dedup proposes a merge, and confirm applies it. Refine then proposes new content for the kept
   * items, and refine confirm writes it.
   */
  @Test def improvementPipelineRunsItsSteps(): Unit =
    db.saveSkill(skill("i-1", "sweep floors", "use a broom")).get
    db.saveSkill(skill("i-2", "sweep floors", "use a broom")).get
    // Embeddings are rebuilt first so that the audit can see i-1 and i-2 as duplicates.
    call("POST", "/rebuild-embeddings")
    val audit = ask[Either[KnowledgeFailure, AuditResponse]](ImprovementAudit(_)).toOption.get
    val cluster = audit.duplicateClusters.find(_.itemIds.contains("i-1")).get
    assertTrue(ask[Either[KnowledgeFailure, EnrichResponse]](ImprovementEnrich(List("i-1"), _, None, None)).toOption.get.enriched.contains("i-1"))
    val dedup = ask[Either[KnowledgeFailure, DedupResponse]](ImprovementDedup(List(cluster), _, None, None)).toOption.get
    val confirmed = ask[Either[KnowledgeFailure, DedupConfirmResponse]](ImprovementDedupConfirm(dedup.proposals, _)).toOption.get
    // Confirm applies one item per proposal, namely the keepId of each.
    assertEquals(dedup.proposals.map(_.keepId), confirmed.applied)
    val refine = ask[Either[KnowledgeFailure, RefineResponse]](ImprovementRefine(confirmed.applied, _, None, None)).toOption.get
    val refined = ask[Either[KnowledgeFailure, DedupConfirmResponse]](ImprovementRefineConfirm(refine.proposals, refine, _)).toOption.get
    assertEquals(confirmed.applied, refined.applied)
    // The first refined name is written to the stored skill.
    assertEquals(refine.proposals.head.name, db.getSkill(refined.applied.head).get.name)

  @Test def withoutAnLlmRebuildAnswers503(): Unit =
    // An empty cognition base URL leaves the server without a language model, and the rebuild
    // route answers 503.
    val offline = TestServer.start(TestServer.config(TestServer.dataDir(), TestServer.users + "hefty.cognition.base-url = \"\"\n"))
    try assertEquals(503, TestServer.call(offline, "POST", "/api/v1/knowledge/rebuild-embeddings")._1)
    finally offline.stop()
