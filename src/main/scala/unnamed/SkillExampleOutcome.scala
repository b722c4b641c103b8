/*
 * Defines three skill-example outcomes, with circe codecs from CodecFactory; the decoder receives
 * every enum value plus a label.
 */
package unnamed

import io.circe.{Decoder, Encoder}

/** Outcome of a skill example. */
enum SkillExampleOutcome:
  case Success, Partial, Failed

object SkillExampleOutcome:
  given Encoder[SkillExampleOutcome] = CodecFactory.enumEncoder
  given Decoder[SkillExampleOutcome] = CodecFactory.enumDecoder(values, "skill example outcome")
