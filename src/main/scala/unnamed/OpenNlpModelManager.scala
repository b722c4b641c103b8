/*
 * Loads OpenNLP models by file name from a model directory and caches them, downloading a missing
 * file at most once per name when configured to. Each `load*Model` method builds a file name and
 * calls `loadModel`, which tries the cache, then the disk, then `fetchModelIfMissing`. A download
 * streams into a `.download` temp file, and `TrackingBodySubscriber` updates a `DownloadTransfer`
 * with the byte count and the time of last progress. A shared single-thread watchdog checks each
 * transfer's idle and overall deadlines and cancels it when one expires; `sendDownloadRequest`
 * then turns the cancellation into a readable reason.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import opennlp.tools.chunker.ChunkerModel
import opennlp.tools.langdetect.LanguageDetectorModel
import opennlp.tools.lemmatizer.LemmatizerModel
import opennlp.tools.namefind.TokenNameFinderModel
import opennlp.tools.postag.POSModel
import opennlp.tools.sentdetect.SentenceModel
import opennlp.tools.tokenize.TokenizerModel
import unnamed.AppConfig.ModelConfig
import unnamed.OpenNlpModelManager.*

import java.io.InputStream
import java.net.URI
import java.net.http.*
import java.nio.ByteBuffer
import java.nio.file.{Files, Path, StandardCopyOption}
import java.time.Duration
import java.util
import java.util.concurrent.*
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong, AtomicReference}
import java.util.concurrent.locks.LockSupport
import scala.util.Using

/**
 * Both bounds must be strictly positive, or construction fails with IllegalArgumentException from
 * `require`.
 */
