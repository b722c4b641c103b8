/*
 * Provides helpers for a full-text search layer over SQL. It converts float vectors to
 * little-endian bytes and back, and turns free text into an OR query of quoted phrases and prefix
 * terms. It keeps a rowid-keyed row table in step with a base table's id, lets column-adding
 * statements be rerun, and does whole-word matching. The methods share only the stop-word set, and
 * containsWord builds on normalizeText.
 */
package unnamed

import java.nio.{ByteBuffer, ByteOrder}
import java.util.Locale

object TextSearch {
  private val stopWords = Set(
    "a", "an", "the", "and", "or", "but", "in", "on", "at", "to", "for",
    "of", "with", "by", "from", "is", "it", "be", "as", "do", "if", "not",
    "no", "so", "up", "he", "she", "we", "me", "my", "am", "are", "was",
    "has", "had", "its", "can", "may", "did", "got", "how", "all", "new",
    "get", "i", "you", "your", "this", "that", "will", "just", "help", "want",
    "need", "please", "would", "could", "should", "what", "when", "where",
    "which", "who", "why", "some"
  )

  def floatsToBytes(vector: Vector[Float]): Array[Byte] = {
    // Each float takes four bytes, hence size << 2: three floats give a 12-byte array, and
    // bytesToFloats must use the same little-endian order.
    val buffer = ByteBuffer.allocate(vector.size << 2).order(ByteOrder.LITTLE_ENDIAN)

    vector.foreach(buffer.putFloat)
    buffer.array()
  }

  def bytesToFloats(bs: Array[Byte]): Vector[Float] = {
    val buffer = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN)

