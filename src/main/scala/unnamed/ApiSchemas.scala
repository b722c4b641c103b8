/*
 * The OpenAPI paths of the API areas OpenApiSpecs merges. Each area documents the routes this
 * program serves in it that no routes object documents itself: the messages route (Chat), an
 * action's output (Files), an activity's logs (Logs) and this document (System). Areas whose
 * routes this program does not hold document none.
 */
package unnamed

import unnamed.ApiDocs.*
import unnamed.OpenApi.PathItem

/**
 * Documents the POST that sends a message. The body is the message text plus attachments, each a
 * file name and base64 content. The responses add 403, 409 and 503 to the created and common error
 * documents, and the session parameter sits beside the path parameter.
 */
object ChatSchemas:
  /**
   * Keys are route templates with {name} placeholders, and each placeholder is matched by a
   * pathParam of the same name.
   */
  def getOpenApiPaths: Map[String, PathItem] = Map(
    "/api/v1/conversations/{conversationId}/messages" -> postItem(operation(
      "Send a message; starts an activity, creating the conversation for the caller if it is new",
      List("Chat"),
      createdDoc ++ commonErrorDocs ++ Map("403" -> forbiddenDoc, "409" -> errorDoc("An activity of the conversation is running"),
        "503" -> errorDoc("Cognition not configured")),
      List(pathParam("conversationId", "Conversation ID", stringSchema), sessionParam),
      sec,
      requestBody = Some(jsonBody(objectSchema("message" -> stringField(stringType),
        "attachments" -> arraySchema(objectSchema("fileName" -> stringSchema, "base64" -> stringSchema)))))
    ))
  )

/**
 * The action output route takes the action index as an integer path parameter, and its reply
 * echoes the activity id and index beside the content.
 */
object FileSchemas:
  def getOpenApiPaths: Map[String, PathItem] = Map(
    "/api/v1/activities/{activityId}/output/{actionIndex}" -> getItem(operation(
      "Get the output of an activity's action",
      List("Files"),
      successDoc("Action output", objectSchema("activityId" -> stringSchema, "actionIndex" -> integerField(integerType),
        "content" -> stringSchema)) ++ Map("403" -> forbiddenDoc, "404" -> notFoundDoc) ++ commonErrorDocs,
      List(pathParam("activityId", "Activity ID", stringSchema), pathParam("actionIndex", "Action index", integerField(integerType))),
      sec
    ))
  )

/**
 * The log route's limit query parameter is documented as 1 to 500. Its responses list 403 and 404
 * but not the common error documents that the Files route adds.
 */
object LogSchemas:
  def getOpenApiPaths: Map[String, PathItem] = Map(
    "/api/v1/activities/{activityId}/logs" -> getItem(operation(
      "Get an activity's recent log lines",
      List("Logs"),
      successDoc("Log lines", objectSchema("logs" -> arraySchema(objectSchema()))) ++ Map("403" -> forbiddenDoc, "404" -> notFoundDoc),
      List(pathParam("activityId", "Activity ID", stringSchema), queryParam("limit", "Maximum lines (1-500)", integerField(integerType))),
      sec
    ))
  )

/**
 * This operation is given no security argument, while the Chat, Files and Logs routes above each
 * pass sec.
 */
object SystemSchemas:
  def getOpenApiPaths: Map[String, PathItem] = Map(
    "/api/v1/openapi.json" -> getItem(operation("Get this OpenAPI document", List("System"), successDoc("OpenAPI document", objectSchema())))
  )

/**
 * An area with no routes of its own returns an empty map. Merging it adds no paths, while every
 * area still offers the same getOpenApiPaths member.
 */
object AuthSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object AccountSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object ConversationSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object ActivitySchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object KnowledgeSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object AdminSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object InstrumentSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object MarketplaceSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object InitiativeSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object PersonaSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object BridgeSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object PlatformSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object FeedbackSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object CustomRoleSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object ChannelSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object KnowledgePipelineSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
/**
 * BearerSecurity and PaginationSchemas have the same shape and likewise contribute nothing to the
 * merge.
 */
object BearerSecurity { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
object PaginationSchemas { def getOpenApiPaths: Map[String, PathItem] = Map.empty }
