/*
 * An instrument is a tool the reasoning loop can call by name with a command and parameters. The
 * InstrumentManager holds the plugin manager, through which installed plugins add instruments.
 */
package hefty.core.instrument

import hefty.core.instrument.plugin.PluginManager

trait Instrument:
  def name: String
  def description: String
  /** Runs one command; the text is the action's output. A failure is thrown. */
  def execute(command: String, params: Map[String, String]): String

final class InstrumentManager(val plugins: PluginManager)
