/*
 * STAND-IN for the sign-in service. No sign-in flow exists here: the users (token, public key,
 * roles, display name, instructions, settings) come from the configuration under
 * hefty.session.users, and usage reported for a user is kept in memory. It answers the messages
 * that the program's code sends.
 */
package hefty.core.session

import com.typesafe.config.Config
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.UsageStats

import scala.jdk.CollectionConverters.*
import scala.util.Try

object SessionManager:

  final case class Identity(publicKey: String, displayName: Option[String])
  final case class Session(token: String, identity: Identity, roles: Set[String])

  final case class User(session: Session, instructions: Option[String], settings: Map[String, String])

  sealed trait Command
  final case class ValidateToken(token: String, replyTo: ActorRef[Option[Session]]) extends Command
  final case class GetUserSettings(publicKey: String, replyTo: ActorRef[GetUserSettingsResult]) extends Command
  final case class GetCachedInstructions(publicKey: String, replyTo: ActorRef[GetInstructionsResult]) extends Command
  final case class GetDisplayName(publicKey: String, replyTo: ActorRef[GetDisplayNameResult]) extends Command
  final case class GetAgentName(replyTo: ActorRef[GetAgentNameResult]) extends Command
  final case class AddUserUsageStats(publicKey: String, usage: UsageStats, countedAsCompletion: Boolean = true) extends Command

  sealed trait GetUserSettingsResult
  final case class GetUserSettingsSuccess(settings: Map[String, String]) extends GetUserSettingsResult
  final case class GetUserSettingsFailure(reason: String) extends GetUserSettingsResult

  sealed trait GetInstructionsResult
  final case class GetInstructionsSuccess(instructions: Option[String]) extends GetInstructionsResult
  final case class GetInstructionsFailure(reason: String) extends GetInstructionsResult

  sealed trait GetDisplayNameResult
  final case class GetDisplayNameSuccess(displayName: Option[String]) extends GetDisplayNameResult

  sealed trait GetAgentNameResult
  final case class GetAgentNameSuccess(name: Option[String]) extends GetAgentNameResult

  def usersOf(config: Config): List[User] =
    config.getConfigList("hefty.session.users").asScala.toList.map { u =>
      def opt(key: String) = Option.when(u.hasPath(key))(u.getString(key))
      val settings = Try(u.getConfig("settings").entrySet.asScala.map(e => e.getKey -> String.valueOf(e.getValue.unwrapped)).toMap)
      User(
        Session(u.getString("token"), Identity(u.getString("public-key"), opt("display-name")), u.getStringList("roles").asScala.toSet),
        opt("instructions"),
        settings.getOrElse(Map.empty)
      )
    }

  def apply(config: Config): Behavior[Command] =
    val users = usersOf(config)
    val agentName = Option.when(config.hasPath("hefty.session.agent-name"))(config.getString("hefty.session.agent-name"))
    def byKey(publicKey: String) = users.find(_.session.identity.publicKey == publicKey)

    def running(usage: Map[String, UsageStats], completions: Map[String, Int]): Behavior[Command] =
      Behaviors.receiveMessage {
        case ValidateToken(token, replyTo) =>
          replyTo ! users.find(_.session.token == token).map(_.session)
          Behaviors.same
        case GetUserSettings(publicKey, replyTo) =>
          replyTo ! byKey(publicKey).fold(GetUserSettingsFailure(s"unknown user"))(u => GetUserSettingsSuccess(u.settings))
          Behaviors.same
        case GetCachedInstructions(publicKey, replyTo) =>
          replyTo ! byKey(publicKey).fold(GetInstructionsFailure("unknown user"))(u => GetInstructionsSuccess(u.instructions))
          Behaviors.same
        case GetDisplayName(publicKey, replyTo) =>
          replyTo ! GetDisplayNameSuccess(byKey(publicKey).flatMap(_.session.identity.displayName))
          Behaviors.same
        case GetAgentName(replyTo) =>
          replyTo ! GetAgentNameSuccess(agentName)
          Behaviors.same
        case AddUserUsageStats(publicKey, stats, countedAsCompletion) =>
          running(
            usage.updated(publicKey, usage.get(publicKey).fold(stats)(_.merge(stats))),
            if countedAsCompletion then completions.updated(publicKey, completions.getOrElse(publicKey, 0) + 1) else completions
          )
      }

    running(Map.empty, Map.empty)
