/*
 * The OpenAPI 3 document model, its JSON encoding (absent fields left out), and ApiDocs, the
 * builders the routes files describe their paths with.
 */
package unnamed

import io.circe.Encoder
import io.circe.generic.semiauto.deriveEncoder

object OpenApi:
  final case class Schema(
      `type`: Option[String] = None,
      properties: Option[Map[String, Schema]] = None,
      items: Option[Schema] = None,
      additionalProperties: Option[Schema] = None,
      nullable: Option[Boolean] = None,
      description: Option[String] = None
  )
  final case class MediaType(schema: Option[Schema])
  final case class Response(description: String, content: Map[String, MediaType] = Map.empty)
  final case class Parameter(name: String, in: String, description: String, required: Boolean, schema: Schema)
  final case class RequestBody(content: Map[String, MediaType], required: Boolean = true)
  /**
   * Maps a security scheme name to its scopes; bearer schemes take an empty scope list, as in
   * ApiDocs.sec.
   */
  type SecurityRequirement = Map[String, List[String]]
  /**
   * The description is None when ApiDocs.operation gets an empty string, so it is left out; empty
   * parameter, tag or security lists still encode as [] because dropNulls removes only nulls.
   */
  final case class Operation(
      summary: String,
      tags: List[String],
      parameters: List[Parameter],
      requestBody: Option[RequestBody],
      responses: Map[String, Response],
      security: List[SecurityRequirement],
      description: Option[String]
  )
  /**
   * Only the methods that are set appear in the encoded item; getDeleteItem and getPutItem put two
   * methods under one path key.
   */
  final case class PathItem(get: Option[Operation] = None, post: Option[Operation] = None, put: Option[Operation] = None, delete: Option[Operation] = None)

  final case class Info(title: String, version: String, description: Option[String])
  final case class ServerEntry(url: String, description: Option[String])
  final case class SecurityScheme(`type`: String, scheme: Option[String], description: Option[String])
  final case class Components(schemas: Map[String, Schema], securitySchemes: Map[String, SecurityScheme])
  final case class Tag(name: String, description: String)
  /**
   * When components is None the field is left out of the document.
   */
  final case class OpenApiDoc(
      openapi: String,
      info: Info,
      servers: List[ServerEntry],
      paths: Map[String, PathItem],
      components: Option[Components],
      security: List[SecurityRequirement],
      tags: List[Tag]
  )

  object InfoFactory:
    def create(title: String, version: String, description: Option[String]): Info = Info(title, version, description)
  object ServerFactory:
    def create(url: String, description: Option[String]): ServerEntry = ServerEntry(url, description)
  object ComponentsFactory:
    def create(schemas: Map[String, Schema], securitySchemes: Map[String, SecurityScheme]): Components = Components(schemas, securitySchemes)
  object SecuritySchemeFactory:
    def create(`type`: String, scheme: Option[String], description: Option[String]): SecurityScheme = SecurityScheme(`type`, scheme, description)
  object TagFactory:
    def create(name: String, description: String): Tag = Tag(name, description)
  object OpenApiFactory:
    val version = "3.0.3"
    /**
     * The version argument, not the val above, is what goes into the openapi field.
     */
    def create(version: String, info: Info, servers: List[ServerEntry], paths: Map[String, PathItem], components: Option[Components],
               security: List[SecurityRequirement], tags: List[Tag]): OpenApiDoc =
      OpenApiDoc(version, info, servers, paths, components, security, tags)

  /** The shared response schemas and the document-wide security requirement. */
  object ResponseSchemas:
    def objectResponse(fields: (String, Schema)*): Schema = ApiDocs.objectSchema(fields*)
    /**
     * This is a plain string schema carrying the description, not the object-shaped
     * ApiDocs.errorSchema.
     */
    def errorResponse(description: String): Schema = Schema(Some("string"), description = Some(description))
    val successResponse: Schema = ApiDocs.successSchema
    val security: List[SecurityRequirement] = ApiDocs.sec

  /**
   * Filters every null-valued field out of the derived JSON object, which is how None fields
   * disappear: Info("API", "1", None) encodes as {"title":"API","version":"1"}.
   */
  private def dropNulls[T](encoder: Encoder.AsObject[T]): Encoder[T] = encoder.mapJsonObject(_.filter(!_._2.isNull))
  given Encoder[Schema] = dropNulls(deriveEncoder[Schema])
  given Encoder[MediaType] = dropNulls(deriveEncoder[MediaType])
  /**
   * Response has no Option fields, so instead of dropping nulls this removes content only when it
   * is an empty object; a non-empty content map is kept.
   */
  given Encoder[Response] = deriveEncoder[Response].mapJsonObject(o => if o("content").exists(_.asObject.exists(_.isEmpty)) then o.remove("content") else o)
  given Encoder[Parameter] = deriveEncoder
  given Encoder[RequestBody] = deriveEncoder
  given Encoder[Operation] = dropNulls(deriveEncoder[Operation])
  given Encoder[PathItem] = dropNulls(deriveEncoder[PathItem])
  given Encoder[Info] = dropNulls(deriveEncoder[Info])
  given Encoder[ServerEntry] = dropNulls(deriveEncoder[ServerEntry])
  given Encoder[SecurityScheme] = dropNulls(deriveEncoder[SecurityScheme])
  /**
   * Components and Tag have no Option fields, so the plain derived encoder is enough.
   */
  given Encoder[Components] = deriveEncoder
  given Encoder[Tag] = deriveEncoder
  given Encoder[OpenApiDoc] = dropNulls(deriveEncoder[OpenApiDoc])

