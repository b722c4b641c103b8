/*
 * Keeps per-user overrides in a HOCON file inside a caller-given directory, layered over defaults
 * from ConfigFactory.load. Writers reparse the current file, apply removals or additions, and
 * rewrite the whole file. saveUserConfig and removeUserConfigKeys log failures, while
 * updateUserConfig returns them as a Try. Keys are HOCON paths, so dotted keys nest unless quoted
 * with quoteIfSpecial.
 */
package unnamed

import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import com.typesafe.scalalogging.LazyLogging
import java.nio.file.{Files, Path}
import scala.util.{Failure, Success, Try}

object UserConfigStore extends LazyLogging:

  private val FileName = "hefty.conf"

  private def resolveConfigPath(path: Path): Path =
    path.resolve(FileName)

  /**
   * Comments are not rendered, so any comments a user wrote in the file are lost on the next
   * write.
   */
  private val renderOpts = ConfigRenderOptions.defaults()
    .setOriginComments(false)
    .setComments(false)
    .setJson(false)

  def loadUserConfig(path: Path): Config =
    val configFile = resolveConfigPath(path)
    // A missing file and an unparsable one both yield an empty Config, so callers never see a
    // parse error.
    if Files.exists(configFile) then
      try ConfigFactory.parseFile(configFile.toFile)
      catch
        case e: Exception =>
          logger.debug(s"Failed to parse user config [path=$configFile, error=${e.getMessage}]")
          logger.warn("Failed to parse user config")
          ConfigFactory.empty()
    else
      ConfigFactory.empty()

  def mergeWithFallback(path: Path, config: Config): Config =
    // User values win over config, and resolving after layering lets substitutions refer to either
    // source.
    loadUserConfig(path).withFallback(config).resolve()

  def loadDefaultConfig(): Config = ConfigFactory.load()

  def saveUserConfig(path: Path, map: Map[String, AnyRef]): Unit =
    trySaveUserConfig(path, map) match
      case Failure(e) =>
        logger.error(s"Failed to save user config: ${e.getMessage}", e)
      case Success(_) =>

  private def trySaveUserConfig(path: Path, map: Map[String, AnyRef]): Try[Unit] =
    Try:
      Files.createDirectories(path)
      val configFile = resolveConfigPath(path)
      // The file is parsed directly, so a parse error becomes a Failure and the stored overrides
      // are not overwritten.
      val config = map
        .foldLeft(if Files.exists(configFile) then ConfigFactory.parseFile(configFile.toFile) else ConfigFactory.empty()): (cfg, kv) =>
          kv._2 match
            case null => cfg
            case _    => cfg.withValue(kv._1, ConfigValueFactory.fromAnyRef(kv._2))

      Files.writeString(resolveConfigPath(path), config.root.render(renderOpts))
      logger.debug(s"User config saved to ${resolveConfigPath(path)}")

  def removeUserConfigKeys(path: Path, set: Set[String]): Unit =
    tryRemoveUserConfigKeys(path, set) match
      case Failure(e) =>
        logger.error(s"Failed to remove keys from user config: ${e.getMessage}")
      case Success(_) =>

  private def tryRemoveUserConfigKeys(path: Path, set: Set[String]): Try[Unit] = Try:
    val configFile = resolveConfigPath(path)
    // With no file nothing is written, and a parse error becomes a Failure.
    if Files.exists(configFile) then
      val updated = set.foldLeft(ConfigFactory.parseFile(configFile.toFile)):
        case (cfg, key) if cfg.hasPath(key) => cfg.withoutPath(key)
        case (cfg, _)                       => cfg

      Files.writeString(configFile, updated.root.render(renderOpts))

  def updateUserConfig(path: Path, map: Map[String, AnyRef], set: Set[String]): Try[Unit] = Try:
    val configFile = resolveConfigPath(path)
    // Writes only when there is something to add or keys to drop from an existing file; removals
    // run first, so a key in both map and set keeps the map's value.
    if !map.isEmpty || (!set.isEmpty && Files.exists(configFile)) then
      Files.createDirectories(path)

      val removed = set.foldLeft(
        if Files.exists(configFile) then ConfigFactory.parseFile(configFile.toFile) else ConfigFactory.empty()
      ):
        case (cfg, key) if cfg.hasPath(key) => cfg.withoutPath(key)
        case (cfg, _)                       => cfg

      val updated = map.foldLeft(removed): (cfg, kv) =>
        kv._2 match
          case null => cfg
          case _    => cfg.withValue(kv._1, ConfigValueFactory.fromAnyRef(kv._2))

      Files.writeString(configFile, updated.root.render(renderOpts))
      logger.debug(s"User config saved to $configFile")

  // Wraps the key in quotes (escaping backslashes and quotes) when it holds HOCON special characters or whitespace
  def quoteIfSpecial(s: String): String =
    val needsQuoting = s.exists(c => ".=:{}[]+#\"\\".contains(c) || c.isWhitespace)
    if needsQuoting then
      val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"")
      // For example, a.b becomes "a.b" and stays one path segment.
      s""""$escaped""""
    else s

  def isConfigured(path: Path): Boolean =
    try
      val configFile = resolveConfigPath(path)
      Files.exists(configFile) && ConfigFactory.parseFile(configFile.toFile).hasPath("hefty.cognition.configured-at")
    catch
      // Any failure, including a parse error, reports false.
      case _: Throwable => false
