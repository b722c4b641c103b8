/*
 * Names the four kinds of knowledge the stores keep.
 */
package unnamed

// ─── Knowledge Type Enum ─────────────────────────────────────────────────────

enum KnowledgeType:
  case Skill, Antipattern, Entity, EntityDocument