class OpenNlpModelManager(
                           config: ModelConfig,
                           dataDir: Path,
                           downloadIdleBound: Duration,
                           downloadOverallBound: Duration
                         ) extends LazyLogging:
  require(downloadIdleBound.compareTo(Duration.ZERO) > 0, idleBoundError)
  require(downloadOverallBound.compareTo(Duration.ZERO) > 0, overallBoundError)
  /**
   * Keyed by file name and holding mixed model types, so `loadModel` casts back to the caller's
   * type.
   */
  private val cache = new ConcurrentHashMap[String, Any]()
  /**
   * A name enters once per manager, so a failed download is never retried on later misses.
   */
  private val downloadAttempted = ConcurrentHashMap.newKeySet[String]()

  /**
   * One lock per name, held through a download, so a concurrent miss of that name waits for it.
   */
  private val downloadLocks = new ConcurrentHashMap[String, Object]()

  val modelDir: Path = config.modelDirectory.map(Path.of(_)).getOrElse(defaultModelDir(dataDir))

  private val idleBoundNanos = downloadIdleBound.toNanos

  private val overallBoundNanos = downloadOverallBound.toNanos

  // Watchdog period: a quarter of the shorter bound, clamped to [10 ms, 1 s].
  private val watchdogPeriod: Duration =
    // Worked example: idle 30 s and overall 10 min give base 30 s and quarter 7.5 s, clamped to 1
    // s; an idle bound of 20 ms gives 5 ms, raised to 10 ms.
    val base = if idleBoundNanos <= overallBoundNanos then downloadIdleBound else downloadOverallBound
    val quarter = base.dividedBy(4)
    if quarter.compareTo(Duration.ofMillis(10)) < 0 then Duration.ofMillis(10)
    else if quarter.compareTo(Duration.ofSeconds(1)) > 0 then Duration.ofSeconds(1)
    else quarter

  /**
   * Holds transfers from `scheduleWatchdog` until `downloadModel` removes them in its `finally`.
   */
  private val inFlight = ConcurrentHashMap.newKeySet[DownloadTransfer]()

  private val watchdogLock = new Object

  /**
   * Created on the first download under `watchdogLock` and reused by every later transfer.
   */
  private var watchdog: ScheduledThreadPoolExecutor = null

  /**
   * With the 50 ms pause below, this allows roughly sixty delete attempts before giving up.
   */
  private val partialDownloadDeleteBudget = Duration.ofSeconds(3)

  private val partialDownloadRetryPause = Duration.ofMillis(50)

  /**
   * `label` goes into debug log lines, while `abortMessage` builds the text returned to callers.
   */
  enum AbortReason(val label: String):
    case IdleBound extends AbortReason("idle bound")

    case OverallBound extends AbortReason("overall bound")

    case ShutDown extends AbortReason("shutdown")

    case Interrupted extends AbortReason("interrupted")

  /**
   * Built on first use, so a manager that never downloads never creates a client; the 30 s connect
   * timeout is separate from both download bounds.
   */
  private lazy val httpClient: HttpClient =
    HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(30))
      .build()

  def ensureModelDir(): Unit =
    Files.createDirectories(modelDir)

  /**
   * For example, lang "de" looks up "de-sent.bin".
   */
  def loadSentenceModel(lang: String): Option[SentenceModel] =
    loadModel(s"$lang-sent.bin", stream => SentenceModel(stream))

  def loadTokenizerModel(lang: String): Option[TokenizerModel] =
    loadModel(s"$lang-token.bin", stream => TokenizerModel(stream))

  def loadPosModel(lang: String): Option[POSModel] =
    loadModel(s"$lang-pos-maxent.bin", stream => POSModel(stream))

  def loadNerModel(lang: String, nameType: String): Option[TokenNameFinderModel] =
    loadModel(s"$lang-ner-$nameType.bin", stream => TokenNameFinderModel(stream))

  def loadChunkerModel(lang: String): Option[ChunkerModel] =
    loadModel(s"$lang-chunker.bin", stream => ChunkerModel(stream))

  def loadLemmatizerModel(lang: String): Option[LemmatizerModel] =
    loadModel(s"$lang-lemmatizer.bin", stream => LemmatizerModel(stream))

  def loadLanguageDetectorModel: Option[LanguageDetectorModel] =
    loadModel("langdetect-183.bin", stream => LanguageDetectorModel(stream))

  /**
   * Without `cacheModels`, every call reparses the file from disk. With it, two concurrent first
   * loads each parse and return their own instance, and `putIfAbsent` keeps only the first for
   * later calls.
   */
  private def loadModel[T](name: String, load: InputStream => T): Option[T] =
    val cached = if config.cacheModels then cache.get(name) else null
    if cached != null then
      Some(cached.asInstanceOf[T])
    else
      val model = loadModelFromDisk(name, load)
        .orElse(fetchModelIfMissing(name, load))
      model.foreach { value =>
        if config.cacheModels then cache.putIfAbsent(name, value)
      }
      model

  /**
   * An unreadable or corrupt file yields None after a debug log, which lets `loadModel` go on to a
   * download that can replace it.
   */
  private def loadModelFromDisk[T](name: String, load: InputStream => T): Option[T] =
    val path = modelDir.resolve(name)
    if !Files.exists(path) then
      None
    else
      try
        Some(Using.resource(Files.newInputStream(path))(load))
      catch
        case ex: Exception =>
          logger.debug("Failed to load OpenNLP model {}: {}", name, ex.getMessage: Any, ex)
          None

  /**
   * The body lands in the temp file and only moves to the real name after a 2xx status, so other
   * loaders never open a half-written model. Every failure path deletes the temp file and returns
   * Left with a reason.
   */
  private def downloadModel(name: String, url: String): Either[String, Path] =
    val target = modelDir.resolve(name)
    val tmpPath = modelDir.resolve(s"$name.download")
    try
      ensureModelDir()
      val request =
        // The request timeout equals the overall bound, so the client itself also enforces it
        // alongside the watchdog.
        HttpRequest.newBuilder(URI.create(url))
          .timeout(downloadOverallBound)
          .GET()
          .build()
      val transfer = new DownloadTransfer
      val watchdogHandle = scheduleWatchdog(transfer)
      val toResult =
        try
          sendDownloadRequest(request, transfer, name, url, tmpPath)
        finally
          // Runs even when the send throws, so a finished transfer leaves no periodic task or
          // `inFlight` entry behind.
          watchdogHandle.cancel(false)
          inFlight.remove(transfer)
      toResult match
        case Right(response) =>
          if response.statusCode() >= 200 && response.statusCode() < 300 then
            // Any exception from the move falls into the outer catch, which deletes the temp file
            // and returns a Left.
            Files.move(
              tmpPath,
              target,
              StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE
            )
            logger.debug(
              "Downloaded model {}: {} bytes in {} ms from {}",
              name,
              transfer.byteCount.get: java.lang.Long,
              transfer.elapsedMillis: java.lang.Long,
              url
            )
            Right(target)
          else
            deletePartialDownload(tmpPath)
            Left(s"HTTP ${response.statusCode()} from $url")
        case Left(reason) =>
          deletePartialDownload(tmpPath)
          Left(reason)
    catch
      case ex: Exception =>
        deletePartialDownload(tmpPath)
        // Some exceptions carry a null message, so `toString` supplies the class name instead.
        Left(s"Download error: ${Option(ex.getMessage).getOrElse(exceptionText(ex))}")

  private def sendDownloadRequest(
                                   request: HttpRequest,
                                   transfer: DownloadTransfer,
                                   name: String,
                                   url: String,
                                   path: Path
                                 ): Either[String, HttpResponse[Path]] =
    // If the watchdog aborted before headers arrived, `replacing` discards the body instead of
    // writing it.
    val bodyHandler: HttpResponse.BodyHandler[Path] = info =>
      if transfer.isAborted then HttpResponse.BodySubscribers.replacing(path)
      else TrackingBodySubscriber(HttpResponse.BodyHandlers.ofFile(path).apply(info), transfer)
    val exchange = httpClient.sendAsync(request, bodyHandler)
    // Storing the future before rechecking covers an abort that ran while the field was still
    // null, when `cancelInFlight` had nothing to cancel.
    transfer.exchange.set(exchange)
    if transfer.isAborted then exchange.cancel(true)
    try
      Right(exchange.get())
    catch
      case ex: Exception =>
        // The connect-timeout case must stay above the general timeout case because it is a
        // subclass. A connect timeout is rethrown to `downloadModel`'s catch, and a request
        // timeout counts as the overall bound.
        unwrapExecution(ex) match
          case _: CancellationException =>
            // A cancellation with no recorded reason is reported as shutdown.
            val reason = Option(transfer.abortReason.get).getOrElse(shutDownReason)
            logAbort(name, url, transfer, reason)
            Left(abortMessage(reason, url))
          case _: InterruptedException =>
            transfer.abort(AbortReason.Interrupted)
            // Restores the interrupt flag that `get` cleared, so callers up the stack still see
            // it.
            Thread.currentThread().interrupt()
            logAbort(name, url, transfer, AbortReason.Interrupted)
            Left(abortMessage(AbortReason.Interrupted, url))
          case ex: HttpConnectTimeoutException =>
            throw ex
          case _: HttpTimeoutException =>
            logAbort(name, url, transfer, AbortReason.OverallBound)
            Left(abortMessage(AbortReason.OverallBound, url))
          case other =>
            throw other

  /**
   * With an idle bound of 30 s this yields "Download aborted by the idle bound (30 s) from …".
   */
  private def abortMessage(reason: AbortReason, url: String): String = reason match
    case AbortReason.IdleBound =>
      s"Download aborted by the idle bound (${formatDuration(downloadIdleBound)}) from $url"
    case AbortReason.OverallBound =>
      s"Download aborted by the overall bound (${formatDuration(downloadOverallBound)}) from $url"
    case AbortReason.ShutDown =>
      s"Download aborted from $url: the manager was shut down"
    case AbortReason.Interrupted =>
      s"Download interrupted from $url"

  private def logAbort(
                        name: String,
                        url: String,
                        transfer: DownloadTransfer,
                        reason: AbortReason
                      ): Unit =
    logger.debug(
      "Aborted download of model {}: {} after {} ms and {} bytes received from {}",
      name,
      reason.label,
      transfer.elapsedMillis: java.lang.Long,
      transfer.byteCount.get: java.lang.Long,
      url
    )

  /**
   * Synchronized so concurrent downloads share a single executor, yet each transfer gets its own
   * periodic task. The remove-on-cancel policy drops cancelled tasks from the queue at once.
   */
  private def scheduleWatchdog(transfer: DownloadTransfer): ScheduledFuture[?] =
    watchdogLock.synchronized {
      inFlight.add(transfer)
      if watchdog == null then
        val executor = new ScheduledThreadPoolExecutor(1, runnable =>
          val thread = new Thread(runnable, "nlp-download-watchdog")
          thread.setDaemon(true)
          thread
        )
        executor.setRemoveOnCancelPolicy(true)
        watchdog = executor
      watchdog.scheduleAtFixedRate(
        () =>
          if !transfer.isAborted && !transfer.terminated.get then
            val now = System.nanoTime()
            val idleDeadline = transfer.lastProgress.get + idleBoundNanos
            val overallDeadline = transfer.startedAt + overallBoundNanos
            val idleExpired = idleDeadline <= now
            val overallExpired = overallDeadline <= now
            if idleExpired || overallExpired then
              val reason =
                if idleExpired && (!overallExpired || idleDeadline <= overallDeadline) then AbortReason.IdleBound
                else AbortReason.OverallBound
              transfer.abort(reason)
        ,
        watchdogPeriod.toNanos,
        watchdogPeriod.toNanos,
        TimeUnit.NANOSECONDS
      )
    }

  /**
   * The block in the loop condition returns whether to try again. Retries stop on success, at the
   * deadline, or once the thread is interrupted, and a failure is only logged, never thrown.
   */
  private def deletePartialDownload(path: Path): Unit =
    val deadline = System.nanoTime() + partialDownloadDeleteBudget.toNanos
    var lastError: Exception = null
    var deleted = false
    while !deleted &&
      {
        try
          Files.deleteIfExists(path)
          deleted = true
          false
        catch
          case ex: Exception =>
            lastError = ex
            val retry = System.nanoTime() < deadline && !Thread.currentThread().isInterrupted
            if retry then LockSupport.parkNanos(partialDownloadRetryPause.toNanos)
            retry
      } do ()
    if !deleted then
      logger.warn("Could not delete partial download: {}", path, lastError)

  private def fetchModelIfMissing[T](name: String, load: InputStream => T): Option[T] = downloadLocks.computeIfAbsent(name, _ => new Object).synchronized:
    // `add` returns false for a name already tried, so only the first miss downloads; a miss that
    // waited for that download reads the file it left.
    if !config.autoDownloadModels then
      None
    else if !downloadAttempted.add(name) then
      loadModelFromDisk(name, load)
    else
      val url = name match
        // Only names matching `udModelFileName` for a language in `ModelCatalog.udCorpora` use the
        // catalog URL. For example, "de-pos-maxent.bin" maps to suffix "pos"; every other name
        // falls back to `modelUrl`.
        case udModelFileName(lang, modelType) =>
          ModelCatalog.udCorpora.get(lang).map { corpus =>
            val suffix = modelType match
              case "sent" => "sentence"
              case "token" => "tokens"
              case "pos-maxent" => "pos"
              case "lemmatizer" => "lemmas"
            s"${ModelCatalog.udBaseUrl}opennlp-$lang-ud-$corpus-$suffix-${ModelCatalog.udVersion}.bin"
          }.orElse(modelUrl(name))
        case _ =>
          modelUrl(name)
      url match
        case None =>
          logger.warn("No download URL available for model: {}", name)
        case Some(downloadUrl) =>
          logger.info("Auto-downloading OpenNLP model: {} from {}", name, downloadUrl)
          downloadModel(name, downloadUrl) match
            case Right(path) =>
              logger.info(
                "Model downloaded successfully: {} ({})",
                name,
                {
                  // Example: 1536 bytes print as "1.5 KB" and 512 bytes as "512 B".
                  val size = Files.size(path)
                  if size < 1024 then s"$size B"
                  else if size < 1024 * 1024 then f"${size / 1024.0}%.1f KB"
                  else f"${size / (1024.0 * 1024)}%.1f MB"
                }
              )
            case Left(reason) =>
              logger.warn("Failed to download model {}: {}", name, reason)
      // Reads from disk even after a failed download, so this returns None unless a usable file is
      // present.
      loadModelFromDisk(name, load)

  private def modelUrl(name: String): Option[String] =
    // One trailing slash is stripped and one added, so bases with or without a slash yield the
    // same URL; the result is never None.
    val base = config.modelBaseUrl.stripSuffix("/") + "/"
    Some(base + name)

  private def shutDownReason: AbortReason =
    AbortReason.ShutDown

  /**
   * Shared by the requesting thread, the HTTP client's threads and the watchdog, so every mutable
   * field is atomic.
   */
  private final class DownloadTransfer:
    val startedAt: Long = System.nanoTime()
    val lastProgress = new AtomicLong(startedAt)
    val byteCount = new AtomicLong(0L)
    val terminated = new AtomicBoolean(false)
    val abortReason = new AtomicReference[AbortReason](null)
    val exchange = new AtomicReference[CompletableFuture[?]](null)
    val subscription = new AtomicReference[Flow.Subscription](null)

    def elapsedMillis: Long =
      (System.nanoTime() - startedAt) / 1000000L

    def isAborted: Boolean =
      abortReason.get ne null

    def markProgress(): Unit =
      lastProgress.set(System.nanoTime())

    def markTerminated(): Unit =
      terminated.compareAndSet(false, true)

    /**
     * The first reason set wins, but cancellation is still attempted on every call, including
     * cancels of futures or subscriptions stored after an earlier abort.
     */
    def abort(reason: AbortReason): Unit =
      abortReason.compareAndSet(null, reason)
      cancelInFlight()

    private def cancelInFlight(): Unit =
      Option(exchange.get).foreach(cancelFuture)
      Option(subscription.get).foreach(cancelSubscription)

  /**
   * `delegated` is set only after the file subscriber got its subscription, so events after an
   * early abort never reach a subscriber that was never started.
   */
  private final class TrackingBodySubscriber(
                                              delegate: HttpResponse.BodySubscriber[Path],
                                              transfer: DownloadTransfer
                                            ) extends HttpResponse.BodySubscriber[Path]:
    private val delegated = new AtomicBoolean(false)

    override def onSubscribe(subscription: Flow.Subscription): Unit =
      transfer.subscription.set(subscription)
      if transfer.isAborted then
        subscription.cancel()
      else
        delegated.set(true)
        transfer.markProgress()
        delegate.onSubscribe(subscription)
        // Catches an abort that happened between the first check and the handover. The
        // subscription may already be cancelled then, so the body must be failed explicitly.
        if transfer.isAborted then delegate.onError(new CancellationException("Download aborted"))

    /**
     * Bytes are counted before the handover, since the file subscriber may consume the buffers'
     * remaining bytes while writing them.
     */
    override def onNext(item: util.List[ByteBuffer]): Unit =
      if delegated.get then
        var sum = 0L
        var index = 0
        while index < item.size() do
          sum += item.get(index).remaining()
          index += 1
        transfer.byteCount.addAndGet(sum)
        transfer.markProgress()
        delegate.onNext(item)

    override def onError(throwable: Throwable): Unit =
      // Marks the stream finished so the watchdog stops judging deadlines for a body that has
      // ended.
      transfer.markTerminated()
      if delegated.get then delegate.onError(throwable)

    override def onComplete(): Unit =
      transfer.markTerminated()
      if delegated.get then delegate.onComplete()

    override def getBody: java.util.concurrent.CompletionStage[Path] =
      delegate.getBody

