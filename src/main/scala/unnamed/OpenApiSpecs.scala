/*
 * Builds the whole OpenAPI document for the REST API in one call. It merges the path entries from
 * each area's schema and route objects, then adds shared component schemas, a bearer security
 * scheme and tag descriptions. OpenApiFactory then assembles all of these parts. Because openApi
 * is a def, every call rebuilds the document from scratch.
 */
package unnamed

object OpenApiSpecs:
  import OpenApi.*

  def openApi: OpenApiDoc =
    // The version comes from the build info, so the spec reports whatever version the build
    // stamps.
    val info = InfoFactory.create("Hefty REST API", hefty.core.BuildInfo.version, Some("REST API for the Hefty AI agent platform."))

    // Only one server is listed, the local one on port 41890.
    val servers = List(
      ServerFactory.create("http://localhost:41890", Some("Local development server"))
    )

    // The path maps are merged with ++, so when two sources define the same path key, the later
    // one in this chain replaces the earlier entry.
    val paths: Map[String, PathItem] =
      AuthSchemas.getOpenApiPaths ++
        AccountSchemas.getOpenApiPaths ++
        ConversationSchemas.getOpenApiPaths ++
        ChatSchemas.getOpenApiPaths ++
        ActivitySchemas.getOpenApiPaths ++
        FileSchemas.getOpenApiPaths ++
        ActivityRoutes.getOpenApiPaths ++
        KnowledgeSchemas.getOpenApiPaths ++
        SystemSchemas.getOpenApiPaths ++
        AdminSchemas.getOpenApiPaths ++
        InstrumentSchemas.getOpenApiPaths ++
        KnowledgeRoutes.getOpenApiPaths ++
        MarketplaceSchemas.getOpenApiPaths ++
        InitiativeSchemas.getOpenApiPaths ++
        PersonaSchemas.getOpenApiPaths ++
        BridgeSchemas.getOpenApiPaths ++
        PluginRoutes.getOpenApiPaths ++
        PlatformSchemas.getOpenApiPaths ++
        FeedbackSchemas.getOpenApiPaths ++
        LogSchemas.getOpenApiPaths ++
        CustomRoleSchemas.getOpenApiPaths ++
        ChannelSchemas.getOpenApiPaths ++
        KnowledgePipelineSchemas.getOpenApiPaths ++
        BearerSecurity.getOpenApiPaths ++
        PaginationSchemas.getOpenApiPaths

    // ErrorResponse wraps a single error field in an object. SuccessResponse is registered beside
    // it, so operations can reference both schemas by name.
    val components = Some(
      ComponentsFactory.create(
        schemas = Map(
          "ErrorResponse" -> ResponseSchemas.objectResponse(
            "error" -> ResponseSchemas.errorResponse("Error message")
          ),
          "SuccessResponse" -> ResponseSchemas.successResponse
        ),
        securitySchemes = Map(
          "bearerAuth" -> SecuritySchemeFactory.create(
            `type` = "http",
            scheme = Some("bearer"),
            description = Some("Opaque session token from /api/v1/auth/authenticate")
          )
        )
      )
    )

    // Operations point to a tag by its name, so these names must match the tags used in each path
    // entry.
    val tags = List(
      TagFactory.create("Auth", "Authentication and session management"),
      TagFactory.create("Account", "User account and profile management"),
      TagFactory.create("Conversations", "Conversation CRUD operations"),
      TagFactory.create("Chat", "Chat message processing"),
      TagFactory.create("Activities", "Activity tracking and management"),
      TagFactory.create("Files", "Activity file serving"),
      TagFactory.create("Events", "Server-Sent Events streaming"),
      TagFactory.create("Knowledge", "Knowledge base management"),
      TagFactory.create("Knowledge Pipeline", "Knowledge improvement pipeline"),
      TagFactory.create("System", "System status and configuration"),
      TagFactory.create("Admin", "Admin-only operations: user management, custom roles, plugin management and privileged configuration"),
      TagFactory.create("Instruments", "Instrument management"),
      TagFactory.create("Plugins", "Plugin management"),
      TagFactory.create("Marketplace", "Plugin marketplace"),
      TagFactory.create("Initiatives", "Autonomous initiatives"),
      TagFactory.create("Personas", "Persona management and access control"),
      TagFactory.create("Bridges", "Channel bridge management"),
      TagFactory.create("Secrets", "Secret management"),
      TagFactory.create("Platform", "Platform configuration"),
      TagFactory.create("Feedback", "User feedback"),
      TagFactory.create("Logs", "Activity and conversation logs"),
      TagFactory.create("Custom Roles", "Custom role CRUD management")
    )

    // The arguments are positional: spec version, info, servers, paths, components, global
    // security and tags.
    OpenApiFactory.create(
      OpenApiFactory.version,
      info,
      servers,
      paths,
      components,
      ResponseSchemas.security,
      tags
    )