    // Integer division drops trailing bytes, so a 10-byte array yields two floats and the last two
    // bytes are ignored.
    Vector.fill(bs.length / 4)(buffer.getFloat)
  }

  def getStopWords: Set[String] = stopWords

  def buildSearchQuery(query: String): String = {

    val hyphenPattern = """[a-zA-Z0-9]+-[a-zA-Z0-9]+(?:-[a-zA-Z0-9]+)*""".r
    // Hyphenated runs such as "x-ray-tube" are captured whole, and only the first five distinct
    // ones are kept.
    val hyphenatedParts = hyphenPattern.findAllIn(query).toList.distinct.take(5)

    // Blanking the hyphenated runs first stops their pieces from reappearing as separate prefix
    // terms.
    val cleanedQuery = hyphenPattern.replaceAllIn(query, " ")
    // Punctuation becomes spaces. Words shorter than three characters, including the empty piece a
    // leading space leaves, and stop words (checked case-insensitively) are dropped, and at most
    // twelve distinct words are kept in their original case.
    val otherWords = cleanedQuery
      .replaceAll("[^a-zA-Z0-9\\s]", " ")
      .split("\\s+")
      .filter(w => w.length >= 3 && !stopWords.contains(w.toLowerCase))
      .distinct
      .take(12)

    // Hyphens become spaces inside quotes, so "x-ray" becomes the phrase "x ray".
    val quotedHyphens = hyphenatedParts.map(h => "\"" + h.replace('-', ' ') + "\"")
    val prefixTerms = otherWords.map(_ + "*")

    val allTerms = (quotedHyphens ++ prefixTerms).distinct

    // For "help with x-ray tubes" this gives "x ray" in quotes, OR tubes*, since "help" and "with"
    // are stop words; with no usable terms the query falls back to "*".
    if (allTerms.isEmpty) "*"
    else allTerms.mkString(" OR ")
  }

  def replaceRowById(
      connection: java.sql.Connection,
      table: String,
      rowTable: String,
      id: String,
      columns: Seq[(String, String)]
  ): Unit = {
    // The base table's rowid for id keys the row table; when no row matches, nothing is deleted or
    // inserted.
    val rowIdOpt = {
      val ps = connection.prepareStatement(s"SELECT rowid FROM $table WHERE id = ?")
      try {
        ps.setString(1, id)
        val rs = ps.executeQuery()
        try if (rs.next()) Some(rs.getLong("rowid")) else None
        finally rs.close()
      } finally ps.close()
    }

    rowIdOpt.foreach { rowId =>
      // A failed delete is swallowed so the insert still runs.
      val deletePs = connection.prepareStatement(s"DELETE FROM $rowTable WHERE rowid = ?")
      try {
        deletePs.setLong(1, rowId)
        deletePs.executeUpdate()
      } catch { case _: java.sql.SQLException => } finally deletePs.close()

      val colNames = columns.map(_._1).mkString(", ")
      val placeholders = columns.map(_ => "?").mkString(", ")
      val insertPs = connection.prepareStatement(
        s"INSERT INTO $rowTable(rowid, $colNames) VALUES (?, $placeholders)"
      )
      try {
        insertPs.setLong(1, rowId)
        // Parameter 1 is the rowid, so column values start at index 2
        columns.zipWithIndex.foreach { case ((_, value), idx) =>
          // Column values are bound in the same order as colNames and the placeholders.
          insertPs.setString(idx + 2, value)
        }
        insertPs.executeUpdate()
      } finally insertPs.close()
    }
  }

  def deleteRowById(
      connection: java.sql.Connection,
      table: String,
      rowTable: String,
      id: String
  ): Unit = {
    // When the id is absent nothing happens, and a failed delete is ignored.
    val ps = connection.prepareStatement(s"SELECT rowid FROM $table WHERE id = ?")
    try {
      ps.setString(1, id)
      val rs = ps.executeQuery()
      try {
        if (rs.next()) {
          val rowId = rs.getLong("rowid")
          val deletePs = connection.prepareStatement(s"DELETE FROM $rowTable WHERE rowid = ?")
          try {
            deletePs.setLong(1, rowId)
            deletePs.executeUpdate()
          } catch { case _: java.sql.SQLException => } finally deletePs.close()
        }
      } finally rs.close()
    } finally ps.close()
  }

  def executeIgnoreDuplicateColumn(statement: java.sql.Statement, sql: String): Unit = {
    try statement.execute(sql)
    catch {
      case e: java.sql.SQLException =>
        // A null message counts as empty, so the exception is rethrown; only errors mentioning
        // "duplicate column name" are suppressed.
        val message = Option(e.getMessage).map(_.toLowerCase).getOrElse("")
        if (!message.contains("duplicate column name")) throw e
    }
  }

  def normalizeText(value: String): String =
    // Lowercasing uses Locale.ROOT so the result does not vary with the default locale; whitespace
    // runs collapse to one space and the ends are trimmed.
    value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim

  def containsWord(text: String, word: String): Boolean = {
    val normalizedWord = normalizeText(word)
    if (normalizedWord.isEmpty) false
    else {
      def isWordBoundary(index: Int, length: Int): Boolean = {
        // A hit counts only if both neighbours are non-word code points or string ends.
        val before = index == 0 || !isWordChar(text.codePointBefore(index))
        val afterIndex = index + length
        val after = afterIndex == text.length || !isWordChar(text.codePointAt(afterIndex))
        before && after
      }

      def isWordChar(codePoint: Int): Boolean = {
        val cat = Character.getType(codePoint)
        codePoint == '_'.toInt ||
        Character.isLetter(codePoint) ||
        Character.isDigit(codePoint) ||
        cat == Character.LETTER_NUMBER ||
        cat == Character.OTHER_NUMBER
      }

      @annotation.tailrec
      def loop(fromIndex: Int): Boolean = {
        // After a rejected hit the search resumes one character later: "cat" in "cats cat" fails
        // at 0 because 's' follows, then succeeds at 5.
        val idx = text.indexOf(normalizedWord, fromIndex)
        if (idx < 0) false
        else if (isWordBoundary(idx, normalizedWord.length)) true
        else loop(idx + 1)
      }

      loop(0)
    }
  }
}
