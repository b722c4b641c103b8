/*
 * Enumerates three statuses with no attached data: active, inactive and superseded.
 */
package unnamed

enum KnowledgeStatus:
  case Active
  case Inactive
  case Superseded
