/*
 * The stored knowledge: skills, entities with their statements, entity documents, and the parts
 * they share with antipatterns (Antipattern.scala): source, model tag, entity type and statistics,
 * with their JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

import java.time.Instant

/** Codecs for enums: by case name, or by a table of names. */
object CodecFactory:
  /**
   * Writes the case name exactly as declared, for example "Learned".
   */
  def enumEncoder[E]: Encoder[E] = Encoder.encodeString.contramap(_.toString)
  def enumDecoder[E](values: Array[E], label: String): Decoder[E] =
    // Matching is exact and case-sensitive, so "learned" fails with "Unknown source kind:
    // learned".
    decoder(s => values.find(_.toString == s), label)
  /**
   * The map is applied as a function, so encoding a value missing from the map throws
   * NoSuchElementException.
   */
  def encoder[E](names: Map[E, String]): Encoder[E] = Encoder.encodeString.contramap(names)
  def decoder[E](parse: String => Option[E], label: String): Decoder[E] =
    // A parse that returns None becomes a decoding failure naming the label and the offending
    // text.
    Decoder.decodeString.emap(s => parse(s).toRight(s"Unknown $label: $s"))

enum SourceKind:
  case Learned, Extracted, User, Unknown

/** Where an item came from, and the activity (or other reference) behind it. */
final case class KnowledgeSource(sourceType: SourceKind, reference: Option[String])

object KnowledgeSource:
  /**
   * Source kinds go to JSON as their case names, unlike entity types, which are lowercased.
   */
  given Encoder[SourceKind] = CodecFactory.enumEncoder
  given Decoder[SourceKind] = CodecFactory.enumDecoder(SourceKind.values, "source kind")
  given Encoder[KnowledgeSource] = deriveEncoder
  given Decoder[KnowledgeSource] = deriveDecoder

  /** A kind's name ("unknown", "user", ...) gives that kind; any other text is the activity it
   *  was learned from. */
  def fromString(s: String): KnowledgeSource =
    // "user" gives User with no reference, while "act-42" gives Learned with reference act-42. A
    // kind name such as "Learned" on its own gives that kind with no reference.
    SourceKind.values.find(_.toString.equalsIgnoreCase(s)).fold(learned(s))(KnowledgeSource(_, None))
  def fromName(s: String): KnowledgeSource = fromString(s)
  def learned(activityId: String): KnowledgeSource = KnowledgeSource(SourceKind.Learned, Some(activityId))
  /**
   * The two methods differ only in the kind: fromActivity marks the item as Extracted, fromUser as
   * User.
   */
  def fromActivity(activityId: String): KnowledgeSource = KnowledgeSource(SourceKind.Extracted, Some(activityId))
  def fromUser(activityId: String): KnowledgeSource = KnowledgeSource(SourceKind.User, Some(activityId))

/** How an item fared with one model. */
final case class ModelTag(
    modelId: String,
    provider: String,
    validated: Boolean,
    avgTokensUsed: Int,
    successRate: Float,
    usageCount: Int,
    lastUsed: Option[Instant],
    origin: String = "local"
)

object ModelTag:
  given Encoder[ModelTag] = deriveEncoder
  /**
   * withDefaults lets a stored tag without "origin" decode as "local". Every other field must be
   * present.
   */
  given Decoder[ModelTag] = ConfiguredDecoder.derived(using Configuration.default.withDefaults)
  /**
   * The provider comes first in the arguments but second in the tag: modelId is set from model.
   * The tag starts unvalidated, with zero counts and no last use.
   */
  def of(provider: String, model: String): ModelTag = ModelTag(model, provider, false, 0, 0f, 0, None)

final case class SkillExample(context: String, application: String, outcome: SkillExampleOutcome, modelId: String)

