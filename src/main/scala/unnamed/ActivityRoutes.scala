/*
 * Serves the HTTP API for activities: listing a conversation's activities, reading one activity
 * with its knowledge changes, its logs, action outputs and attachments, and stopping, cueing or
 * resubmitting a running one. Requests enter at apiRoot, are split by path in newVersion and
 * activityRoutes, and each leaf first establishes an identity through SessionDirectives before
 * touching data. Reads either ask the conversation manager actor with the shared 30-second timeout
 * or go straight to the conversation store and blob files. Stop, cue and resubmit check ownership
 * through withOwnedActivity, then spawn a one-off adapter actor so that later activity events
 * reach the owner through the notification sink. openApiPaths describes a subset of these
 * endpoints for the API documentation.
 */
package unnamed

import hefty.core.common.SystemLogBuffer
import io.circe.Json
import io.circe.parser
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.{StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import io.circe.Json.fromString
import unnamed.Server.{AppContext as AuthContext}

import java.nio.file.{Files, Paths}
import java.util.{Base64, UUID}
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt

/** Pekko HTTP routes for activities, conversations, and actions. */
object ActivityRoutes extends LazyLogging {
  import ApiDocs.*
  import KnowledgeVersionStore.{readVersionsByActivities as knowledgeChangesOf}
  import UsageStats.given
  import ActivityModels.*
  import KnowledgeChangeEntry.given

  /**
   * OpenAPI path items keyed by URL template; they only document the routes and play no part in
   * request matching.
   */
  val openApiPaths: Map[String, OpenApi.PathItem] = Map(
    "/api/v1/conversations/{conversationId}/activities" -> getItem(operation(
      "List activities for conversation",
      List(activitiesTag),
      okDoc("Activity list with usage stats", objectSchema(
        "activities" -> arrayField(objectSchema(), arrayType),
        "usage" -> objectSchema()
      )),
      List(
        pathParam("conversationId", "Conversation ID", stringSchema),
        queryParam("limit", "Maximum results", integerField(integerType)),
        queryParam("offset", "Result offset", integerField(integerType))
      ),
      sec
    )),
    "/api/v1/activities/{activityId}" -> getItem(operation(
      "Get activity",
      List(activitiesTag),
      okDoc("Activity detail", objectSchema()) ++ Map("404" -> notFoundDoc),
      List(pathParam("activityId", "Activity ID", stringSchema)),
      sec
    )),
    "/api/v1/activities/{activityId}/stop" -> postItem(operation(
      "Stop a running activity",
      List(activitiesTag),
      successDoc("Activity stopped", objectSchema("stopped" -> booleanField(booleanType))) ++ Map("403" -> forbiddenDoc) ++ commonErrorDocs,
      List(pathParam("activityId", "Activity ID", stringSchema), sessionParam),
      sec
    )),
    "/api/v1/activities/{activityId}/cue" -> postItem(operation(
      "Inject cue into a running activity",
      List(activitiesTag),
      successDoc("Cue sent", objectSchema("sent" -> booleanField(booleanType))) ++ Map("403" -> forbiddenDoc) ++ commonErrorDocs,
      List(pathParam("activityId", "Activity ID", stringSchema), sessionParam),
      sec,
      requestBody = Some(jsonBody(objectSchema("cue" -> stringField(stringType))))
    )),
    "/api/v1/activities/{activityId}/resubmit" -> postItem(operation(
      "Resubmit an earlier prompt",
      List(activitiesTag),
      createdDoc ++ commonErrorDocs ++ Map(
        "403" -> forbiddenDoc,
        "404" -> notFoundDoc,
        "409" -> errorDoc("A later activity is still running"),
        "503" -> errorDoc("Cognition not configured")
      ),
      List(pathParam("activityId", "The activity whose prompt is edited", stringSchema), sessionParam),
      sec,
      requestBody = Some(jsonBody(objectSchema("message" -> stringField(stringType))))
    )),
    "/api/v1/activities/{activityId}/attachments/{attachmentId}" -> getItem(operation(
      "Get activity attachment",
      List(activitiesTag),
      successDoc("Attachment data", objectSchema(
        "activityId" -> stringField(stringType),
        "attachmentId" -> stringField(stringType),
        "base64" -> stringField(stringType)
      )) ++ Map("403" -> forbiddenDoc, "404" -> notFoundDoc) ++ commonErrorDocs,
      List(
        pathParam("activityId", "Activity ID", stringSchema),
        pathParam("attachmentId", "Attachment ID", stringSchema),
        sessionParam
      ),
      sec
    ))
  )

  def getOpenApiPaths: Map[String, OpenApi.PathItem] = openApiPaths

  /**
   * Implicit ask timeout shared by every ask to the conversation manager and passed explicitly to
   * the session directives; an actor that has not replied within 30 seconds makes the ask fail.
   */
  private given timeout: Timeout = Timeout(30, TimeUnit.SECONDS)

  /** Builds the /api/v1 Pekko HTTP route set. */
  def apiRoot(ctx: AuthContext, notifications: NotificationSink)(using ActorSystem[?], ExecutionContext): Route =
    // Every route below is reachable only under /api/v1, so a request to /api/v1/activities/abc
    // reaches activityRoutes with activityId "abc".
    pathPrefix("api" / "v1")(newVersion(ctx, notifications))

  // --- Knowledge change enrichment ---

  /** Converts an activity to JSON with knowledgeChanges included. */
  private def activityToJson(activity: Activity, changes: List[KnowledgeChangeEntry]): Json =
    // Adds a knowledgeChanges array beside the activity's own encoded fields; with no changes the
    // field is an empty array, not absent. If the activity encodes to something other than a JSON
    // object, circe's mapObject returns it unchanged.
    activity.asJson.mapObject(_.add("knowledgeChanges", changes.asJson))

  // --- Route helpers ---

  /** Adapters by sink and connection id: each is spawned once and serves every later call for them. */
  private val adapters = new java.util.concurrent.ConcurrentHashMap[(NotificationSink, String), ActorRef[ActivityCommand]]()

  private def spawnAdapter(notifications: NotificationSink, connectionId: String)(using system: ActorSystem[?], ec: ExecutionContext): ActorRef[ActivityCommand] =
    // A system-level actor whose name carries a random UUID, so adapters for different connections
    // never clash on the actor name. Stop, cue and resubmit calls for one connection share it, so
    // repeated calls do not pile up actors.
    adapters.computeIfAbsent((notifications, connectionId), _ => system.systemActorOf(
      Behaviors.receiveMessage[ActivityCommand] { response =>
        // Every command the activity reports back is pushed to the sink under connectionId;
        // callers pass the conversation owner's public key here, not the requester's.
        notifications.deliver(response, connectionId)
        // Keeping the same behavior lets the adapter forward any number of messages rather than
        // only the first.
        Behaviors.same
      },
      s"activity-notification-adapter-${UUID.randomUUID()}"
    ))

  /** Resolve an activity and verify its conversation belongs to the given requester; no requester is always allowed. */
  private def withOwnedActivity(
    activityId: String,
    pubKey: Option[String],
    ctx: AuthContext
  )(onOwned: Conversation => Route): Route =
    // Two-step check: load the activity, then its conversation, and compare the conversation's
    // public key with the requester. A None requester passes forall, so agent calls skip the key
    // comparison.
    ctx.conversationStore.findActivity(activityId) match
      case scala.util.Success(Some(activity)) =>
        ctx.conversationStore.findConversation(activity.conversationId) match
          // Only a conversation whose publicKey equals the requester, or any conversation when
          // pubKey is None, reaches onOwned; a key mismatch falls through to the next case and
          // yields 403.
          case scala.util.Success(Some(conv)) if pubKey.forall(_ == conv.publicKey) => onOwned(conv)
          case scala.util.Success(Some(_)) =>
            logger.warn("Denied access to activity {} for requester {}: requester does not own its conversation", activityId, pubKey.getOrElse(defaultRequester))
            complete(accessDenied)
          case scala.util.Success(None) => complete(conversationNotFound)
          case scala.util.Failure(e) =>
            // Error details go to debug only, while the error-level line stays generic; the client
            // sees a fixed 500 message.
            logger.debug("Failed to verify ownership [activityId={}, error={}]", activityId, e.getMessage)
            logger.error("Failed to verify ownership")
            complete(verifyFailed)
      // A missing activity is reported as 404 before any conversation lookup happens.
      case scala.util.Success(None) => complete(activityNotFound)
      case scala.util.Failure(e) =>
        logger.debug("Failed to look up activity [activityId={}, error={}]", activityId, e.getMessage)
        logger.error("Failed to look up activity")
        complete(lookupFailed)

  /** Verify ownership then stop an activity. */
  private def stopActivity(
    activityId: String,
    pubKey: Option[String],
    ctx: AuthContext,
    notifications: NotificationSink,
  )(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // Ownership is checked before anything is sent, so a denied or unknown activity never reaches
    // the conversation manager.
    withOwnedActivity(activityId, pubKey, ctx) { conv =>
      // With no requester the log names "<agent>" in place of a key.
      logger.info("Stopping activity {} on conversation {} at the request of {}", activityId, conv.id, pubKey.getOrElse(stopRequester))
      val adapter = spawnAdapter(notifications, conv.publicKey)
      // Fire-and-forget tell: the HTTP reply below does not wait for the stop to take effect, and
      // outcomes arrive later through the adapter.
      ctx.conversationManager ! ActivityStopCommand(activityId, conv.id, adapter, pubKey)
      JsonResponses.completeJson(Map("stopped" -> true))
    }

  /** Attachment served as base64 JSON, with ownership check via requester identity. */
  private def attachmentRoute(activityId: String, attachmentId: String, pubKey: Option[String], ctx: AuthContext): Route =
    withOwnedActivity(activityId, pubKey, ctx) { conv =>
      // The conversation's directory is derived from the data dir, its title and its id, so the
      // same three values must be used as when the attachment was stored.
      val convDir = ConversationDirectory.resolve(Paths.get(ctx.config.dataDir), conv.title, conv.id)
      BlobStore.findAttachment(convDir, attachmentId) match
        case Some(attachmentPath) =>
          try
            // The whole file is read into memory and then base64-encoded, so the response grows by
            // about a third of the file size; sizeBytes reports the raw length, e.g. 3 bytes
            // become 4 base64 characters.
            val content = Files.readAllBytes(attachmentPath)
            val encoded = Base64.getEncoder.encodeToString(content)
            val fileName = attachmentPath.getFileName.toString
            // The media type is derived from the file name's extension, not from the file's
            // contents.
            val mediaType = FileContentTypes.resolve(fileName).mediaType.value
            val json = Json.obj(
              "activityId" -> fromString(activityId),
              "attachmentId" -> fromString(attachmentId),
              "fileName" -> fromString(fileName),
              "filePath" -> fromString(attachmentPath.toAbsolutePath.toString),
              "mediaType" -> fromString(mediaType),
              "sizeBytes" -> Json.fromLong(content.length),
              "base64" -> fromString(encoded)
            )
            JsonResponses.completeJson(json)
          catch
            // Any read or encoding exception becomes a 500 with a fixed message; the path only
            // appears in the debug log.
            case e: Exception =>
              logger.debug("Failed to read attachment file [filePath={}, error={}]", attachmentPath, e.getMessage)
              logger.error("Failed to read attachment")
              complete(attachmentReadFailed)
        case None =>
          complete(attachmentNotFound)
    }

  // --- Shared rejection helpers ---

  private def accessDenied: ToResponseMarshallable = JsonResponses.errorResponse("Access denied", StatusCodes.Forbidden)
  /**
   * These four mirror the outcomes of withOwnedActivity: 404 for a missing conversation or
   * activity, and 500 when a store lookup fails.
   */
  private def conversationNotFound: ToResponseMarshallable = JsonResponses.errorResponse("Conversation not found", StatusCodes.NotFound)
  private def verifyFailed: ToResponseMarshallable = JsonResponses.errorResponse("Failed to verify ownership", StatusCodes.InternalServerError)
  private def activityNotFound: ToResponseMarshallable = JsonResponses.errorResponse("Activity not found", StatusCodes.NotFound)
  private def lookupFailed: ToResponseMarshallable = JsonResponses.errorResponse("Failed to look up activity", StatusCodes.InternalServerError)

  // --- Reply mapping helpers ---

  private def errorResponse(error: String): ToResponseMarshallable =
    // Without an explicit status these rely on JsonResponses.errorResponse's default status.
    JsonResponses.errorResponse(error)
  private def notFoundResponse(error: String): ToResponseMarshallable =
    JsonResponses.errorResponse(error, StatusCodes.NotFound)
  /**
   * Used by resubmit, which picks the HTTP status from the HeftyError code.
   */
  private def heftyErrorResponse(e: HeftyError, failure: StatusCode): ToResponseMarshallable =
    JsonResponses.heftyErrorResponse(e, failure)
  private def messageErrorResponse(error: String): ToResponseMarshallable =
    JsonResponses.errorResponse(error)
  private def cueErrorResponse(error: String): ToResponseMarshallable =
    JsonResponses.errorResponse(error)
  private def attachmentReadFailed: ToResponseMarshallable =
    JsonResponses.errorResponse("Failed to read attachment", StatusCodes.InternalServerError)
  private def attachmentNotFound: ToResponseMarshallable =
    JsonResponses.errorResponse("Attachment not found", StatusCodes.NotFound)
  /**
   * These serve activityOutput's inline ownership check; they match the shared helpers except that
   * a failed activity lookup reports "Failed to get action output".
   */
  private def outputForbidden: ToResponseMarshallable =
    JsonResponses.errorResponse("Access denied", StatusCodes.Forbidden)
  private def outputConversationNotFound: ToResponseMarshallable =
    JsonResponses.errorResponse("Conversation not found", StatusCodes.NotFound)
  private def outputVerifyFailed: ToResponseMarshallable =
    JsonResponses.errorResponse("Failed to verify ownership", StatusCodes.InternalServerError)
  private def outputActivityNotFound: ToResponseMarshallable =
    JsonResponses.errorResponse("Activity not found", StatusCodes.NotFound)
  private def outputLookupFailed: ToResponseMarshallable =
    JsonResponses.errorResponse("Failed to get action output", StatusCodes.InternalServerError)
  private def outputNotFound: ToResponseMarshallable =
    JsonResponses.errorResponse("Output not found", StatusCodes.NotFound)

  // --- Constants ---

  private def emptyList: List[Nothing] = Nil
  /**
   * Placeholder requester name written to logs when a request carries no public key.
   */
  private def defaultRequester: String = "<agent>"
  private def stopRequester: String = "<agent>"
  private def cueRequester: String = "<agent>"
  /**
   * Encodes a log entry with no activity id as JSON null rather than leaving the key out.
   */
  private def nullJson: Json = Json.Null

  // --- Versioned routes ---

  private def newVersion(ctx: AuthContext, notifications: NotificationSink)(using system: ActorSystem[?], context: ExecutionContext): Route =
    // concat tries each prefix in order; a path that matches neither is rejected and left to any
    // outer routes.
    concat(
      pathPrefix("conversations" / Segment)(conversationId => activitiesRoutes(ctx, conversationId)),
      pathPrefix("activities" / Segment)(activityId => activityRoutes(ctx, notifications, activityId))
    )

  private def activitiesRoutes(ctx: AuthContext, conversationId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Only the exact path conversations/{id}/activities matches; deeper paths under it are
    // rejected.
    path("activities"):
      listActivitiesGetRoute(ctx, conversationId)

  private def listActivitiesGetRoute(ctx: AuthContext, conversationId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    get:
      listActivities(ctx, conversationId)

  private def listActivities(ctx: AuthContext, conversationId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Listing requires a real session: the public key comes from the session, and the conversation
    // manager is given that key together with the conversation id.
    SessionDirectives.requireSession(ctx.sessionManager, system, timeout): session =>
      val publicKey = session.identity.publicKey
      // Paging defaults to limit 20 and offset 0; a non-integer value makes the parameter
      // directive reject the request.
      parameters("limit".as[Int].?(20), "offset".as[Int].?(0)): (limit, offset) =>
        JsonResponses.askRoute(
          logger,
          ctx.conversationManager.ask[ListActivitiesReply](replyTo =>
            ListActivitiesCommand(publicKey, conversationId, limit, offset, replyTo)
          ),
          "list activities"
        ):
          case ListActivitiesSuccess(activities, usage) =>
            // A single batched lookup over all returned activity ids, then a per-activity map
            // lookup; an activity with no entry gets an empty list.
            val changesByActivity = knowledgeChangesOf(ctx.knowledgeStore.pool, activities.map(_.id))
            val json = Json.obj(
              "activities" -> activities.map(activity => activityToJson(activity, changesByActivity.getOrElse(activity.id, emptyList))).asJson,
              "usage" -> usage.asJson
            )
            JsonResponses.completeJson(json)
          // List failures use the default error status, unlike getActivity, which maps every
          // failure to 404.
          case ListActivitiesFailure(error) =>
            complete(errorResponse(error))

  private def activityRoutes(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Alternatives are tried in order; each path directive matches the full remainder, so /stop
    // never reaches the cue branch. The method directive sits inside each branch, so a wrong
    // method on a known path is rejected rather than routed elsewhere.
    concat(
      pathEnd:
        getActivityGet(ctx, activityId)
      ,
      path("output" / IntNumber): actionIndex =>
        get:
          activityOutput(ctx, activityId, actionIndex)
      ,
      path("stop"):
        stopPostRoute(ctx, notifications, activityId)
      ,
      path("cue"):
        cuePostRoute(ctx, notifications, activityId)
      ,
      path("resubmit"):
        resubmitPostRoute(ctx, notifications, activityId)
      ,
      path("logs"):
        logsGetRoute(ctx, activityId)
      ,
      path("attachments" / Segment): attachmentId =>
        attachmentRouteGet(ctx, activityId, attachmentId)
    )

  private def getActivityGet(ctx: AuthContext, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    get:
      getActivity(ctx, activityId)

  private def getActivity(ctx: AuthContext, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    SessionDirectives.requireSession(ctx.sessionManager, system, timeout): sessionToken =>
      // Ownership is left to the conversation manager, which receives the session's public key
      // with the activity id.
      JsonResponses.askRoute(
        logger,
        ctx.conversationManager.ask[GetActivityReply](replyTo =>
          GetActivityCommand(sessionToken.identity.publicKey, activityId, replyTo)
        ),
        "get activity"
      ):
        case GetActivitySuccess(activity) =>
          // A single-activity lookup straight from the knowledge store, unlike the batched query
          // used when listing.
          val changes = ctx.knowledgeStore.queryKnowledge(activity.id)
          JsonResponses.completeJson(activityToJson(activity, changes))
        case GetActivityFailure(error) =>
          // Every failure reply becomes 404, whatever the error text.
          complete(notFoundResponse(error))

  private def logsGetRoute(ctx: AuthContext, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    get:
      logsRoute(ctx, activityId)

  private def logsRoute(ctx: AuthContext, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    SessionDirectives.requireSession(ctx.sessionManager, system, timeout): sessionToken =>
      // Logs always pass a Some key, so only the conversation owner can read them.
      withOwnedActivity(activityId, Some(sessionToken.identity.publicKey), ctx) { _ =>
        parameters("limit".as[Int].?(100)): limit =>
          // Clamp the requested limit to 1..500
          val capped = if limit > 500 then 500 else if limit <= 0 then 1 else limit
          // The capped count and the "INFO" argument go to the in-process log buffer; lines
          // outside its retained window cannot be returned.
          val lines = SystemLogBuffer.recentForActivity(activityId, capped, Some("INFO"))
          val json = Json.obj(
            "logs" -> lines.map(logEntryJson).asJson
          )
          JsonResponses.completeJson(json)
      }

  private def logEntryJson(entry: SystemLogBuffer.Entry): Json =
    // Timestamps use their toString form and the activity id may be null, matching the Option on
    // the entry.
    Json.obj(
      "timestamp" -> fromString(entry.timestamp.toString),
      "level" -> fromString(entry.level),
      "logger" -> fromString(entry.logger),
      "message" -> fromString(entry.message),
      "activityId" -> entry.activityId.fold(nullJson)(fromString)
    )

  private def activityOutput(ctx: AuthContext, activityId: String, actionIndex: Int)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Output reads always need a session and use strict key equality, with no agent path.
    SessionDirectives.requireSession(ctx.sessionManager, system, timeout): sessionToken =>
      val callerPubKey = sessionToken.identity.publicKey
      ctx.conversationStore.findActivity(activityId) match
        case scala.util.Success(Some(activity)) =>
          ctx.conversationStore.findConversation(activity.conversationId) match
            // A conversation owned by another key falls to the next case and gets 403.
            case scala.util.Success(Some(conv)) if conv.publicKey == callerPubKey =>
              val convDir = ConversationDirectory.resolve(Paths.get(ctx.config.dataDir), conv.title, conv.id)
              // The action index is passed as given; a negative or out-of-range index is left to
              // BlobStore, and its None becomes 404.
              BlobStore.readActionOutput(convDir, activityId, actionIndex) match
                case Some(content) =>
                  val json = Json.obj(
                    "activityId" -> fromString(activityId),
                    "actionIndex" -> Json.fromInt(actionIndex),
                    "content" -> fromString(content)
                  )
                  JsonResponses.completeJson(json)
                case None =>
                  complete(outputNotFound)
            case scala.util.Success(Some(_)) => complete(outputForbidden)
            case scala.util.Success(None) => complete(outputConversationNotFound)
            case scala.util.Failure(e) =>
              logger.debug("Failed to verify ownership [activityId={}, error={}]", activityId, e.getMessage)
              logger.error("Failed to verify ownership")
              complete(outputVerifyFailed)
        case scala.util.Success(None) => complete(outputActivityNotFound)
        // A failed activity lookup logs only the error message, not the activity id.
        case scala.util.Failure(e) =>
          logger.debug("Failed to get action output [error={}]", e.getMessage)
          logger.error("Failed to get action output")
          complete(outputLookupFailed)

  // --- Route combinators ---

  private def stopPostRoute(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    post:
      stopActivityRoute(ctx, notifications, activityId)

  private def stopActivityRoute(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Left means an agent credential tied to this activity and Right a user session; Left passes
    // no key, so the stop skips the owner comparison.
    SessionDirectives.sessionOrAgent(ctx.sessionManager, activityId, system, timeout):
      case Left(_) =>
        stopActivity(activityId, None, ctx, notifications)
      case Right(signedToken) =>
        stopActivity(activityId, Some(signedToken.identity.publicKey), ctx, notifications)

  private def cuePostRoute(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    post:
      cueWithSession(ctx, notifications, activityId)

  private def cueWithSession(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Same identity split as stop: agents cue without a key, sessions with their own key.
    SessionDirectives.sessionOrAgent(ctx.sessionManager, activityId, system, timeout):
      case Left(_) =>
        cueRoute(activityId, None, ctx, notifications)
      case Right(signedToken) =>
        cueRoute(activityId, Some(signedToken.identity.publicKey), ctx, notifications)

  private def cueRoute(activityId: String, pubKey: Option[String], ctx: AuthContext, notifications: NotificationSink)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // The whole body must arrive within one second or the strict-entity directive fails the
    // request before any parsing.
    extractStrictEntity(1.second): entity =>
      val body = entity.data.utf8String
      // Parsing happens before the ownership check, so a bad body is answered with an error
      // without touching the store. Examples: {"cue":""} gives "Cue must not be empty", {} gives
      // the missing-field message, and non-JSON gives "Invalid JSON".
      val cue: Either[String, String] = parser.parse(body) match
        case Right(json) =>
          json.hcursor.get[String]("cue") match
            case Right(cueText) =>
              if cueText.nonEmpty then Right(cueText) else Left("Cue must not be empty")
            case Left(err) => Left(s"Missing or invalid 'cue' field: ${err.getMessage}")
        case Left(err) => Left(s"Invalid JSON: ${err.getMessage}")
      cue match
        case Right(cueText) =>
          withOwnedActivity(activityId, pubKey, ctx) { conv =>
            logger.info("Injecting cue into activity {} on conversation {} at the request of {}", activityId, conv.id, pubKey.getOrElse(cueRequester))
            // The adapter is created only after ownership passes, so rejected cues spawn no actor.
            val adapter = spawnAdapter(notifications, conv.publicKey)
            // Tell, not ask: "sent" only means the command was queued for the conversation
            // manager.
            ctx.conversationManager ! CueActivityCommand(activityId, conv.id, cueText, adapter, pubKey)
            JsonResponses.completeJson(Map("sent" -> true))
          }
        case Left(error) => complete(cueErrorResponse(error))

  /** Resubmit an earlier prompt of an activity. */
  private def resubmitPostRoute(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    post:
      resubmitRoute(ctx, notifications, activityId)

  private def resubmitRoute(ctx: AuthContext, notifications: NotificationSink, activityId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Resubmit accepts only user sessions; there is no agent branch, and the session key is both
    // the ownership key and the requester sent on.
    SessionDirectives.requireSession(ctx.sessionManager, system, timeout): signedToken =>
      val publicKey = signedToken.identity.publicKey
      extractStrictEntity(1.second): entity =>
        resubmitBodyRoute(activityId, publicKey, ctx, notifications)(entity.data.utf8String)

  private def resubmitBodyRoute(
    activityId: String,
    publicKey: String,
    ctx: AuthContext,
    notifications: NotificationSink
  )(body: String)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // Same validation as cue but on the "message" field; an empty string is refused before any
    // lookup.
    val message: Either[String, String] = parser.parse(body) match
      case Right(json) =>
        json.hcursor.get[String]("message") match
          case Right(text) =>
            if text.nonEmpty then Right(text) else Left("Message must not be empty")
          case Left(err) => Left(s"Missing or invalid 'message' field: ${err.getMessage}")
      case Left(err) => Left(s"Invalid JSON: ${err.getMessage}")
    message match
      case Right(text) =>
        withOwnedActivity(activityId, Some(publicKey), ctx) { conv =>
          // Only the first eight characters of the key are logged.
          logger.info("Resubmitting activity {} at the request of {}", activityId, publicKey.take(8))
          // The adapter is spawned before asking, so events from the resubmitted run reach the
          // owner's connection even while this request is still waiting for the reply.
          val adapter = spawnAdapter(notifications, conv.publicKey)
          JsonResponses.askRoute(
            logger,
            ctx.conversationManager.ask[ResubmitReply](replyTo =>
              ResubmitActivityCommand(publicKey, activityId, text, adapter, replyTo)
            ),
            "resubmit activity"
          ):
            case ActivityResubmitted(response) =>
              // Success returns 201 with the manager's response body.
              JsonResponses.completeJson(response, StatusCodes.Created)
            case ResubmitFailure(error) =>
              // Maps error codes to statuses, e.g. "CONFLICT" gives 409 and
              // "COGNITION_NOT_CONFIGURED" gives 503; any code not listed falls back to 400.
              val status: StatusCode = error.code match
                case "FORBIDDEN" => StatusCodes.Forbidden
                case "CONFLICT" => StatusCodes.Conflict
                case "COGNITION_NOT_CONFIGURED" => StatusCodes.ServiceUnavailable
                case "NOT_FOUND" => StatusCodes.NotFound
                case _ => StatusCodes.BadRequest
              complete(heftyErrorResponse(error, status))
        }
      // Body validation errors use the default error status.
      case Left(error) => complete(messageErrorResponse(error))

  // --- Attachment route combinators ---

  private def attachmentRouteGet(ctx: AuthContext, activityId: String, attachmentId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    get:
      attachmentSessionRoute(ctx, activityId, attachmentId)

  private def attachmentSessionRoute(ctx: AuthContext, activityId: String, attachmentId: String)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // Agents fetch attachments with no key and skip the owner comparison; sessions must own the
    // conversation.
    SessionDirectives.sessionOrAgent(ctx.sessionManager, activityId, system, timeout):
      case Left(_) =>
        attachmentRoute(activityId, attachmentId, None, ctx)
      case Right(sessionToken) =>
        attachmentRoute(activityId, attachmentId, Some(sessionToken.identity.publicKey), ctx)

}
