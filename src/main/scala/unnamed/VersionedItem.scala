/*
 * A stored skill, antipattern or entity as the version history and the knowledge manager handle it.
 */
package unnamed

/**
 * Abstracts over skills, antipatterns and entities, so version and status logic can run without
 * matching on the concrete type.
 */
sealed trait VersionedItem:
  def getKind: KnowledgeType
  def getStatus: KnowledgeStatus
  def getVersion: Int
  def kind: KnowledgeType = getKind
  def status: KnowledgeStatus = getStatus
  def version: Int = getVersion
  def id: String = this match
    case VersionedItem.ResolvedSkill(s)       => s.id
    case VersionedItem.ResolvedAntipattern(a) => a.id
    case VersionedItem.ResolvedEntity(e)      => e.id

/**
 * One case class per stored kind; each takes its kind from KnowledgeType and reads status and
 * version from the wrapped value.
 */
object VersionedItem:
  final case class ResolvedSkill(skill: Skill) extends VersionedItem:
    override def getKind = KnowledgeType.Skill
    override def getStatus = skill.status
    override def getVersion = skill.version
  final case class ResolvedAntipattern(antipattern: Antipattern) extends VersionedItem:
    override def getKind = KnowledgeType.Antipattern
    override def getStatus = antipattern.status
    override def getVersion = antipattern.version
  final case class ResolvedEntity(entity: Entity) extends VersionedItem:
    override def getKind = KnowledgeType.Entity
    override def getStatus = entity.status
    override def getVersion = entity.version

  /**
   * Looks the id up as a skill first, then as an antipattern, then as an entity, and keeps the
   * first hit: an id found as both skill and entity resolves to ResolvedSkill. Skills pass
   * through KnowledgeManager.wrapSkill, and an id found nowhere gives None.
   */
  def resolve(store: KnowledgeDatabase, id: String): Option[VersionedItem] = {
    store
      .getSkill(id)
      .map(sk => KnowledgeManager.wrapSkill(sk))
      .orElse(KnowledgeManager.findAntipattern(store, id))
      .orElse(KnowledgeManager.findEntity(store, id))
  }
