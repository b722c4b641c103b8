/*
 * Carries a requested status as raw text, not yet as a KnowledgeStatus.
 */
package unnamed

final case class KnowledgeStatusRequest(status: String)
