/*
 * Wraps the SkillExample constructor unchanged and derives circe JSON codecs from its fields, so
 * JSON keys match the constructor parameter names.
 */
package unnamed

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder}

/**
 * Constructor and circe codecs for SkillExample.
 */
object SkillExampleCodecs:

  // ── Smart constructor ─────────────────────────────────────────────────────
  
  def create(
    context: String,
    application: String,
    outcome: SkillExampleOutcome,
    modelId: String,
  ): SkillExample = SkillExample(context, application, outcome, modelId)

  // ── Circe instances ────────────────────────────────────────────────────────
  
  given Encoder[SkillExample] = deriveEncoder
  /**
   * Derivation finds the outcome field's codec through the givens in the SkillExampleOutcome
   * companion.
   */
  given Decoder[SkillExample] = deriveDecoder