final case class Skill(
    id: String,
    version: Int,
    name: String,
    description: String,
    category: String,
    modelTags: List[ModelTag],
    source: KnowledgeSource,
    createdAt: Instant,
    updatedAt: Instant,
    triggerConditions: List[String],
    keywords: List[String] = Nil,
    requiredInstruments: List[String],
    embedding: Option[Vector[Float]],
    embeddingModel: Option[String] = None,
    guidance: String,
    examples: List[SkillExample],
    effectivenessScore: Float,
    status: KnowledgeStatus,
    supersededBy: Option[String],
    scope: KnowledgeScope = KnowledgeScope.Global,
    usageCount: Int,
    lastUsed: Option[Instant] = None,
    sourceActivityId: Option[String] = None,
    sourceLanguage: Option[String] = None
)

object Skill:
  import KnowledgeStatusCompanion.given
  import SkillExampleCodecs.given
  /**
   * This Configuration is picked up by both derivations below. Decoding therefore fills missing
   * keywords, scope, lastUsed and the other defaulted fields with their defaults.
   */
  private given Configuration = Configuration.default.withDefaults
  given Encoder[Skill] = ConfiguredEncoder.derived
  given Decoder[Skill] = ConfiguredDecoder.derived

enum EntityType:
  case Person, Organization, Location, Technology, Project, Product, Event, Concept, Other

object EntityType:
  /**
   * Encoding gives lowercase names such as "technology". Decoding ignores case and surrounding
   * spaces, so " Technology " reads back as Technology.
   */
  def encode(entityType: EntityType): String = entityType.toString.toLowerCase
  def decode(s: String): Option[EntityType] = values.find(_.toString.equalsIgnoreCase(s.trim))
  def parse(s: String): Option[EntityType] = decode(s)
  def typeName(entityType: EntityType): String = encode(entityType)
  given Encoder[EntityType] = Encoder.encodeString.contramap(encode)
  /**
   * An unrecognised type fails decoding with "Unknown entity type: …".
   */
  given Decoder[EntityType] = CodecFactory.decoder(decode, "entity type")

/** One fact about an entity: predicate and value. */
final case class Statement(id: String, predicate: String, value: String, source: StatementSource, validatedAt: Option[Instant])

object Statement:
  given Encoder[Statement] = deriveEncoder
  given Decoder[Statement] = deriveDecoder

final case class Entity(
    id: String,
    version: Int,
    entityType: EntityType,
    name: String,
    aliases: List[String],
    statements: List[Statement],
    embedding: Option[Vector[Float]],
    embeddingModel: Option[String],
    source: KnowledgeSource,
    scope: KnowledgeScope = KnowledgeScope.Global,
    status: KnowledgeStatus,
    supersededBy: Option[String] = None,
    createdAt: Instant,
    updatedAt: Instant,
    usageCount: Int,
    lastUsed: Option[Instant] = None,
    sourceActivityId: Option[String] = None,
    sourceLanguage: Option[String]
)

object Entity:
  import KnowledgeStatusCompanion.given
  /**
   * Missing scope, supersededBy, lastUsed and sourceActivityId in stored JSON take their declared
   * defaults.
   */
  private given Configuration = Configuration.default.withDefaults
  given Encoder[Entity] = ConfiguredEncoder.derived
  given Decoder[Entity] = ConfiguredDecoder.derived

/** Output of an instrument kept for an entity, with the text it is found by. */
final case class EntityDoc(
    id: String,
    entityId: String,
    title: String,
    summary: String,
    content: Option[String],
    sizeBytes: Long,
    contentType: String,
    instrument: String,
    sourceActivityId: String,
    sourceActionIndex: Int,
    sourceConversationId: Option[String],
    createdAt: Instant,
    embedding: Option[Vector[Float]] = None,
    embeddingModel: Option[String] = None
)

/** A document as a prompt lists it, without its content. */
final case class EntityDocMatch(documentId: String, title: String, instrument: String, sizeBytes: Long, summary: String)

object EntityDocMatch:
  given Encoder[EntityDocMatch] = deriveEncoder
  given Decoder[EntityDocMatch] = deriveDecoder

/**
 * Counts of active items for each of the three kinds.
 */
final case class KnowledgeStats(activeSkills: Int, activeAntipatterns: Int, activeEntities: Int)
