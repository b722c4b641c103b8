/*
 * The program's start. main reads application.conf merged with the user's <dataDir>/hefty.conf,
 * creates the actor system and the services, and binds one route tree on the configured host and
 * port. AppContext is what the routes are handed.
 */
package unnamed

import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{CognitionProvider, Swappable}
import hefty.core.instrument.{InstrumentManager, RiskLevel}
import hefty.core.instrument.plugin.PluginManager
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.nio.file.{Files, Path, Paths}
import java.time.Instant
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*

object Server extends LazyLogging:

  /**
   * Built by serverConfig from three keys; dataDir stays a String and is turned into a Path where
   * it is used.
   */
  final case class ServerConfig(host: String, port: Int, dataDir: String)

  /**
   * The cognition and embedding services are Options, None when hefty.cognition.base-url is empty,
   * and they sit inside Swappable. start always sets sseEventBus to Some(sink), and routes reads
   * it with .get.
   */
  final case class AppContext(
      config: ServerConfig,
      sessionManager: ActorRef[SessionManager.Command],
      instrumentManager: InstrumentManager,
      knowledgeStore: KnowledgeDatabase,
      swappableCognitionProvider: Swappable[Option[CognitionProvider]],
      swappableEmbeddingService: Swappable[Option[EmbeddingService]],
      knowledgeIndexer: Option[KnowledgeService],
      nlpService: NlpService,
      conversationStore: ConversationStore,
      i18nService: I18nService,
      sseEventBus: Option[NotificationSink],
      knowledgeManager: ActorRef[KnowledgeMessages.KnowledgeCommand],
      conversationManager: ActorRef[ActivityModels.ConversationCommand]
  )

  /**
   * Shutdown order: the learning coordinator first, then the HTTP binding is unbound so no new
   * request reaches the actors, and only then is the actor system terminated. Await.ready throws a
   * TimeoutException if the unbind takes over 10 seconds or termination takes over 30.
   */
  final case class Running(ctx: AppContext, binding: Http.ServerBinding, system: ActorSystem[Nothing]):
    def stop(): Unit =
      LearningHub.coordinator().foreach(_.shutdown())
      Await.ready(binding.unbind(), 10.seconds)
      system.terminate()
      Await.ready(system.whenTerminated, 30.seconds)

  /** application.conf under system properties, not yet resolved. */
  def defaultConfig(): Config =
    // The precedence is system-property overrides, then application.conf, then reference.conf as
    // the last fallback.
    ConfigFactory.defaultOverrides().withFallback(ConfigFactory.defaultApplication()).withFallback(ConfigFactory.defaultReference())

  /** The defaults, then the user's file in the data directory over them; substitutions are resolved
   *  last, so a setting the user changes reaches the settings derived from it. */
  def loadConfig(defaults: Config = defaultConfig()): Config =
    // data-dir is read from a resolved copy of the defaults, so the location of the user's file is
    // never taken from that file; the defaults themselves are passed on unresolved.
    UserConfigStore.mergeWithFallback(Paths.get(defaults.resolve().getString("hefty.data-dir")), defaults)

  def serverConfig(config: Config): ServerConfig =
    // Typesafe Config throws a ConfigException if any of the three keys is missing or has the
    // wrong type.
    ServerConfig(config.getString("hefty.server.host"), config.getInt("hefty.server.port"), config.getString("hefty.data-dir"))

  /** Verifies the embedded licence roots, then the .crt licences in the license folder of the data directory. */
  def checkLicense(dataDir: Path): LicenseLoadResult =
    // When the embedded roots cannot be loaded, no licence is checked at all: the folder is only
    // inspected for logging and an empty result is returned.
    val result = LicenseRootVerifier.loadEmbeddedChain() match
      case Left(error) =>
        // File.list returns null when the license folder is missing or is not a directory, so
        // Option turns that into None and the log says "missing". Certificate files are counted by
        // a case-insensitive .crt suffix.
        val found = Option(dataDir.resolve("license").toFile.list()).map(_.count(_.toLowerCase.endsWith(".crt")))
        logger.warn("No licence can be verified, the licence roots are unavailable: {}", error.message)
        logger.warn("Licence folder {}: {}", dataDir.resolve("license"), found.fold("missing")(n => s"$n certificate file(s), none verifiable"))
        LicenseResultFactory.of(Nil, Nil)
      case Right(anchors) =>
        val loaded = LicenseLoader.loadLicenses(dataDir, anchors, Instant.now(), LicenseLoader.allowedSubjects)
        loaded.rejected.foreach(r => logger.warn("Licence {} refused: {}", r.file, r.rejection.message))
        logger.info("Licences accepted: {}, refused: {}", loaded.accepted.size, loaded.rejected.size)
        loaded
    result.level match
      case Some(level) => logger.info("Licence level in force: {}", level)
      case None        => logger.warn("No licence is in force")
    result

  /**
   * max-items is read twice, once as the item limit and once inside ImprovementConfig.
   * extraction-timeout is taken as a duration and passed on in milliseconds.
   */
  def knowledgeConfig(config: Config): KnowledgeMessages.KnowledgeConfig =
    val k = config.getConfig("hefty.knowledge")
    KnowledgeMessages.KnowledgeConfig(
      k.getDouble("match-threshold").toFloat, k.getInt("max-matched-items"), k.getDuration("extraction-timeout").toMillis,
      k.getInt("max-items"), k.getBoolean("auto-validate-models"),
      ImprovementConfig(k.getDouble("duplicate-threshold").toFloat, k.getInt("max-items")), k.getString("origin"))

  /**
   * concat tries each route in turn and the first match answers, so the openapi.json path is
   * checked before the plugin, knowledge, conversation and activity trees. handleRejections wraps
   * them all, so any rejection left over is rendered by AuthRejections.rejectionHandler.
   */
  def routes(ctx: AppContext)(using ActorSystem[?], ExecutionContext): Route =
    handleRejections(AuthRejections.rejectionHandler) {
      concat(
        path("api" / "v1" / "openapi.json")(get(JsonResponses.completeJson(OpenApiSpecs.openApi))),
        PluginRoutes.routes(ctx),
        KnowledgeRoutes.apiRoutes(ctx),
        ConversationRoutes.routes(ctx),
        ActivityRoutes.apiRoot(ctx, ctx.sseEventBus.get)
      )
    }

  /**
   * The data directory is created before anything else, because the connection pool opens hefty.db
   * inside it. When hefty.cognition.base-url is empty, llm and embeddings are None. In that case
   * no learning coordinator is registered, no retriever or built-in instrument exists, and deps is
   * None.
   */
  def start(config: Config): Future[Running] =
    val settings = serverConfig(config)
    Files.createDirectories(Path.of(settings.dataDir))
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "hefty", config)
    given ExecutionContext = system.executionContext
    logger.info("Prompt time zone: {}", TimezoneResolver.promptZone())
    val dataDir = Path.of(settings.dataDir)
    val pool = ConnectionPool(dataDir.resolve("hefty.db"))
    val cognition = Option(config.getString("hefty.cognition.base-url")).filter(_.nonEmpty)
    val timeout = config.getDuration("hefty.cognition.timeout")
    val sessionManager = system.systemActorOf(SessionManager(config), "session-manager")
    val knowledge = KnowledgeDatabase(pool)
    val llm = cognition.map(url => CognitionProvider(url, config.getString("hefty.cognition.model"), timeout))
    val embeddings = cognition.map(url => EmbeddingService(url, config.getString("hefty.cognition.embedding-model"), timeout))
    val index = KnowledgeIndex(pool)
    val nlp = NlpService(config, dataDir)
    val conversations = ConversationStore(pool, Option.when(config.hasPath("hefty.database.vec-extension-path"))(config.getString("hefty.database.vec-extension-path")))
    val knowledgeManager = system.systemActorOf(
      KnowledgeManager(knowledge, knowledgeConfig(config), llm, Some(index), embeddings, Some(conversations), Some(nlp),
        SessionContext(Some(sessionManager), None)),
      "knowledge-manager")
    // Learning is registered only when both a cognition provider and an embedding service exist.
    for provider <- llm; embedder <- embeddings do
      LearningHub.register(LearningCoordinator(knowledge, index, embedder, provider,
        LearningConfig(modelId = provider.model, dataDir = Some(dataDir), conversationStore = Some(conversations)), nlpService = Some(nlp)))
    val i18n = I18nService(I18nConfig(config.getString("hefty.i18n.default-language")))
    // This sets a shared default template set, so it runs before the conversation manager can
    // build any prompt.
    PromptTemplates.defaultSet = TemplateSet(i18n.i18nConfig)
    val sink = NotificationSink()
    val plugins = PluginManager(dataDir)
    val retriever = embeddings.map(HybridKnowledgeRetriever(knowledge, index, _,
      RetrievalConfig(matchThreshold = config.getDouble("hefty.knowledge.match-threshold").toFloat)))
    // The built-in instruments need both services; without them the list is Nil and only plugins
    // are available.
    val builtIn = (for provider <- llm; embedder <- embeddings yield
      InstrumentListFactory.create(provider, knowledge, embedder, index, Some(dataDir), 5, 4000, retriever) :+ FileAssistInstrument()).getOrElse(Nil)
    val instruments = InstrumentManager(plugins, builtIn)
    // This is a function rather than a list, so instruments.all is read again on every call and
    // reflects the instruments present at that moment.
    val available = () => instruments.all.map(_.info)
    // The risk filter looks the instrument up by name, and a name that matches no instrument is
    // treated as RiskLevel.High.
    val deps = llm.map(provider => ActivityProcessorProtocol.Deps(
      conversations,
      ActivityServicesConfig(retriever, Some(nlp), embeddings, config.getInt("hefty.knowledge.max-matched-items")),
      ExecutionConfig(available, Some(InstrumentFilter(name => instruments.all.find(_.name == name).fold(RiskLevel.High)(_.risk))),
        available, None, Some(dataDir), None, () => instruments.all),
      Some(sessionManager), i18n, provider, SignalManager()))
    val conversationManager = system.systemActorOf(
      ConversationManager(ConversationManager.Settings(deps, sink, config.getInt("hefty.activity.max-reasoning-loops"))), "conversation-manager")
    checkLicense(dataDir)
    val ctx = AppContext(
      settings,
      sessionManager,
      instruments,
      knowledge,
      Swappable(llm),
      Swappable(embeddings),
      Some(index),
      nlp,
      conversations,
      i18n,
      Some(sink),
      knowledgeManager,
      conversationManager
    )
    // The returned Future fails if the bind fails, for example on a port already in use; otherwise
    // it yields Running once the socket is bound.
    Http().newServerAt(settings.host, settings.port).bind(routes(ctx)).map { binding =>
      logger.info("Listening on {} (data directory {})", binding.localAddress, settings.dataDir)
      Running(ctx, binding, system)
    }

  def main(args: Array[String]): Unit =
    // Await.result rethrows a startup failure, or throws if startup takes over 60 seconds. The
    // shutdown hook runs stop on JVM exit, and main then blocks until the actor system has
    // terminated.
    val running = Await.result(start(loadConfig()), 60.seconds)
    sys.addShutdownHook(running.stop())
    Await.ready(running.system.whenTerminated, Duration.Inf)
