/*
 * Immutable record describing a candidate antipattern, with its detection cues, consequence and
 * mitigation.
 */
package unnamed

/**
 * Only sourceLanguage has a default, None, and every other field must be supplied.
 */
case class CandidateAntipattern(name:String,
                                description:String,
                                category:String,
                                indicators:List[String],
                                keywords:List[String],
                                consequence:String,
                                mitigation:String,
                                severity: AntipatternSeverity,
                                sourceLanguage: Option[String] = None
                               )
