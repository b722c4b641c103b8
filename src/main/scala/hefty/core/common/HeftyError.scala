/*
 * An error the program reports to a client: a code that routes map to an HTTP status, a message
 * and, where one exists, the exception behind it.
 */
package hefty.core.common

sealed trait HeftyError:
  def code: String
  def message: String
  def cause: Option[Throwable]

object HeftyError:
  final case class Internal(message: String, cause: Option[Throwable] = None) extends HeftyError:
    val code = "INTERNAL"

  final case class Failure(code: String, message: String, cause: Option[Throwable] = None) extends HeftyError
