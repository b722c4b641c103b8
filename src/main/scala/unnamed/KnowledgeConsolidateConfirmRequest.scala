/*
 * Pairs a list of ids with a ConsolidationProposal, read and written as a JSON object.
 */
package unnamed

case class KnowledgeConsolidateConfirmRequest(ids: List[String], proposal: ConsolidationProposal)

object KnowledgeConsolidateConfirmRequest:
  /**
   * Derivation compiles only if circe codecs for ConsolidationProposal are in implicit scope.
   */
  given io.circe.Decoder[KnowledgeConsolidateConfirmRequest] = io.circe.Decoder.derived
  given io.circe.Encoder[KnowledgeConsolidateConfirmRequest] = io.circe.Encoder.AsObject.derived