object ApiDocs:
  import OpenApi.*

  val stringType = "string"
  val integerType = "integer"
  val booleanType = "boolean"
  val arrayType = "array"

  val pluginsTag = "Plugins"
  val knowledgeTag = "Knowledge"
  val activitiesTag = "Activities"

  /**
   * Encodes as [{"bearerAuth":[]}]; under OpenAPI the name must match a key of
   * Components.securitySchemes for the requirement to resolve.
   */
  val sec: List[SecurityRequirement] = List(Map("bearerAuth" -> Nil))

  // Schemas
  val stringSchema: Schema = Schema(Some(stringType))
  val idSchema: Schema = stringSchema
  def stringProperty(): Schema = stringSchema
  def stringParam(): Schema = stringSchema
  def intParam(): Schema = Schema(Some(integerType))
  /**
   * The type string is written as given; nothing checks it against the helper's name, so
   * integerField("string") yields a string schema.
   */
  def stringField(t: String): Schema = Schema(Some(t))
  def integerField(t: String): Schema = Schema(Some(t))
  def booleanField(t: String): Schema = Schema(Some(t))
  def arrayField(items: Schema, t: String): Schema = Schema(Some(t), items = Some(items))
  def arraySchema(items: Schema): Schema = arrayField(items, arrayType)
  /**
   * With no fields properties stays None and is omitted, so objectSchema() encodes as
   * {"type":"object"}, as createdDoc uses it.
   */
  def objectSchema(fields: (String, Schema)*): Schema = Schema(Some("object"), properties = Option.when(fields.nonEmpty)(fields.toMap))
  /**
   * Marks the schema nullable the OpenAPI 3.0 way, keeping its type and other fields.
   */
  def optional(schema: Schema): Schema = schema.copy(nullable = Some(true))
  /**
   * An object with arbitrary keys whose values are all strings.
   */
  val stringMapSchema: Schema = Schema(Some("object"), additionalProperties = Some(stringSchema))
  val successSchema: Schema = objectSchema("success" -> Schema(Some(booleanType)), "message" -> stringSchema)
  val errorSchema: Schema = objectSchema("error" -> stringSchema)

  /**
   * The body is required, from RequestBody's default.
   */
  def jsonBody(schema: Schema): RequestBody = RequestBody(Map("application/json" -> MediaType(Some(schema))))

  // Parameters
  def pathParam(name: String, description: String, schema: Schema): Parameter = Parameter(name, "path", description, true, schema)
  def pathParameter(name: String, description: String, schema: Schema): Parameter = pathParam(name, description, schema)
  def queryParam(name: String, description: String, schema: Schema): Parameter = Parameter(name, "query", description, false, schema)
  def parameter(name: String, description: String, schema: Schema): Parameter = queryParam(name, description, schema)
  /**
   * A required header parameter; sessionParam is the same value.
   */
  val authHeader: Parameter = Parameter("Authorization", "header", "Bearer session token", true, stringSchema)
  val sessionParam: Parameter = authHeader

  // Responses
  private def jsonResponse(description: String, schema: Schema): Response =
    Response(description, Map("application/json" -> MediaType(Some(schema))))
  def errorDoc(description: String): Response = jsonResponse(description, errorSchema)
  val notFoundResponse: Response = errorDoc("Not found")
  val notFoundDoc: Response = notFoundResponse
  val forbiddenDoc: Response = errorDoc("Access denied")
  val conflictResponse: Response = errorDoc("Conflict")
  /**
   * 404 is kept apart so errorResponses can add it while noContentResponses leaves it out.
   */
  val commonErrorDocs: Map[String, Response] = Map(
    "400" -> errorDoc("Bad request"),
    "401" -> errorDoc("Unauthorized"),
    "500" -> errorDoc("Internal server error")
  )
  val errorResponses: Map[String, Response] = commonErrorDocs + ("404" -> notFoundResponse)
  def successDoc(description: String, schema: Schema): Map[String, Response] = Map("200" -> jsonResponse(description, schema))
  /**
   * Merges the 200 entry with errorResponses, giving the keys 200, 400, 401, 404 and 500.
   */
  def okDoc(description: String, schema: Schema): Map[String, Response] = successDoc(description, schema) ++ errorResponses
  def okResponse(description: String, schema: Schema): Map[String, Response] = okDoc(description, schema)
  def okResponses(description: String, schema: Schema): Map[String, Response] = okDoc(description, schema)
  /**
   * Created answers carry an empty object schema rather than a typed body.
   */
  val createdDoc: Map[String, Response] = Map("201" -> jsonResponse("Created", objectSchema()))
  val createdResponses: Map[String, Response] = createdDoc ++ errorResponses
  /**
   * The keys are 204, 400, 401 and 500, with no 404.
   */
  val noContentResponses: Map[String, Response] = Map("204" -> Response("No content")) ++ commonErrorDocs

  /**
   * Defaults give an operation with no tags, parameters, responses or security; an empty responses
   * map encodes as {}.
   */
  def operation(
      summary: String,
      tags: List[String] = Nil,
      responses: Map[String, Response] = Map.empty,
      parameters: List[Parameter] = Nil,
      security: List[SecurityRequirement] = Nil,
      requestBody: Option[RequestBody] = None,
      description: String = ""
  ): Operation = Operation(summary, tags, parameters, requestBody, responses, security, Option.when(description.nonEmpty)(description))

  // Path items
  def getItem(op: Operation): PathItem = PathItem(get = Some(op))
  def postItem(op: Operation): PathItem = PathItem(post = Some(op))
  def putItem(op: Operation): PathItem = PathItem(put = Some(op))
  def getDeleteItem(get: Operation, delete: Operation): PathItem = PathItem(get = Some(get), delete = Some(delete))
  def getPutItem(get: Operation, put: Operation): PathItem = PathItem(get = Some(get), put = Some(put))
  /**
   * These names only forward to the Item builders above and produce the same PathItem.
   */
  def getPath(op: Operation): PathItem = getItem(op)
  def postPath(op: Operation): PathItem = postItem(op)
  def putPath(op: Operation): PathItem = putItem(op)
  def getDeletePath(get: Operation, delete: Operation): PathItem = getDeleteItem(get, delete)
  def getPutPath(get: Operation, put: Operation): PathItem = getPutItem(get, put)
