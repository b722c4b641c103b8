/*
 * Exercises the model-backed services of a server connected to the local model server. They cover
 * JSON extraction by the language model, storing, searching and deleting vectors in the knowledge
 * index, reading the index back through a fresh instance on the same pool, language detection, two
 * concurrent loads of a missing model, and how HTTP and connection failures map to exception
 * types.
 */
package unnamed

import hefty.core.cognition.*
import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder
import modelserver.ModelServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModelServicesTest:
  private val model = ModelServer.start()
  private val dir = TestServer.dataDir()
  private val running = TestServer.start(TestServer.config(dir, TestServer.modelServer(model)))
  /**
   * These are defs, so each use reads whatever provider the swappable holders have at that moment.
   */
  private def llm = running.ctx.swappableCognitionProvider.get.get
  private def embeddings = running.ctx.swappableEmbeddingService.get.get
  private def index = running.ctx.knowledgeIndexer.get

  @AfterAll def stop(): Unit =
    running.stop()
    model.stop()

  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  final case class Summary(title: String, tags: List[String], score: Int)
  /**
   * extractJson needs this decoder to turn the model's reply into a Summary.
   */
  given Decoder[Summary] = deriveDecoder

  @Test def extractJsonDecodesTheAskedShape(): Unit =
    val (summary, usage) = await(llm.extractJson[Summary](
      """Summarize the text as {"title": "<title>", "tags": ["<tag>"], "score": 3}
        |
        |Brewing coffee needs freshly ground beans.""".stripMargin, "summary"))
    assertEquals("Brewing coffee needs freshly", summary.title)
    assertEquals(3, summary.score)
    // One extraction counts as one language model call, with a positive prompt token count.
    assertTrue(usage.promptEvalCount > 0 && usage.llmCallCount == 1)

  @Test def indexFindsDeletesAndSurvivesARestart(): Unit =
    val coffee = await(embeddings.embed("brew coffee", None))
    await(index.putKnowledge("k-coffee", KnowledgeType.Skill, coffee))
    await(index.putKnowledge("k-tax", KnowledgeType.Entity, await(embeddings.embed("tax office", None))))
    assertEquals("k-coffee", await(index.searchItems(coffee, Some(KnowledgeType.Skill), 1)).head.id)
    // A minimum score of 0.9 keeps "tax office" out, leaving only the coffee item.
    assertEquals(List("k-coffee"), await(index.searchWithScore(coffee, 0.9f, None)).map(_.id))
    // A new KnowledgeIndex on the same pool finds the item, so vectors are read from the database
    // and not only from the first instance.
    assertEquals(List("k-coffee"), await(KnowledgeIndex(running.ctx.knowledgeStore.pool)(using scala.concurrent.ExecutionContext.global).searchItems(coffee, Some(KnowledgeType.Skill), 5)).map(_.id))
    await(index.deleteKnowledge("k-coffee"))
    assertEquals(Nil, await(index.searchItems(coffee, Some(KnowledgeType.Skill), 5)))

  @Test def nlpNamesTheLanguage(): Unit =
    assertEquals(Some("en"), running.ctx.nlpService.detectLanguage("The weather is lovely today and we are going for a long walk in the park."))
    assertEquals(Some("de"), running.ctx.nlpService.detectLanguage("Das Wetter ist heute schön und wir machen einen langen Spaziergang im Park."))

  @Test def twoFirstLoadsOfAMissingModelBothGetIt(): Unit =
    val manager = OpenNlpModelManager(AppConfig.ModelConfig(None, false, true, s"${model.baseUrl}/models"), TestServer.dataDir(),
      java.time.Duration.ofSeconds(30), java.time.Duration.ofMinutes(1))
    // The latch releases both futures at once, so the two loads of an absent model race each other
    // and must both succeed.
    val start = java.util.concurrent.CountDownLatch(1)
    val loads = List.fill(2)(Future { start.await(); manager.loadLanguageDetectorModel.isDefined }(using scala.concurrent.ExecutionContext.global))
    start.countDown()
    assertEquals(List(true, true), loads.map(await))

  @Test def failuresBecomeTheMatchingExceptions(): Unit =
    // Waits for the chat future and returns the exception it failed with.
    def failure(): Throwable = Await.ready(llm.chat(List(ChatMessage("user", "hi"))), 30.seconds).value.get.failed.get
    try
      // The model server answers with the set status. 500 becomes LlmHttpException carrying that
      // code, 429 becomes RateLimitException, and the finally block restores normal replies.
      model.failStatus = Some(500)
      assertEquals(500, failure().asInstanceOf[LlmHttpException].statusCode)
      model.failStatus = Some(429)
      assertTrue(failure().isInstanceOf[RateLimitException])
    finally model.failStatus = None
    // Nothing listens on a free port, so the provider fails with ProvidersExhaustedException.
    val offline = CognitionProvider(s"http://127.0.0.1:${TestServer.freePort()}", "m", java.time.Duration.ofSeconds(5))(using scala.concurrent.ExecutionContext.global)
    assertTrue(Await.ready(offline.chat(Nil), 30.seconds).value.get.failed.get.isInstanceOf[ProvidersExhaustedException])
