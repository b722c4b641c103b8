/*
 * Serves the authenticated knowledge REST API under /api/v1/knowledge and publishes a matching
 * OpenAPI description of the same paths. Every request first passes the session check. Most
 * endpoints then ask the knowledge manager actor and turn the reply into JSON. Replies of type
 * Either have each KnowledgeFailure case mapped to its own HTTP status. File import is the one
 * exception: it goes through a FileImportService that is built per request, and only when a
 * knowledge indexer is configured. openApiPaths is a separate, eager value that shares nothing
 * with the routes at runtime, so the two must be kept in step by hand.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko
import pekko.actor.typed.ActorSystem
import pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import pekko.http.scaladsl.model.StatusCodes
import pekko.http.scaladsl.server.Directives.*
import pekko.util.Timeout

import org.apache.pekko.http.scaladsl.server.Route
import unnamed.ApiDocs.*
import unnamed.OpenApi.{MediaType, PathItem, Response}
import unnamed.JsonResponses.*
import unnamed.KnowledgeMessages.*
import unnamed.Server.AppContext
import KnowledgeStatsCompanion.given
import KnowledgeStatusRequestCompanion.given

import java.util.UUID
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.*
import scala.util.{Failure, Success}

// ============================================================================
// Knowledge Routes
// ============================================================================

object KnowledgeRoutes extends LazyLogging:

  /**
   * The given ActorSystem supplies the scheduler for the ask pattern, and the ExecutionContext is
   * in scope for the future-based directives. The session is resolved once per request, and
   * everything below closes over it, including the file import service and its progress publisher.
   */
  def apiRoutes(appContext: AppContext)(using system: ActorSystem[?], context: scala.concurrent.ExecutionContext): Route =
    // This is the implicit timeout for every knowledge manager ask made below. The file import
    // call is not an ask, so it is not bounded by this value.
    given timeout: Timeout = Timeout(60, TimeUnit.SECONDS)

    // Both prefixes must match before authentication runs, so requests outside /api/v1/knowledge
    // fall through to other routes without a session check.
    pathPrefix("api" / "v1") {
      pathPrefix("knowledge") {
        SessionDirectives.authenticated(appContext.sessionManager) { session =>
          // The file import service only exists when a knowledge indexer is configured
          val importService = appContext.knowledgeIndexer.map { indexer =>
            // Progress events are published under the caller's public key, which scopes them to
            // this session's identity.
            val publicKey = session.identity.publicKey
            // When no SSE bus is configured, progress events are silently discarded, so the import
            // still runs without streaming.
            val onProgress: SseEvent => Unit = appContext.sseEventBus match
              case Some(bus) => event => bus.publish(event, publicKey)
              case None      => _ => ()
            // A new service instance is created for every authenticated request that reaches this
            // block, even requests not aimed at import-files. Its session binding carries the same
            // public key that the progress publisher uses.
            new FileImportService(
              appContext.swappableCognitionProvider,
              appContext.knowledgeStore,
              appContext.swappableEmbeddingService,
              indexer,
              Some(appContext.nlpService),
              onProgress,
              sessionBinding = SessionContext(Some(appContext.sessionManager), Some(session.identity.publicKey))
            )
          }

          // Alternatives are tried in order. The fixed paths such as stats and consolidate must
          // stay ahead of the Segment catch-all at the end. Otherwise GET /stats would be captured
          // as an item id and become GetEntry("stats").
          concat(
            path("import-files") {
              post {
                // Raises the request timeout for this route alone to 180 seconds, because a
                // multi-file import can outlast the other endpoints.
                withRequestTimeout(180.seconds) {
                  jsonEntity[FileImportRequest] { request =>
                    // A missing indexer is reported as 503 rather than 404, since the endpoint
                    // exists but cannot serve.
                    if importService.isEmpty then
                      complete(errorResponse("File import service is unavailable: knowledge indexer is not configured", StatusCodes.ServiceUnavailable))
                    else
                      // The response language is resolved from the session's identity before the
                      // import starts. If that future fails, onSuccess fails the route and no
                      // import is attempted.
                      onSuccess(LanguageResolver.resolveLanguage(session.identity.publicKey, appContext.sessionManager, appContext.i18nService)) { language =>
                        // The import session id passed to the service is generated fresh for every
                        // request, so two uploads never share an id.
                        val importSessionId = UUID.randomUUID().toString
                        // get is only reached on the branch where the option has already been
                        // checked to be non-empty.
                        onComplete(importService.get.importFiles(request, importSessionId, Some(language))) {
                          case Success(response) => completeJson(response, StatusCodes.OK)
                          case Failure(e) =>
                            // Only the exception message is logged and echoed to the client, not
                            // the stack trace.
                            logger.warn("File import failed: {}", e.getMessage)
                            complete(errorResponse(s"File import failed: ${e.getMessage}", StatusCodes.InternalServerError))
                        }
                      }
                  }
                }
              }
            },
            path("stats") {
              // Stats returns a plain value rather than an Either, so the reply is serialised
              // directly with no error mapping.
              get {
                askRoute(
                  logger,
                  appContext.knowledgeManager.ask[KnowledgeStats](GetStats(_)),
                  "get knowledge stats"
                ) { stats => completeJson(stats) }
              }
            },
            path("rebuild-embeddings") {
              // A rebuild answers 202 Accepted, and the OpenAPI entry below documents the same
              // code. Errors map as follows: Unavailable gives 503, Failed gives
              // 500, and any other KnowledgeFailure gives 404.
              post {
                askRoute(
                  logger,
                  appContext.knowledgeManager.ask[Either[KnowledgeFailure, EmbeddingRebuildResult]](RebuildEmbeddings(_)),
                  "rebuild embeddings"
                ) {
                  case Right(response) => completeJson(response, StatusCodes.Accepted)
                  case Left(KnowledgeFailure.Unavailable(reason)) =>
                    complete(errorResponse(s"Rebuild embeddings configuration error: $reason", StatusCodes.ServiceUnavailable))
                  case Left(KnowledgeFailure.Failed(reason)) =>
                    complete(errorResponse(s"Rebuild embeddings error: $reason", StatusCodes.InternalServerError))
                  case Left(error) =>
                    complete(errorResponse(s"Rebuild embeddings error: $error", StatusCodes.NotFound))
                }
              }
            },
            path("consolidate" / "confirm") {
              post {
                // The client supplies the proposal text together with the ids, and both are
                // forwarded unchanged. The error mapping matches the rebuild route: 503, then 500,
                // then 404 for anything else.
                jsonEntity[KnowledgeConsolidateConfirmRequest] { request =>
                  askRoute(
                    logger,
                    appContext.knowledgeManager.ask[Either[KnowledgeFailure, KnowledgeConsolidateConfirmResponse]](ConsolidateKnowledgeConfirm(request.ids, request.proposal, _)),
                    "confirm consolidation"
                  ) {
                    case Right(response) => completeJson(response)
                    case Left(KnowledgeFailure.Unavailable(reason)) =>
                      complete(errorResponse(s"Consolidation confirm configuration error: $reason", StatusCodes.ServiceUnavailable))
                    case Left(KnowledgeFailure.Failed(reason)) =>
                      complete(errorResponse(s"Consolidation confirm error: $reason", StatusCodes.InternalServerError))
                    case Left(error) =>
                      complete(errorResponse(s"Consolidation confirm error: $error", StatusCodes.NotFound))
                  }
                }
              }
            },
            path("consolidate") {
              post {
                jsonEntity[KnowledgeConsolidateRequest] { request =>
                  // The language is resolved from the session and passed with the caller's public
                  // key, so the generated proposal can be produced in the user's language.
                  onSuccess(LanguageResolver.resolveLanguage(session.identity.publicKey, appContext.sessionManager, appContext.i18nService)) { language =>
                    askRoute(
                      logger,
                      appContext.knowledgeManager.ask[Either[KnowledgeFailure, ConsolidateResponse]](
                        ConsolidateKnowledge(request.ids, _, Some(session.identity.publicKey), Some(language))
                      ),
                      "consolidate knowledge"
                    ) {
                      // This mapping has no Unavailable case, so a configuration failure
                      // here falls through to the last branch and is reported as 404.
                      case Right(response) => completeJson(response)
                      case Left(KnowledgeFailure.Failed(reason)) =>
                        complete(errorResponse(s"Consolidation process error: $reason", StatusCodes.InternalServerError))
                      case Left(error) =>
                        complete(errorResponse(s"Consolidation error: $error", StatusCodes.NotFound))
                    }
                  }
                }
              }
            },
            path("consolidation-candidates") {
              get {
                askRoute(
                  logger,
                  appContext.knowledgeManager.ask[Either[KnowledgeFailure, ConsolidationCandidates]](FindConsolidationCandidates(_)),
                  "find consolidation candidates"
                ) {
                  // Only Failed is singled out as 500; every other KnowledgeFailure becomes
                  // 404.
                  case Right(response) => completeJson(response)
                  case Left(KnowledgeFailure.Failed(reason)) =>
                    complete(errorResponse(s"Consolidation candidates process error: $reason", StatusCodes.InternalServerError))
                  case Left(error) =>
                    complete(errorResponse(s"Consolidation candidates error: $error", StatusCodes.NotFound))
                }
              }
            },
            get {
              pathEndOrSingleSlash {
                // limit defaults to 50 and offset to 0 when absent. A value that is not an integer
                // makes the directive reject the request rather than use the default.
                parameters(
                  "knowledgeType".as[String].?,
                  "status".as[String].?,
                  "category".as[String].?,
                  "limit".as[Int].?(50),
                  "offset".as[Int].?(0)
                ) { (knowledgeType, status, category, limit, offset) =>
                  // Type names match case-insensitively. An unknown name such as "foo" yields
                  // None, which drops the type filter instead of producing an error. status and
                  // category are passed through as raw strings with no validation.
                  val parsedType = knowledgeType.flatMap(name => KnowledgeType.values.find(_.toString.equalsIgnoreCase(name)))
                  askRoute(
                    logger,
                    appContext.knowledgeManager.ask[KnowledgeListResponse](
                      ListKnowledge(parsedType, status, category, limit, offset, _)
                    ),
                    "list knowledge"
                  ) { response => completeJson(response) }
                }
              }
            },
            delete {
              // The delete takes its ids from a JSON body on the collection path, not from the
              // URL.
              pathEndOrSingleSlash {
                jsonEntity[KnowledgeDeleteRequest] { request =>
                  // The reply is serialised as-is, with no Either mapping, so any partial outcome
                  // is carried in the response body.
                  askRoute(
                    logger,
                    appContext.knowledgeManager.ask[DeleteResponse](DeleteKnowledge(request.ids, _)),
                    "delete knowledge"
                  ) { response => completeJson(response) }
                }
              }
            },
            pathPrefix(Segment) { id =>
              // The segment is taken as the item id for every nested route. The put and get
              // alternatives each appear twice, because path("status") and path("versions")
              // require the remaining path to end after them, while pathEnd catches the bare
              // /{id}.
              concat(
                put {
                  path("status") {
                    pathEnd {
                      jsonEntity[KnowledgeStatusRequest] { request =>
                        val parsed: Either[String, KnowledgeStatus] =
                          // Status names are matched case-insensitively against the enum, so an
                          // unknown name yields a 400 without contacting the actor.
                          KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(request.status)) match
                            case None => Left(s"Invalid status: ${request.status}")
                            case Some(status) =>
                              // The check compares the parsed enum, not the raw text. For example,
                              // "SUPERSEDED" and "superseded" both resolve to Superseded and are
                              // refused with 400.
                              if KnowledgeStatus.Superseded == status then
                                Left("Superseded is managed by consolidation and cannot be set directly")
                              else Right(status)

                        parsed match
                          case Left(reason) =>
                            // Rejections are logged at debug level only, since they are client
                            // input errors.
                            logger.debug("Rejected knowledge status update for {}: {}", id, reason)
                            complete(errorResponse(reason, StatusCodes.BadRequest))
                          case Right(status) =>
                            askRoute(
                              logger,
                              appContext.knowledgeManager.ask[Either[KnowledgeFailure, ItemResponse]](SetKnowledgeStatus(id, status, _)),
                              "set knowledge status"
                            ) {
                              // NotFound maps to 404 and Conflict to 409 with the actor's reason
                              // as the message. Any other KnowledgeFailure becomes 500.
                              case Right(item) => completeJson(item, StatusCodes.OK)
                              case Left(KnowledgeFailure.NotFound(_)) =>
                                complete(errorResponse("Knowledge item not found", StatusCodes.NotFound))
                              case Left(KnowledgeFailure.Refused(reason)) =>
                                complete(errorResponse(reason, StatusCodes.Conflict))
                              case Left(error) =>
                                complete(errorResponse(s"Knowledge operation failed: $error", StatusCodes.InternalServerError))
                            }
                      }
                    }
                  }
                },
                get {
                  // Matches only /{id}/versions. The bare /{id} GET is handled by the later get
                  // alternative.
                  path("versions") {
                    pathEnd {
                      askRoute(
                        logger,
                        appContext.knowledgeManager.ask[Either[KnowledgeFailure, KnowledgeVersionsResponse]](GetKnowledgeVersions(id, _)),
                        "get knowledge versions"
                      ) {
                        // The version list is returned with an explicit 200; only NotFound is
                        // distinguished from other failures.
                        case Right(versions) => completeJson(versions, StatusCodes.OK)
                        case Left(KnowledgeFailure.NotFound(_)) =>
                          complete(errorResponse("Knowledge item not found", StatusCodes.NotFound))
                        case Left(error) =>
                          complete(errorResponse(s"Knowledge operation failed: $error", StatusCodes.InternalServerError))
                      }
                    }
                  }
                },
                post {
                  // IntNumber matches only a decimal segment that fits in an Int. For example,
                  // /versions/abc/revert or an overflowing number does not match, and the route
                  // falls through.
                  path("versions" / IntNumber / "revert") { version =>
                    pathEnd {
                      askRoute(
                        logger,
                        appContext.knowledgeManager.ask[Either[KnowledgeFailure, UpdateResponse]](RevertKnowledge(id, version, _)),
                        "revert knowledge item"
                      ) {
                        case Right(item) => completeJson(item, StatusCodes.OK)
                        case Left(KnowledgeFailure.NotFound(_)) =>
                          // NotFound here covers both a missing item and a missing version, so the
                          // message names both.
                          complete(errorResponse("Knowledge item or version not found", StatusCodes.NotFound))
                        case Left(error) =>
                          complete(errorResponse(s"Knowledge operation failed: $error", StatusCodes.InternalServerError))
                      }
                    }
                  }
                },
                get {
                  pathEnd {
                    askRoute(
                      logger,
                      appContext.knowledgeManager.ask[Either[KnowledgeFailure, ItemResponse]](GetKnowledge(id, _)),
                      "get knowledge"
                    ) {
                      // All four KnowledgeFailure cases get their own status: 404, 503, 500, and
                      // 409.
                      case Right(item) => completeJson(item)
                      case Left(KnowledgeFailure.NotFound(_)) =>
                        complete(errorResponse("Knowledge item not found", StatusCodes.NotFound))
                      case Left(KnowledgeFailure.Unavailable(reason)) =>
                        complete(errorResponse(s"Configuration error: $reason", StatusCodes.ServiceUnavailable))
                      case Left(KnowledgeFailure.Failed(reason)) =>
                        complete(errorResponse(s"Knowledge operation failed: $reason", StatusCodes.InternalServerError))
                      case Left(KnowledgeFailure.Refused(reason)) =>
                        complete(errorResponse(reason, StatusCodes.Conflict))
                    }
                  }
                },
                put {
                  pathEnd {
                    jsonEntity[KnowledgeUpdate] { request =>
                      // The request is rebuilt with the path id as its first argument and every
                      // other field copied from the body. The item updated is therefore always the
                      // one named in the URL, whatever the body carried in that position.
                      val update = KnowledgeUpdate(
                        id,
                        request.name,
                        request.description,
                        request.category,
                        request.guidance,
                        request.indicators,
                        request.triggerConditions,
                        request.keywords,
                        request.requiredInstruments,
                        request.aliases,
                        request.statements,
                        request.status
                      )
                      // The error mapping is the same as for GET /{id}: 404, 503, 500, and 409.
                      askRoute(
                        logger,
                        appContext.knowledgeManager.ask[Either[KnowledgeFailure, UpdateResponse]](UpdateKnowledge(update, _)),
                        "update knowledge"
                      ) {
                        case Right(item) => completeJson(item)
                        case Left(KnowledgeFailure.NotFound(_)) =>
                          complete(errorResponse("Knowledge item not found", StatusCodes.NotFound))
                        case Left(KnowledgeFailure.Unavailable(reason)) =>
                          complete(errorResponse(s"Configuration error: $reason", StatusCodes.ServiceUnavailable))
                        case Left(KnowledgeFailure.Failed(reason)) =>
                          complete(errorResponse(s"Knowledge operation failed: $reason", StatusCodes.InternalServerError))
                        case Left(KnowledgeFailure.Refused(reason)) =>
                          complete(errorResponse(reason, StatusCodes.Conflict))
                      }
                    }
                  }
                }
              )
            }
          )
        }
      }
    }

  // ============================================================================
  // OpenAPI Paths
  // ============================================================================

  val openApiPaths: Map[String, PathItem] =
    // These mirror the five query parameters read by the list route. The defaults of 50 and 0 are
    // applied in the route, not declared here.
    val listParams = List(
      ApiDocs.parameter("knowledgeType", "Filter by type", stringParam()),
      ApiDocs.parameter("status", "Filter by status", stringParam()),
      ApiDocs.parameter("category", "Filter by category", stringParam()),
      ApiDocs.parameter("limit", "Maximum results", intParam()),
      ApiDocs.parameter("offset", "Result offset", intParam())
    )
    // Shared by the delete and consolidate operations, which both take a body with only an ids
    // string array.
    val idsBody = jsonBody(objectSchema("ids" -> arraySchema(stringParam())))
    // The 202 entry is combined with the common error responses. Because errorResponses is on the
    // right of ++, any entry it holds under the same key would replace this one.
    val rebuildResponses = Map(
      "202" -> Response("Rebuild accepted", Map("application/json" -> MediaType(Some(objectSchema()))))
    ) ++ errorResponses

    // Each key is the full path, including the /api/v1 prefix, because the map is keyed by the
    // paths exactly as clients call them. The builder chosen for each entry (getDeletePath,
    // getPutPath, putPath, getPath, postPath) fixes which HTTP methods that path documents.
    Map(
      "/api/v1/knowledge" -> getDeletePath(
        operation("List knowledge items", List(knowledgeTag), okResponse("Knowledge list", objectSchema()), listParams, sec),
        operation(
          "Delete knowledge items",
          List(knowledgeTag),
          okResponse("Deletion result", objectSchema()),
          security = sec,
          requestBody = Some(idsBody)
        )
      ),
      "/api/v1/knowledge/{id}" -> getPutPath(
        operation(
          "Get knowledge item",
          List(knowledgeTag),
          okResponse("Knowledge item", objectSchema()) ++ Map("404" -> notFoundResponse),
          List(pathParameter("id", "Knowledge item ID", idSchema)),
          sec
        ),
        operation(
          "Update knowledge item",
          List(knowledgeTag),
          okResponse("Updated knowledge item", objectSchema()),
          List(pathParameter("id", "Knowledge item ID", idSchema)),
          sec,
          requestBody = Some(jsonBody(objectSchema(
            "title" -> optional(stringParam()),
            "content" -> optional(stringParam()),
            "category" -> optional(stringParam()),
            "knowledgeType" -> optional(stringParam())
          )))
        )
      ),
      "/api/v1/knowledge/{id}/status" -> putPath(
        operation(
          "Activate or deactivate a knowledge item",
          List(knowledgeTag),
          okResponse("Updated knowledge item", objectSchema()) ++ Map("409" -> conflictResponse),
          List(pathParameter("id", "Knowledge item ID", idSchema)),
          sec,
          requestBody = Some(jsonBody(objectSchema("status" -> stringParam())))
        )
      ),
      "/api/v1/knowledge/{id}/versions" -> getPath(
        operation(
          "List knowledge item versions",
          List(knowledgeTag),
          okResponse("Knowledge item versions", objectSchema()) - "400",
          List(pathParameter("id", "Knowledge item ID", idSchema)),
          sec
        )
      ),
      "/api/v1/knowledge/{id}/versions/{version}/revert" -> postPath(
        operation(
          "Revert a knowledge item to a recorded version",
          List(knowledgeTag),
          okResponse("Revert result", objectSchema()) - "400",
          List(
            pathParameter("id", "Knowledge item ID", idSchema),
            pathParameter("version", "Recorded version whose content is restored", intParam())
          ),
          sec
        )
      ),
      "/api/v1/knowledge/stats" -> getPath(
        operation(
          "Get knowledge statistics",
          List(knowledgeTag),
          okResponse("Knowledge stats", objectSchema()) - "400" - "404",
          security = sec
        )
      ),
      "/api/v1/knowledge/consolidate" -> postPath(
        operation(
          "Generate consolidation proposal",
          List(knowledgeTag),
          okResponse("Consolidation proposal", objectSchema()),
          security = sec,
          requestBody = Some(idsBody)
        )
      ),
      "/api/v1/knowledge/consolidate/confirm" -> postPath(
        operation(
          "Confirm consolidation",
          List(knowledgeTag),
          okResponse("Consolidation result", objectSchema()),
          security = sec,
          requestBody = Some(jsonBody(objectSchema(
            "ids" -> arraySchema(stringParam()),
            "proposal" -> stringParam()
          )))
        )
      ),
      "/api/v1/knowledge/rebuild-embeddings" -> postPath(
        operation(
          "Rebuild knowledge embeddings",
          List(knowledgeTag),
          rebuildResponses,
          security = sec,
          description = "Long-running operation to rebuild vector embeddings."
        )
      ),
      "/api/v1/knowledge/consolidation-candidates" -> getPath(
        operation(
          "Find consolidation candidates",
          List(knowledgeTag),
          okResponse("Consolidation suggestions", objectSchema()),
          security = sec
        )
      ),
      "/api/v1/knowledge/import-files" -> postPath(
        operation(
          "Import knowledge from local files",
          List(knowledgeTag),
          okResponse("File import result", objectSchema(
            "imported" -> intParam(),
            "failed" -> intParam(),
            "skipped" -> optional(intParam()),
            "errors" -> arraySchema(objectSchema(
              "file" -> stringParam(),
              "error" -> stringParam()
            ))
          )),
          security = sec,
          requestBody = Some(jsonBody(objectSchema(
            "files" -> arraySchema(objectSchema(
              "name" -> stringParam(),
              "content" -> stringParam()
            )),
            "importSessionId" -> optional(stringParam())
          )))
        )
      )
    )

  def getOpenApiPaths: Map[String, PathItem] = openApiPaths