object OpenNlpModelManager:
  private def idleBoundError: String =
    "downloadIdleBound must be positive"

  private def overallBoundError: String =
    "downloadOverallBound must be positive"

  private def defaultModelDir(dataDir: Path): Path =
    dataDir.resolve("nlp-models")

  /**
   * Examples: 30000 ms gives "30 s", 1500 ms gives "1500 ms", and 500 ms gives "500 ms".
   */
  private def formatDuration(value: Duration): String =
    val millis = value.toMillis
    if millis >= 1000 && millis % 1000 == 0 then s"${millis / 1000} s"
    else s"$millis ms"

  private def exceptionText(ex: Exception): String =
    ex.toString

  private def cancelFuture(future: CompletableFuture[?]): Boolean =
    future.cancel(true)

  private def cancelSubscription(subscription: Flow.Subscription): Unit =
    subscription.cancel()

  /**
   * Matches two lowercase letters and one of four model types. NER, chunker and language-detector
   * names do not match.
   */
  private val udModelFileName = "^([a-z]{2})-(sent|token|pos-maxent|lemmatizer)\\.bin$".r

  /**
   * Peels nested completion and execution wrappers, so the `sendDownloadRequest` match sees the
   * underlying cause.
   */
  private def unwrapExecution(throwable: Throwable): Throwable = throwable match
    case ex: CompletionException if ex.getCause != null =>
      unwrapExecution(ex.getCause)
    case ex: ExecutionException if ex.getCause != null =>
      unwrapExecution(ex.getCause)
    case other =>
      other
