/*
 * Authentication types: the identity a request carries and the rejection a route gives when it
 * carries none, or not the one it needs. SessionDirectives turns a bearer token into a session
 * through the session manager.
 */
package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.headers.OAuth2BearerToken
import org.apache.pekko.http.scaladsl.server.{Directive1, Rejection}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.util.Timeout

import scala.util.Success

object Auth:
  final case class AuthErrorRejection(error: String) extends Rejection

object SessionDirectives:
  import Auth.AuthErrorRejection
  import SessionManager.Session

  private val AdminRoles = Set("Admin", "Owner")
  private val AgentRole = "Agent"

  /** The session of the request's bearer token. */
  def authenticated(sessionManager: ActorRef[SessionManager.Command])(using system: ActorSystem[?], timeout: Timeout): Directive1[Session] =
    extractCredentials.flatMap {
      case Some(OAuth2BearerToken(token)) =>
        onComplete(sessionManager.ask[Option[Session]](SessionManager.ValidateToken(token, _))).flatMap {
          case Success(Some(session)) => provide(session)
          case Success(None)          => reject(AuthErrorRejection("Invalid or expired session token"))
          case _                      => reject(AuthErrorRejection("Session could not be verified"))
        }
      case _ => reject(AuthErrorRejection("Missing bearer token"))
    }

  /** A session whose user holds the Admin or Owner role. */
  def authorizedSession(sessionManager: ActorRef[SessionManager.Command])(using ActorSystem[?], Timeout): Directive1[Session] =
    authenticated(sessionManager).flatMap { session =>
      if session.roles.exists(AdminRoles) then provide(session) else reject(AuthErrorRejection("Admin or Owner role required"))
    }

  def requireSession(sessionManager: ActorRef[SessionManager.Command], system: ActorSystem[?], timeout: Timeout): Directive1[Session] =
    authenticated(sessionManager)(using system, timeout)

  /** Left for a token of the Agent role, Right for a user's session. */
  def sessionOrAgent(sessionManager: ActorRef[SessionManager.Command], activityId: String, system: ActorSystem[?], timeout: Timeout): Directive1[Either[Session, Session]] =
    requireSession(sessionManager, system, timeout).map(session => if session.roles(AgentRole) then Left(session) else Right(session))
