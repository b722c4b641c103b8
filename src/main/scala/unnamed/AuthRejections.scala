/*
 * Turns every authentication rejection into an HTTP 401 reply whose JSON body carries the first
 * rejection's error text, escaped by hand rather than by a JSON library; it also holds three
 * mutable auth fields.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager

object AuthRejections extends LazyLogging {
  /**
   * These three fields start as null, and nothing in this object assigns or reads them.
   */
  var AuthContext: SessionManager.Session = null
  var AgentAuthContext: SessionManager.Session = null
  var UnauthorizedRejection: Auth.AuthErrorRejection = null

  import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
  import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCodes}
  import org.apache.pekko.http.scaladsl.server.Directives.complete
  import org.apache.pekko.http.scaladsl.server.RejectionHandler

  // Answers authentication rejections with 401 and a JSON error body.
  def rejectionHandler: RejectionHandler = RejectionHandler
    .newBuilder()
    .handleAll[Auth.AuthErrorRejection] { seq =>
      complete(unauthorizedResponse(seq))
    }
    .result()

  /**
   * Pekko runs handleAll only when at least one matching rejection exists, so head is present;
   * later rejections are dropped. String.valueOf turns a null error into the text null.
   */
  private def unauthorizedResponse(seq: Seq[Auth.AuthErrorRejection]): ToResponseMarshallable = {
    // Escaped so the message cannot break out of the JSON string.
    val error = String.valueOf(seq.head.error).replace("\\", "\\\\").replace("\"", "\\\"")
    ToResponseMarshallable(
      StatusCodes.Unauthorized ->
        HttpEntity(ContentTypes.`application/json`, s"""{"error":"$error"}""")
    )
  }
}
