/*
 * Plugins: a JAR whose manifest names the plugin (Plugin-Id, Plugin-Name, Plugin-Version) and its
 * class (Plugin-Class, a public no-argument class implementing InstrumentPlugin), with an optional
 * config-schema.json at the JAR's root. The manager loads, lists, configures and unloads them and
 * remembers the loads that failed. A plugin's config is what hefty.plugins.<id> holds in the
 * user's hefty.conf when it is loaded, updated through updatePluginConfig.
 */
package hefty.core.instrument.plugin

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.Instrument
import io.circe.{Encoder, Json}
import io.circe.generic.semiauto.deriveEncoder
import io.circe.parser.parse
import unnamed.UserConfigStore

import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.jar.JarFile
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/** What a plugin's class implements. */
trait InstrumentPlugin:
  /** The instruments the plugin offers with this config. */
  def instruments(config: Map[String, String]): List[Instrument]
  /** Applies a changed config to the running plugin; false when a restart is needed. */
  def updateConfig(config: Map[String, String]): Boolean = false

final case class PluginManifest(id: String, name: String, version: String, pluginClass: String)

final case class PluginInfo(manifest: PluginManifest, jarPath: String, instruments: List[String], error: Option[String])

final case class PluginLoadError(message: String)

object PluginManifest:
  given Encoder[PluginManifest] = deriveEncoder

object PluginInfo:
  given Encoder[PluginInfo] = deriveEncoder

class PluginManager(dataDir: Path) extends LazyLogging:

  private final case class Loaded(info: PluginInfo, plugin: InstrumentPlugin, loader: URLClassLoader, schema: Option[Json], config: Map[String, String])

  private val loaded = TrieMap.empty[String, Loaded]
  private val failed = TrieMap.empty[String, PluginInfo]

  def installPlugin(jarPath: Path): Either[PluginLoadError, PluginManifest] =
    val name = jarPath.getFileName.toString
    val manifest = readManifest(jarPath)
    val result = for
      m <- manifest
      _ <- Either.cond(!loaded.contains(m.id), (), PluginLoadError(s"Plugin already loaded: ${m.id}"))
      plugin <- load(jarPath, m)
    yield plugin
    result match
      case Right(entry) =>
        failed.remove(jarPath.toString)
        loaded.put(entry.info.manifest.id, entry)
        Right(entry.info.manifest)
      case Left(error) =>
        val known = manifest.getOrElse(PluginManifest(name, name, "", ""))
        failed.put(jarPath.toString, PluginInfo(known, jarPath.toString, Nil, Some(error.message)))
        Left(error)

  private def readManifest(jarPath: Path): Either[PluginLoadError, PluginManifest] =
    if !Files.isRegularFile(jarPath) then Left(PluginLoadError(s"Plugin JAR not found: $jarPath"))
    else
      Try(Using.resource(new JarFile(jarPath.toFile))(jar => Option(jar.getManifest).map(_.getMainAttributes))).toEither.left
        .map(e => PluginLoadError(s"Not a readable JAR: ${e.getMessage}"))
        .flatMap {
          case None => Left(PluginLoadError("The JAR has no manifest"))
          case Some(attributes) =>
            val values = List("Plugin-Id", "Plugin-Name", "Plugin-Version", "Plugin-Class").map(k => k -> Option(attributes.getValue(k)).map(_.trim).filter(_.nonEmpty))
            values.collect { case (k, None) => k } match
              case Nil     => val v = values.flatMap(_._2); Right(PluginManifest(v(0), v(1), v(2), v(3)))
              case missing => Left(PluginLoadError(s"The manifest lacks ${missing.mkString(", ")}"))
        }

  private def load(jarPath: Path, manifest: PluginManifest): Either[PluginLoadError, Loaded] =
    val loader = new URLClassLoader(Array(jarPath.toUri.toURL), getClass.getClassLoader)
    val config = storedConfig(manifest.id)
    Try {
      val plugin = loader.loadClass(manifest.pluginClass).getDeclaredConstructor().newInstance() match
        case p: InstrumentPlugin => p
        case other               => throw new IllegalArgumentException(s"${manifest.pluginClass} does not implement InstrumentPlugin")
      val schema = Option(loader.findResource("config-schema.json")).map { url =>
        Using.resource(url.openStream())(in => parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toTry.get)
      }
      val info = PluginInfo(manifest, jarPath.toString, plugin.instruments(config).map(_.name), None)
      Loaded(info, plugin, loader, schema, config)
    }.toEither.left.map { e =>
      loader.close()
      PluginLoadError(s"Failed to load ${manifest.pluginClass}: ${e.getMessage}")
    }

  private def storedConfig(pluginId: String): Map[String, String] =
    val path = s"hefty.plugins.${UserConfigStore.quoteIfSpecial(pluginId)}"
    val user = UserConfigStore.loadUserConfig(dataDir)
    if !user.hasPath(path) then Map.empty
    else user.getConfig(path).root.unwrapped.asScala.map((k, v) => k -> String.valueOf(v)).toMap

  def listPlugins: Seq[PluginInfo] = loaded.values.map(_.info).toSeq.sortBy(_.manifest.id)
  def listFailedPlugins: Seq[PluginInfo] = failed.values.toSeq.sortBy(_.jarPath)
  def getPlugin(pluginId: String): Option[PluginInfo] = loaded.get(pluginId).map(_.info)
  def getPluginConfig(pluginId: String): Map[String, String] = loaded.get(pluginId).fold(Map.empty)(_.config)
  def getConfigSchema(pluginId: String): Option[Json] = loaded.get(pluginId).flatMap(_.schema)

  /** The instruments of every loaded plugin, each with its current config. */
  def instruments: List[Instrument] = listPlugins.toList.flatMap(info => loaded.get(info.manifest.id)).flatMap(l => l.plugin.instruments(l.config))

  def unloadPlugin(pluginId: String): Boolean =
    loaded.remove(pluginId).exists { entry =>
      entry.loader.close()
      true
    }

  /** After a save, hands the plugin its stored config with the saved keys as given. */
  def updatePluginConfig(pluginId: String, saved: Map[String, String]): Boolean =
    loaded.get(pluginId).exists { entry =>
      val config = storedConfig(pluginId) ++ saved
      loaded.put(pluginId, entry.copy(config = config))
      entry.plugin.updateConfig(config)
    }
