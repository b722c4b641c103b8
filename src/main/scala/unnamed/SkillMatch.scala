package unnamed

/**
 * A skill matched to the current task.
 *
 * @param skillId             Skill identifier
 * @param name                Skill name
 * @param relevanceScore      Relevance score of the match
 * @param guidance            Guidance text
 * @param triggerConditions   Conditions under which this skill applies
 * @param requiredInstruments Instruments this skill requires
 * @param pinned              True if this skill was pinned
 */
case class SkillMatch(
  skillId:             String,
  name:                String,
  relevanceScore:      Float,
  guidance:            String,
  triggerConditions:   List[String],
  requiredInstruments: List[String],
  pinned:              Boolean,
)
