/*
 * Wraps a list of version summaries as one response value.
 */
package unnamed

final case class KnowledgeVersionsResponse(
    versions: List[KnowledgeVersionSummary]
)

object KnowledgeVersionsResponse:
  given io.circe.Encoder[KnowledgeVersionsResponse] = io.circe.Encoder.AsObject.derived
