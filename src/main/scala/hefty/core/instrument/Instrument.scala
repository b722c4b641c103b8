/*
 * An instrument is a tool the reasoning loop can call by name with a command and parameters. The
 * InstrumentManager holds the plugin manager, through which installed plugins add instruments.
 */
package hefty.core.instrument

import hefty.core.instrument.plugin.PluginManager
import io.circe.Codec
import io.circe.generic.semiauto.deriveCodec

trait Instrument:
  def name: String
  def description: String
  /** Runs one command; the text is the action's output. A failure is thrown. */
  def execute(command: String, params: Map[String, String]): String

final class InstrumentManager(val plugins: PluginManager)

/** What an action printed, as stored beside its plain-text files. */
final case class ActionOutputEnvelope(stdout: String, stderr: String)

object ActionOutputEnvelope:
  given Codec[ActionOutputEnvelope] = deriveCodec
