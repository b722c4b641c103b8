/*
 * Serves the session-protected plugin management HTTP API under /api/v1/plugins and exposes an
 * OpenAPI path map describing it. routes adds the URL prefix and a 30-second Timeout, and
 * pluginsRoutes checks the session before dispatching to one handler per endpoint. Each handler
 * reads or changes plugin state through ctx.instrumentManager.plugins and answers with JSON or
 * with one of the small error-response helpers. A configuration update is written to the user
 * config store first and only then pushed to the running plugin, so a failed write never reaches
 * the live plugin.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import hefty.core.instrument.plugin.{PluginInfo, PluginLoadError}
import io.circe.Decoder
import io.circe.Json
import io.circe.generic.semiauto.deriveDecoder
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.PathMatchers.Segment
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

import Server.AppContext
import OpenApi.PathItem

object PluginRoutes extends LazyLogging:
  /**
   * The nested pathPrefix directives consume "/api/v1/plugins", so every handler below matches
   * only the remainder of the path. The given Timeout reaches pluginsRoutes through its using
   * clause.
   */
  def routes(ctx: AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api" / "v1"):
      pathPrefix("plugins"):
        pluginsRoutes(ctx)

  /**
   * Request body for POST /install, for example {"jarPath": "/opt/x.jar"}. The derived decoder
   * below reads it, and a body without a jarPath string is rejected by the decoder before
   * tryInstall runs.
   */
  case class InstallRequest(jarPath: String)

  object InstallRequest:
    given Decoder[InstallRequest] = deriveDecoder

  import JsonResponses.{completeJson, errorResponse, heftyErrorResponse}

  /**
   * Every endpoint sits inside authorizedSession, so no handler runs without a session that it
   * accepts. The session value itself is ignored.
   */
  private def pluginsRoutes(ctx: AppContext)(using system: ActorSystem[?], ec: ExecutionContext)(using Timeout): Route =
    SessionDirectives.authorizedSession(ctx.sessionManager):
      _ =>
        // concat tries its alternatives in order and takes the first that does not reject. The
        // literal "install" and "failed" paths come before the Segment matchers. The two "config"
        // entries are split by method: a PUT fails the get directive, concat moves on, and the put
        // entry handles it. The bare Segment pair works the same way for DELETE and GET.
        concat(
          path("install"):
            postInstallRoute(ctx),
          path("failed"):
            getFailedRoute(ctx),
          pathEndOrSingleSlash:
            getListRoute(ctx),
          path(Segment / "config-schema"): pluginId =>
            get(configSchemaRoute(ctx, pluginId)),
          path(Segment / "config"): pluginId =>
            get(pluginInfoRoute(ctx, pluginId)),
          path(Segment / "config"): pluginId =>
            put(updateConfigRoute(ctx, pluginId)),
          path(Segment): pluginId =>
            delete(unloadRoute(ctx, pluginId)),
          path(Segment): pluginId =>
            get(infoRoute(ctx, pluginId))
        )

  /**
   * Explicit decoder for the flat string-to-string JSON object that jsonEntity reads in
   * updateConfigRoute. Values that are not strings fail decoding.
   */
  private given Decoder[Map[String, String]] = Decoder.decodeMap[String, String]

  /**
   * Fixed 500 body for unexpected install exceptions. The client gets only this message, while
   * tryInstall logs the mapped error with its cause.
   */
  private def installFailure: ToResponseMarshallable =
    heftyErrorResponse(HeftyError.Internal("Failed to install plugin"), StatusCodes.InternalServerError)

  private def configSaveFailure: ToResponseMarshallable =
    errorResponse("Failed to save plugin configuration", StatusCodes.InternalServerError)

  private def noContent: ToResponseMarshallable = StatusCodes.NoContent

  private def pluginConfigNotFound(pluginId: String): ToResponseMarshallable =
    errorResponse(s"Plugin not found: $pluginId", StatusCodes.NotFound)

  private def unloadNotFound(pluginId: String): ToResponseMarshallable =
    errorResponse(s"Plugin not found: $pluginId", StatusCodes.NotFound)

  private def updateNotFound(pluginId: String): ToResponseMarshallable =
    errorResponse(s"Plugin not found: $pluginId", StatusCodes.NotFound)

  private def infoNotFound(pluginId: String): ToResponseMarshallable =
    errorResponse(s"Plugin not found: $pluginId", StatusCodes.NotFound)

  /**
   * Passes the PluginLoadError message to the client, using errorResponse's default status.
   */
  private def loadErrorResponse(e: PluginLoadError): ToResponseMarshallable =
    errorResponse(e.message)

  /**
   * Echoes the path-parsing exception message, so the client can see why its jarPath string was
   * refused.
   */
  private def invalidJarPath(e: Throwable): ToResponseMarshallable =
    errorResponse(s"Invalid jarPath: ${e.getMessage}")

  private def installRoute(ctx: AppContext): Route =
    JsonResponses.jsonEntity[InstallRequest]: req =>
      tryInstall(ctx, req)

  private def postInstallRoute(ctx: AppContext): Route =
    post:
      installRoute(ctx)

  /**
   * Failures are handled in three layers. Paths.get throws InvalidPathException for a string the
   * file system cannot parse, which becomes invalidJarPath. installPlugin returns Either: Right
   * answers 201 with the manifest JSON, and Left answers with the load error. Any Exception thrown
   * during installation is mapped by ErrorMapper, logged at error level and answered with
   * installFailure.
   */
  private def tryInstall(ctx: AppContext, req: InstallRequest): Route =
    Try(Paths.get(req.jarPath)) match
      case Failure(e) =>
        logger.debug(s"Invalid jarPath: ${e.getMessage}")
        complete(invalidJarPath(e))
      case Success(path) =>
        try {
          ctx.instrumentManager.plugins.installPlugin(path) match
            case Right(manifest) =>
              logger.info(s"Plugin installed: ${manifest.id} v${manifest.version}")
              completeJson(manifest.asJson, StatusCodes.Created)
            case Left(e) =>
              logger.debug(s"Failed to install plugin: ${e.message}")
              complete(loadErrorResponse(e))
        } catch
          case e: Exception =>
            val heftyError = ErrorMapper.toHeftyError(e)
            // cause.orNull gives the logger null when the mapped error carries no cause, so only
            // the message is logged.
            logger.error(s"Failed to install plugin: ${heftyError.message}", heftyError.cause.orNull)
            complete(installFailure)

  private def getFailedRoute(ctx: AppContext): Route =
    get:
      failedListRoute(ctx)

  /**
   * Each PluginInfo goes through infoJson into one JSON array. With no failures the body is [].
   */
  private def failedListRoute(ctx: AppContext): Route =
    val failures = ctx.instrumentManager.plugins.listFailedPlugins
    logger.debug(s"Listing failed plugin loads: ${failures.size} entries")
    val json = Json.arr(failures.map(infoJson)*)
    completeJson(json)

  private def getListRoute(ctx: AppContext): Route =
    get:
      listRoute(ctx)

  private def listRoute(ctx: AppContext): Route =
    val plugins = ctx.instrumentManager.plugins.listPlugins
    val json = Json.arr(plugins.map(infoJson)*)
    completeJson(json)

  /**
   * Answers GET /{pluginId}/config. The plugin must exist, or the request gets 404. The body joins
   * the manifest name and version with the current config and the schema, and "schema" becomes
   * JSON null when getConfigSchema returns None.
   */
  private def pluginInfoRoute(ctx: AppContext, pluginId: String): Route =
    ctx.instrumentManager.plugins.getPlugin(pluginId) match
      case Some(info) =>
        val pluginConfig = ctx.instrumentManager.plugins.getPluginConfig(pluginId)
        val configSchema = ctx.instrumentManager.plugins.getConfigSchema(pluginId)
        val json = Json.obj(
          "pluginId" -> Json.fromString(pluginId),
          "name" -> Json.fromString(info.manifest.name),
          "version" -> Json.fromString(info.manifest.version),
          "config" -> pluginConfig.asJson,
          "schema" -> configSchema.getOrElse(Json.Null)
        )
        completeJson(json)
      case None =>
        complete(pluginConfigNotFound(pluginId))

  /**
   * GET /{pluginId} returns the whole PluginInfo as JSON, or 404 when getPlugin finds nothing.
   */
  private def infoRoute(ctx: AppContext, pluginId: String): Route =
    ctx.instrumentManager.plugins.getPlugin(pluginId) match
      case Some(info) =>
        completeJson(info.asJson)
      case None =>
        complete(infoNotFound(pluginId))

  private def schemaNotFound(pluginId: String): ToResponseMarshallable =
    errorResponse(s"Config schema not found for plugin: $pluginId", StatusCodes.NotFound)

  private def configSchemaRoute(ctx: AppContext, pluginId: String): Route =
    ctx.instrumentManager.plugins.getPluginConfig(pluginId)
    // The answer is 404 whenever getConfigSchema returns None. Otherwise the schema JSON is
    // returned unchanged.
    ctx.instrumentManager.plugins.getConfigSchema(pluginId) match
      case Some(json) =>
        completeJson(json)
      case None =>
        complete(schemaNotFound(pluginId))

  /**
   * unloadPlugin reports success as a Boolean. true gives an empty 204, and false is treated as an
   * unknown id and gives 404.
   */
  private def unloadRoute(ctx: AppContext, pluginId: String): Route =
    if ctx.instrumentManager.plugins.unloadPlugin(pluginId) then
      logger.info(s"Plugin unloaded: $pluginId")
      complete(noContent)
    else
      complete(unloadNotFound(pluginId))

  private def updateConfigRoute(ctx: AppContext, pluginId: String): Route =
    JsonResponses.jsonEntity[Map[String, String]]: config =>
      updateConfig(ctx, pluginId, config)

  /**
   * Unknown plugin ids get 404 before anything is written. Example: a body {"a":"1","b":" "}
   * splits into toSave {a -> 1} and toRemove {b}, because String.isBlank is true for empty or
   * all-whitespace values. The stored key becomes hefty.plugins.<id>.a and the removed key becomes
   * hefty.plugins.<id>.b, with the id and each key passed through quoteIfSpecial.
   */
  private def updateConfig(ctx: AppContext, pluginId: String, config: Map[String, String]): Route =
    if ctx.instrumentManager.plugins.getPlugin(pluginId).isEmpty then
      complete(updateNotFound(pluginId))
    else
      // blank values mark keys to be removed from the stored configuration
      val (toRemove, toSave) = config.partition(_._2.isBlank)
      val dataPath = Paths.get(ctx.config.dataDir)
      val pluginSafe = UserConfigStore.quoteIfSpecial(pluginId)
      val prefix = s"hefty.plugins.$pluginSafe"
      val saveMap = toSave.map { case (k, v) => s"$prefix.${UserConfigStore.quoteIfSpecial(k)}" -> v }
      val removeSet = toRemove.keySet.map(k => s"$prefix.${UserConfigStore.quoteIfSpecial(k)}")
      // Persistence comes first. On Failure the handler answers 500 and returns, so
      // updatePluginConfig is not called for a write that did not succeed.
      UserConfigStore.updateUserConfig(dataPath, saveMap, removeSet) match
        case Failure(e) =>
          logger.error(s"Failed to persist plugin configuration for plugin $pluginId: ${e.getMessage}", e)
          complete(configSaveFailure)
        case Success(_) =>
          // Only the non-blank entries go to the live plugin. updatePluginConfig returns whether
          // they took effect at once, and that flag chooses both the message and "appliedLive".
          val liveUpdated = ctx.instrumentManager.plugins.updatePluginConfig(pluginId, toSave)
          logger.info(s"Plugin $pluginId config updated (liveUpdate=$liveUpdated)")
          logger.debug(s"Persisted plugin configuration for plugin $pluginId: ${toSave.size} keys stored, ${toRemove.size} removed")
          val msg = if liveUpdated then "Configuration applied live." else "Configuration saved. Restart required for changes to take effect."
          // "saved" is config.size, so it counts stored and removed keys alike. The example above
          // gives 2, while the debug log shows 1 stored and 1 removed.
          val json = Json.obj(
            "success" -> Json.fromBoolean(true),
            "pluginId" -> Json.fromString(pluginId),
            "saved" -> Json.fromInt(config.size),
            "appliedLive" -> Json.fromBoolean(liveUpdated),
            "message" -> Json.fromString(msg)
          )
          completeJson(json)

  /**
   * Shared encoder for the list and failed-list endpoints. It delegates to PluginInfo's circe
   * encoder.
   */
  private def infoJson(info: PluginInfo): Json =
    info.asJson

  /**
   * OpenAPI descriptions keyed by full URL path, matching the routes above. The "- \"400\"" and "-
   * \"404\"" calls drop those codes from the default response maps, and "++ Map(\"404\" ...)" adds
   * a not-found response where a plugin id is looked up.
   */
  private val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/plugins" -> ApiDocs.getItem(
      ApiDocs.operation(
        "List all loaded plugins",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.authHeader),
        responses = ApiDocs.okResponses("Plugin list", ApiDocs.arraySchema(ApiDocs.objectSchema())) - "400" - "404",
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      )
    ),
    "/api/v1/plugins/failed" -> ApiDocs.getItem(
      ApiDocs.operation(
        "List failed plugin loads with classified reason",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.authHeader),
        responses = ApiDocs.okResponses("Failed plugin list", ApiDocs.arraySchema(ApiDocs.objectSchema())) - "400" - "404",
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      )
    ),
    "/api/v1/plugins/install" -> ApiDocs.postItem(
      ApiDocs.operation(
        "Install plugin from JAR path",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.authHeader),
        requestBody = Some(ApiDocs.jsonBody(ApiDocs.objectSchema("jarPath" -> ApiDocs.stringProperty()))),
        responses = ApiDocs.createdResponses - "404",
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      )
    ),
    "/api/v1/plugins/{pluginId}" -> ApiDocs.getDeleteItem(
      ApiDocs.operation(
        "Get plugin info",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.pathParam("pluginId", "Plugin ID", ApiDocs.stringSchema), ApiDocs.authHeader),
        responses = ApiDocs.okResponses("Plugin info", ApiDocs.objectSchema()) ++ Map("404" -> ApiDocs.notFoundResponse),
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      ),
      ApiDocs.operation(
        "Unload a plugin",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.pathParam("pluginId", "Plugin ID", ApiDocs.stringSchema), ApiDocs.authHeader),
        responses = ApiDocs.noContentResponses ++ Map("404" -> ApiDocs.notFoundResponse),
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      )
    ),
    "/api/v1/plugins/{pluginId}/config" -> ApiDocs.getPutItem(
      ApiDocs.operation(
        "Get plugin configuration",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.pathParam("pluginId", "Plugin ID", ApiDocs.stringSchema), ApiDocs.authHeader),
        responses = ApiDocs.okResponses("Plugin configuration", ApiDocs.objectSchema()) ++ Map("404" -> ApiDocs.notFoundResponse),
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      ),
      ApiDocs.operation(
        "Update plugin configuration",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.pathParam("pluginId", "Plugin ID", ApiDocs.stringSchema), ApiDocs.authHeader),
        requestBody = Some(ApiDocs.jsonBody(ApiDocs.stringMapSchema)),
        responses = ApiDocs.okResponses("Plugin config updated", ApiDocs.successSchema),
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      )
    ),
    "/api/v1/plugins/{pluginId}/config-schema" -> ApiDocs.getItem(
      ApiDocs.operation(
        "Get plugin configuration JSON schema",
        tags = List(ApiDocs.pluginsTag),
        parameters = List(ApiDocs.pathParam("pluginId", "Plugin ID", ApiDocs.stringSchema), ApiDocs.authHeader),
        responses = ApiDocs.okResponses("Plugin config schema", ApiDocs.objectSchema()) ++ Map("404" -> ApiDocs.notFoundResponse),
        security = ApiDocs.sec,
        description = "Requires Admin or Owner role."
      )
    )
  )
  /**
   * Returns the fixed map built once when the object is initialised.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths
