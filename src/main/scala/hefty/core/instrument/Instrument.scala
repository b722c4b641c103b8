/*
 * An instrument is a tool the reasoning loop can call by name with a command and parameters. The
 * InstrumentManager holds the built-in instruments and the plugin manager, through which installed
 * plugins add theirs.
 */
package hefty.core.instrument

import hefty.core.instrument.plugin.PluginManager
import hefty.core.cognition.InstrumentInfo
import io.circe.{Codec, Json}

import java.nio.file.Path
import io.circe.generic.semiauto.deriveCodec

enum RiskLevel:
  case Low, Medium, High

trait Instrument:
  def name: String
  def description: String
  def category: String = "general"
  /** The JSON schema of the parameters, for the model's catalog. */
  def inputSchema: Option[Json] = None
  def risk: RiskLevel = RiskLevel.Low
  /** Runs one command inside the activity's folder; the text is the action's output. A failure is thrown. */
  def execute(command: String, params: Map[String, String], workDir: Path): String

  def info: InstrumentInfo = InstrumentInfo(name, description, category, inputSchema)

final class InstrumentManager(val plugins: PluginManager, builtIn: List[Instrument] = Nil):
  /** The built-in instruments and those of every loaded plugin. */
  def all: List[Instrument] = builtIn ++ plugins.instruments

/** What an action printed, as stored beside its plain-text files. */
final case class ActionOutputEnvelope(stdout: String, stderr: String)

object ActionOutputEnvelope:
  given Codec[ActionOutputEnvelope] = deriveCodec
