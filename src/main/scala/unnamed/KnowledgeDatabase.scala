/*
 * Gathers four stores that share one connection pool behind a single facade: skills, antipatterns,
 * entities and entity documents, plus version history read through KnowledgeVersionStore. Building
 * an instance sets up every schema at once, so callers need no separate setup step. Most methods
 * pass straight through to one store; only the maintenance methods reach the pool directly or
 * combine several stores.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

class KnowledgeDatabase(val pool: ConnectionPool) extends LazyLogging:
  val skills = new SkillRepository(pool)
  private[unnamed] val antipatterns = new AntipatternRepository(pool)
  private[unnamed] val entities = new KnowledgeStore(pool)
  val entityDocs = new EntityDocStore(pool)

  // Schema setup runs in the constructor, in this order, every time an instance is created; an
  // exception from any of these calls escapes the constructor, so no instance is returned.
  skills.ensureSchema()
  antipatterns.migrate()
  entities.createSchema()
  entityDocs.ensureSchema()
  KnowledgeVersionStore.createTables(pool)
  logger.debug("Knowledge database schema initialized")

  // ── Skills ─────────────────────────────────────────────────────────────────

  /** Saves an entry. */
  def saveSkill(skill: Skill, activitySummary: Option[String] = None): scala.util.Try[Unit] =
    // The optional activity summary goes through unchanged, and the store's Try is returned as it
    // comes.
    skills.trySave(skill, activitySummary)

  /** Retrieves an entry by ID. */
  def getSkill(id: String): Option[Skill] = skills.findById(id)

  /** Lists entries with optional filters. */
  def searchSkills(
    status: Option[KnowledgeStatus] = None,
    category: Option[String] = None,
    limit: Int,
    offset: Int,
  ): (List[Skill], Int) =
    // Filters and paging go straight to listSkills, and the pair is returned as listSkills builds
    // it.
    skills.listSkills(status, category, limit, offset)

  /** Removes an entry by ID. */
  def removeSkill(id: String): scala.util.Try[Boolean] = skills.tryDelete(id)

  /** Updates an entry. */
  def updateSkill(skill: Skill, activitySummary: Option[String] = None): scala.util.Try[Boolean] = skills.tryUpdate(skill, activitySummary)

  /**
   * Unlike updateSkill, the summary has no default here, so callers must pass it, even as None.
   */
  def patchSkill(skill: Skill, activitySummary: Option[String]): scala.util.Try[Boolean] = skills.tryPatch(skill, activitySummary)

  /**
   * Returns name and Double pairs from searchRanked, in the order that method gives them.
   */
  def searchSkillNames(query: String, limit: Int): List[(String, Double)] = skills.searchRanked(query, limit)

  def listSkillNames(prefix: String, limit: Int): List[String] = skills.searchByTrigger(prefix, limit)

  def findSkill(trigger: String): Option[Skill] = skills.findActiveByName(trigger)

  // ── Antipatterns ───────────────────────────────────────────────────────────

  /** Saves an entry. */
  def saveAntipattern(antipattern: Antipattern, activitySummary: Option[String] = None): scala.util.Try[Unit] =
    antipatterns.trySave(antipattern, activitySummary)

  /** Retrieves an antipattern by ID. */
  def getAntipattern(id: String): Option[Antipattern] = antipatterns.findById(id)

  /** Lists entries with optional filters. */
  def searchAntipatterns(
    status: Option[KnowledgeStatus] = None,
    category: Option[String] = None,
    severity: Option[AntipatternSeverity] = None,
    limit: Int,
    offset: Int,
  ): (List[Antipattern], Int) =
    // Only this list method takes a category filter; all five arguments go to findPage in the same
    // order.
    antipatterns.findPage(status, category, severity, limit, offset)

  /** Updates an entry. */
  def updateAntipattern(antipattern: Antipattern, activitySummary: Option[String] = None): scala.util.Try[Boolean] = antipatterns.tryUpdate(antipattern, activitySummary)

  /**
   * Patching an antipattern calls tryBumpVersion, while the other patch methods call a store
   * method named for patching.
   */
  def patchAntipattern(antipattern: Antipattern, activitySummary: Option[String]): scala.util.Try[Boolean] = antipatterns.tryBumpVersion(antipattern, activitySummary)

  // ── Entities ───────────────────────────────────────────────────────────────

  /** Saves an entry. */
  def saveEntity(entity: Entity, activitySummary: Option[String] = None): scala.util.Try[Unit] =
    entities.trySave(entity, activitySummary)

  /** Retrieves an entity by ID. */
  def getEntity(id: String): Option[Entity] = entities.findById(id)

  /** Lists entries with optional filters. */
  def searchEntities(
    status: Option[KnowledgeStatus] = None,
    entityType: Option[EntityType] = None,
    limit: Int,
    offset: Int,
  ): (List[Entity], Int) =
    entities.listEntities(status, entityType, limit, offset)

  /** Updates an entry. */
  def updateEntity(entity: Entity, activitySummary: Option[String] = None): scala.util.Try[Boolean] = entities.tryUpdate(entity, activitySummary)

  /**
   * Goes to tryPatchMetadata; as with the other patch methods, the summary must be passed
   * explicitly.
   */
  def patchEntity(entity: Entity, activitySummary: Option[String]): scala.util.Try[Boolean] = entities.tryPatchMetadata(entity, activitySummary)

  /**
   * This lookup uses the store's findActiveByName, while findEntityByKey below uses findByName.
   */
  def findEntityByName(term: String): Option[Entity] = entities.findActiveByName(term)

  def findEntityByKey(key: String): Option[Entity] = entities.findByName(key)

  // ── Entity Documents ───────────────────────────────────────────────────────

  def saveEntityDoc(doc: EntityDoc): scala.util.Try[Unit] = entityDocs.save(doc)

  def getEntityDoc(id: String): Option[EntityDoc] = entityDocs.findById(id)

  def listEntityDocs(entityRef: String): List[EntityDocMatch] = entityDocs.listByName(entityRef)

  /**
   * The whole name list goes to the store in one call, and the map keyed by name comes back as the
   * store builds it.
   */
  def groupEntityDocsByName(names: List[String]): Map[String, List[EntityDocMatch]] =
    entityDocs.groupEntityDocsByName(names)

  def findEntityDoc(entityRef: String, docType: String): Option[EntityDoc] =
    entityDocs.find(entityRef, docType)

  def searchEntityDocs(query: String, limit: Int): List[EntityDoc] =
    entityDocs.search(query, limit)

  def suggestEntityDocs(prefix: String, limit: Int): List[(String, Double)] =
    entityDocs.suggest(prefix, limit)

  // ── Version history ────────────────────────────────────────────────────────

  def searchKnowledgeByType(knowledgeType: KnowledgeType, name: String): List[KnowledgeVersionEntry] =
    // The enum case name is lowercased to form the stored type key. For example, Skill becomes
    // "skill" and EntityDocument becomes "entitydocument", so renaming a case changes which rows
    // are read.
    val typeName = knowledgeType.toString.toLowerCase
    KnowledgeVersionStore.readVersions(pool, typeName, name)

  def queryKnowledge(activityId: String): List[KnowledgeChangeEntry] =
    // Reads the version entries tied to one activity ID, with no type or name filter applied here.
    KnowledgeVersionStore.readActivityVersions(pool, activityId)

  // ── Maintenance ────────────────────────────────────────────────────────────

  def rebuildFtsIndexes: Unit =
    // One connection and one statement serve all three rebuilds; the finally closes the statement
    // even if a rebuild throws something other than SQLException.
    pool.runWithConnection: conn =>
      val stmt = conn.createStatement()
      try
        for table <- List("skills_fts", "antipatterns_fts", "entity_docs_fts") do
          try
            // The SQLite FTS5 rebuild command is an insert into a column named after the table
            // itself, and it regenerates the full-text index from its content. The table name
            // comes from the fixed list above.
            stmt.execute(s"INSERT INTO $table($table) VALUES('rebuild')")
            logger.debug("FTS5 index {} rebuilt successfully", table)
          catch
            // Each table has its own catch, so a failure on one index is logged as a warning and
            // the loop goes on to the next; other exception types are not caught here.
            case e: java.sql.SQLException =>
              logger.warn("Failed to rebuild FTS5 index {}: {}", table, e.getMessage)
      finally stmt.close()

  def buildStats: KnowledgeStats =
    // Counts active rows in three stores, one query each; entity documents are not counted.
    KnowledgeStatsCompanion.create(
      activeSkills = skills.countActive(),
      activeAntipatterns = antipatterns.countActive(),
      activeEntities = entities.countActive(),
    )
end KnowledgeDatabase
