/*
 * Models an error notification sent for an activity within a conversation.
 */
package unnamed

final case class ErrorNotification(
  activityId: String,
  conversationId: String,
  status: ActivityStatus,
  partial: Option[String],
  error: ErrorInfo,
  truncated: Boolean,
  finishReason: Option[String]
) extends ActivityCommand:
  /**
   * This is a body val, not a constructor field, so derived codecs skip it.
   */
  override val notificationType: String = "error"
