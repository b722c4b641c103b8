/*
 * Wraps a list of version summaries as one response value.
 */
package unnamed

final case class KnowledgeVersionsResponse(
    versions: List[KnowledgeVersionSummary]
)
