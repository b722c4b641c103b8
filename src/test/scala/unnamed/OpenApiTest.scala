/*
 * Starts a server and fetches its OpenAPI document without a token. The test checks that the
 * document's version equals the build version and that every route in the listed set appears among
 * its paths.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class OpenApiTest:

  @Test def theDocumentListsEveryServedRoute(): Unit =
    val running = TestServer.start(TestServer.config(TestServer.dataDir()))
    try
      // No token is sent, so the document must be served without authentication.
      val (status, doc) = TestServer.call(running, "GET", "/api/v1/openapi.json", token = None)
      assertEquals(200, status)
      assertEquals(Right(hefty.core.BuildInfo.version), doc.hcursor.downField("info").get[String]("version"))
      val paths = doc.hcursor.downField("paths").keys.get.toSet
      val served = Set(
        "/api/v1/openapi.json",
        "/api/v1/plugins", "/api/v1/plugins/failed", "/api/v1/plugins/install", "/api/v1/plugins/{pluginId}",
        "/api/v1/plugins/{pluginId}/config", "/api/v1/plugins/{pluginId}/config-schema",
        "/api/v1/knowledge", "/api/v1/knowledge/{id}", "/api/v1/knowledge/{id}/status", "/api/v1/knowledge/{id}/versions",
        "/api/v1/knowledge/{id}/versions/{version}/revert", "/api/v1/knowledge/stats", "/api/v1/knowledge/consolidate",
        "/api/v1/knowledge/consolidate/confirm", "/api/v1/knowledge/rebuild-embeddings", "/api/v1/knowledge/consolidation-candidates",
        "/api/v1/knowledge/import-files",
        "/api/v1/conversations/{conversationId}/messages", "/api/v1/conversations/{conversationId}/activities",
        "/api/v1/activities/{activityId}", "/api/v1/activities/{activityId}/output/{actionIndex}", "/api/v1/activities/{activityId}/logs",
        "/api/v1/activities/{activityId}/stop", "/api/v1/activities/{activityId}/cue", "/api/v1/activities/{activityId}/resubmit",
        "/api/v1/activities/{activityId}/attachments/{attachmentId}"
      )
      // Only the served routes that are not documented count. Extra documented paths do not fail
      // the test.
      assertEquals(Set.empty, served -- paths)
    finally running.stop()
