/*
 * Exercises the knowledge store directly against one test server that all tests share. It covers
 * full-text search, updates with version history, status changes, deletion, statement cleanup,
 * stats, and the rebuild of full-text tables at start. Because the database is shared, each test
 * uses its own ids, and the stats check compares a before and after value rather than absolute
 * counts.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.time.Instant

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KnowledgeDatabaseTest:
  private val running = TestServer.start(TestServer.config(TestServer.dataDir()))
  private val db = running.ctx.knowledgeStore
  import Knowledge.*

  @AfterAll def stop(): Unit = running.stop()

  @Test def skillsAreSearchedUpdatedVersionedAndDeleted(): Unit =
    // The second argument tags the write with an activity id. The log read back per activity shows
    // "created" under a1, and "updated" under a2 after the update.
    db.saveSkill(skill("s1", "brew coffee", "grind the beans"), Some("a1")).get
    db.saveSkill(skill("s2", "bake bread", "knead the dough")).get
    assertEquals(List("s1"), db.searchSkillNames("beans", 5).map(_._1))
    // Saving version 2 replaces the indexed guidance. "beans" stops matching and "kettle" starts
    // matching, while the version history keeps only the earlier version 1.
    assertEquals(Right(true), db.updateSkill(skill("s1", "brew coffee", "heat the kettle").copy(version = 2), Some("a2")).toEither)
    assertEquals(Nil, db.searchSkillNames("beans", 5))
    assertEquals(List("s1"), db.searchSkillNames("kettle", 5).map(_._1))
    assertEquals(List(1), db.searchKnowledgeByType(KnowledgeType.Skill, "s1").map(_.version))
    assertEquals(List("created", "updated"), (db.queryKnowledge("a1") ++ db.queryKnowledge("a2")).map(_.kind))
    // Marking s2 Inactive drops it from name search even though its row still exists.
    assertTrue(db.skills.tryUpdateStatus("s2", KnowledgeStatus.Inactive, Instant.now()).get)
    assertEquals(Nil, db.searchSkillNames("dough", 5))
    assertEquals(Right(true), db.removeSkill("s1").toEither)
    assertEquals(None, db.getSkill("s1"))
    assertEquals(Nil, db.searchSkillNames("kettle", 5))

  @Test def antipatternsAreSearchedAndUpdated(): Unit =
    db.saveAntipattern(antipattern("p1", "busy waiting", List("spin loop"))).get
    db.saveAntipattern(antipattern("p2", "silent failure", List("swallowed exception"))).get
    assertEquals(List("p1"), db.antipatterns.searchScored("spin", 5).map(_._1))
    // Here the free text contains the indicator phrase "swallowed exception", and only p2 matches.
    assertEquals(List("p2"), db.antipatterns.findIdsByIndicator("here a swallowed exception hides", 5))
    // After the update, p1's old indicator "spin loop" no longer matches.
    db.updateAntipattern(antipattern("p1", "busy waiting", List("polling")).copy(version = 2)).get
    assertEquals(Nil, db.antipatterns.searchScored("spin", 5))
    // Both antipatterns are High, so the total is 2, yet the returned page holds one item, p2.
    val (page, total) = db.searchAntipatterns(None, None, Some(AntipatternSeverity.High), 1, 1)
    assertEquals((List("p2"), 2), (page.map(_.id), total))

  @Test def entitiesWithStatementsAndDocuments(): Unit =
    db.saveEntity(entity("e1", "London", "river" -> "Thames")).get
    db.saveEntity(entity("e2", "Paris", "river" -> "Seine")).get
    assertEquals(List("e1"), db.entities.searchFts("Thames", 5).map(_._1))
    assertEquals(List("river"), db.getEntity("e1").get.statements.map(_.predicate))
    // The update replaces the name and the statements. Neither the old name nor the old statement
    // value stays searchable, and the new value "Spree" is found.
    db.updateEntity(entity("e1", "Berlin", "river" -> "Spree").copy(version = 2)).get
    assertEquals(Nil, db.entities.searchFts("London", 5))
    assertEquals(Nil, db.entities.searchFts("Thames", 5))
    assertEquals(List("e1"), db.entities.searchFts("Spree", 5).map(_._1))
    db.saveEntityDoc(EntityDoc("d1", "e2", "Seine levels", "water levels today", Some("the Seine is high"), 17, "text/plain",
      "file_assist", "a1", 0, None, Instant.now())).get
    assertEquals(List("d1"), db.listEntityDocs("Paris").map(_.documentId))
    assertEquals(List("d1"), db.searchEntityDocs("levels", 5).map(_.id))

  @Test def deletingAnEntityRemovesItsStatements(): Unit =
    db.saveEntity(entity("e9", "Rome", "river" -> "Tiber")).get
    assertTrue(db.entities.tryDelete("e9").get)
    // Counts rows straight in the statements table, so any statement left behind by the delete
    // would show up here.
    val orphans = db.pool.withConnection { c =>
      val rs = c.createStatement().executeQuery("SELECT count(*) FROM knowledge_statements WHERE entity_id = 'e9'")
      rs.next(); rs.getInt(1)
    }
    assertEquals(0, orphans)

  @Test def statsCountActiveItemsAndEmptySearchFindsNothing(): Unit =
    // Other tests add active skills to the same database, so the check compares against this
    // snapshot. The Inactive s8 must not raise the count, and only s7 does.
    val before = db.buildStats
    db.saveSkill(skill("s7", "tie knots", "loop twice")).get
    db.saveSkill(skill("s8", "fold paper", "crease").copy(status = KnowledgeStatus.Inactive)).get
    assertEquals(before.activeSkills + 1, db.buildStats.activeSkills)
    // An empty query returns no hits rather than every skill.
    assertEquals(Nil, db.searchSkillNames("", 5))

  /**
   * This test uses its own data directory and server, so the dropped tables cannot disturb the
   * shared database.
   */
  @Test def olderFullTextTablesAreRebuiltWithTheirRowsAtStart(): Unit =
    val dir = TestServer.dataDir()
    val first = TestServer.start(TestServer.config(dir))
    val old = first.ctx.knowledgeStore
    old.saveSkill(skill("o1", "brew tea", "steep the leaves").copy(keywords = List("oolong"))).get
    old.saveAntipattern(antipattern("o2", "over steeping", List("bitter cup")).copy(keywords = List("tannin"))).get
    old.saveEntity(entity("o3", "Darjeeling", "grows" -> "muscatel")).get
    old.pool.withConnection { c =>
      val st = c.createStatement()
      // Each entry names a full-text table with a column list. The table is dropped and recreated
      // as a plain fts5 table with only those columns and no rows, and the restart must fill it
      // again from the stored items, including keywords and statement values.
      List("skills_fts(name, description, guidance, trigger_conditions)",
        "antipatterns_fts(name, description, mitigation, indicators, consequence)", "entities_fts(name, aliases, entity_type)")
        .foreach { t => st.execute(s"DROP TABLE ${t.takeWhile(_ != '(')}"); st.execute(s"CREATE VIRTUAL TABLE ${t.replace("(", " USING fts5(")}") }
    }
    // The first server is stopped before the second opens the same directory.
    first.stop()
    val second = TestServer.start(TestServer.config(dir))
    try
      val reopened = second.ctx.knowledgeStore
      assertEquals(List("o1"), reopened.searchSkillNames("oolong", 5).map(_._1))
      assertEquals(List("o2"), reopened.antipatterns.searchScored("tannin", 5).map(_._1))
      assertEquals(List("o3"), reopened.entities.searchFts("muscatel", 5).map(_._1))
    finally second.stop()
