/*
 * Holds newItemId and the supersededIds list, converted to and from a JSON object by derived circe
 * codecs.
 */
package unnamed

case class KnowledgeConsolidateConfirmResponse(newItemId: String, supersededIds: List[String])

object KnowledgeConsolidateConfirmResponse:
  given io.circe.Decoder[KnowledgeConsolidateConfirmResponse] = io.circe.Decoder.derived
  given io.circe.Encoder[KnowledgeConsolidateConfirmResponse] = io.circe.Encoder.AsObject.derived
