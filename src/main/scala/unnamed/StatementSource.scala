/*
 * Where a statement came from: the parser, a prompt or structured input, a user, extraction or
 * inference. Each origin maps to a fixed snake_case JSON string, and both the encoder and the
 * decoder read that one map.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder

enum StatementSource:
	case Parser, Prompt, StructuredInput
	case UserProvided, UserValidated, Extracted, Inferred

object StatementSource:
  private val sourceToString: Map[StatementSource, String] = Map(
    Parser -> "parser",
    Prompt -> "prompt",
    StructuredInput -> "structured_input",
    UserProvided -> "user_provided",
    UserValidated -> "user_validated",
    Extracted -> "extracted",
    Inferred -> "inferred"
  )

  given Encoder[StatementSource] = CodecFactory.encoder(sourceToString)
  given Decoder[StatementSource] =
    // The decoder searches the map by value, so a string that matches no entry finds no origin.
    CodecFactory.decoder(s => sourceToString.find((_, name) => name == s).map(_._1), "statement source")
