/*
 * Passes every argument unchanged into one CognitionInstrument and returns it as a one-element
 * list, so callers receive the list type even though only a single instrument is ever built.
 */
package unnamed

/**
 * Builds the list of instruments backed by the given cognition provider.
 */
object InstrumentListFactory {
  def create(
    provider: hefty.core.cognition.CognitionProvider,
    knowledgeDatabase: KnowledgeDatabase,
    embeddingService: EmbeddingService,
    knowledgeService: KnowledgeService,
    workspacePath: Option[java.nio.file.Path],
    count: Int,
    limit: Int,
    retriever: Option[KnowledgeRetriever]
  ): List[hefty.core.instrument.Instrument] = {
    List(
      new CognitionInstrument(
        provider,
        knowledgeDatabase,
        embeddingService,
        knowledgeService,
        workspacePath,
        count,
        limit,
        retriever
      )
    )
  }
}
