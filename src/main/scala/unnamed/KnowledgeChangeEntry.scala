/*
 * Holds one knowledge change record (type, id, name, kind, integer version), with derived circe
 * JSON codecs.
 */
package unnamed

case class KnowledgeChangeEntry(itemType: String, itemId: String, name: String, kind: String, version: Int)

object KnowledgeChangeEntry:
  given io.circe.Decoder[KnowledgeChangeEntry] = io.circe.Decoder.derived
  given io.circe.Encoder[KnowledgeChangeEntry] = io.circe.Encoder.AsObject.derived
