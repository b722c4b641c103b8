package unnamed

import hefty.core.instrument.Instrument
import hefty.core.instrument.plugin.InstrumentPlugin

/** The plugin class the test JARs name; it echoes its config's greeting. */
class TestPlugin extends InstrumentPlugin:
  def instruments(config: Map[String, String]): List[Instrument] = List(new Instrument:
    val name = "greeter"
    val description = "Greets"
    def execute(command: String, params: Map[String, String], workDir: java.nio.file.Path): String = s"${config.getOrElse("greeting", "hello")} ${params.getOrElse("name", "")}"
  )
  override def updateConfig(config: Map[String, String]): Boolean = true
