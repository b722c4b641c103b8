/*
 * Encodes ErrorNotification to JSON by deriving its fields and adding a notificationType key, with
 * the nested error written by the imported ErrorInfo encoder; create builds instances
 * positionally.
 */
package unnamed

import io.circe.{Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import ErrorInfoCodec.given

object ErrorNotificationCodec:
  // The derived fields are extended with the notificationType discriminator.
  implicit val encoder: Encoder[ErrorNotification] = ConfiguredEncoder
    .derived[ErrorNotification](using Configuration.default)
    .mapJson(json => json.deepMerge(Json.obj("notificationType" -> Json.fromString("error"))))

  /**
   * Arguments pass straight through in constructor order; activityId and conversationId are both
   * String, so swapping them still compiles.
   */
  def create(
    activityId: String,
    conversationId: String,
    status: ActivityStatus,
    partial: Option[String],
    error: ErrorInfo,
    truncated: Boolean,
    finishReason: Option[String]
  ): ErrorNotification = ErrorNotification(
    activityId,
    conversationId,
    status,
    partial,
    error,
    truncated,
    finishReason
  )
