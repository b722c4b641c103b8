/*
 * Asks the session manager actor for one user's settings and turns the typed reply into a boolean
 * through nested matches. A success reply is parsed from a single key, while a failure reply or a
 * failed ask future becomes false. Each outcome logs a debug line that carries the public key and,
 * on the non-standard paths, a warn line that leaves it out.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

/**
 * Resolves the caller's automatic-learning preference.
 *
 * The preference is sourced from the user's `autoLearningEnabled` setting. Missing settings and
 * unrecognized stored values resolve to enabled. Retrieval failures and failed requests to the
 * session manager resolve to disabled so that no background learning is launched when the
 * caller's preference is unknown.
 */
object AutoLearningPreference extends LazyLogging {

  private val SettingKey = "autoLearningEnabled"

  def resolveAutoLearning(
      publicKey: String,
      sessionManagerRef: ActorRef[SessionManager.Command]
  )(
      using ActorSystem[?],
      ExecutionContext,
      Timeout
  ): Future[Boolean] = {
    // The ask relies on the given ActorSystem and Timeout, and if no reply arrives within the
    // timeout the future fails and is handled by the recover below.
    sessionManagerRef
      .ask[SessionManager.GetUserSettingsResult](replyTo =>
        SessionManager.GetUserSettings(publicKey, replyTo)
      )
      .map {
        case SessionManager.GetUserSettingsSuccess(settings) =>
          // Blank or whitespace-only values count as absent, so " " yields enabled, while " FALSE
          // " is trimmed to FALSE and then matched without regard to case.
          settings.get(SettingKey).map(_.trim).filter(_.nonEmpty) match {
            case None =>
              val enabled = true

              logger.debug(
                s"Resolved automatic learning preference for user '$publicKey': enabled=$enabled, reason=absent"
              )

              enabled

            case Some(rawAutoLearningEnabled) =>
              // Only the two boolean spellings count as stored values, and anything else, such as
              // yes or 1, falls through to the enabled branch.
              if (
                rawAutoLearningEnabled.equalsIgnoreCase("true") ||
                rawAutoLearningEnabled.equalsIgnoreCase("false")
              ) {
                val enabled = rawAutoLearningEnabled.equalsIgnoreCase("true")

                logger.debug(
                  s"Resolved automatic learning preference for user '$publicKey': enabled=$enabled, reason=stored, storedValue='$rawAutoLearningEnabled'"
                )

                enabled
              } else {
                logger.debug(
                  s"Unrecognized autoLearningEnabled value '$rawAutoLearningEnabled' for user '$publicKey'; resolving automatic learning as enabled"
                )
                // The warn line leaves out the key and the raw value, which appear only at debug
                // level.
                logger.warn(
                  "Unrecognized autoLearningEnabled value; resolving automatic learning as enabled"
                )

                true
              }
          }

        case SessionManager.GetUserSettingsFailure(reason) =>
          logger.debug(
            s"User settings retrieval failed for user '$publicKey' during automatic-learning resolution"
          )
          logger.warn(
            s"Failed to retrieve user settings for automatic-learning resolution; skipping background learning: $reason"
          )

          false
      }
      .recover { case error =>
        // Any exception from the ask or the mapping, timeouts included, becomes false here, so
        // callers get a value rather than a failed future.
        logger.debug(
          s"Automatic-learning preference resolution failed for user '$publicKey'; skipping background learning: ${error.getMessage}"
        )
        logger.warn(
          "Automatic-learning preference resolution failed; skipping background learning"
        )

        false
      }
  }
}
