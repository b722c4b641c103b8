/*
 * One SQLite database file shared by every store. Each connection has autocommit on, foreign keys
 * enforced, extension loading allowed, transactions that take the write lock when they begin and a
 * busy timeout, so stores on several threads can take turns writing. DatabaseAccess is what the
 * stores mix in.
 */
package unnamed

import org.sqlite.{SQLiteConfig, SQLiteDataSource}

import java.nio.file.{Files, Path}
import java.sql.Connection
import javax.sql.DataSource

final class ConnectionPool(file: Path):
  Files.createDirectories(file.toAbsolutePath.getParent)

  /** Each getConnection opens a connection to the file; closing it releases it. */
  val ds: DataSource =
    val config = new SQLiteConfig()
    config.enforceForeignKeys(true)
    config.enableLoadExtension(true)
    config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE)
    config.setBusyTimeout(10000)
    config.setJournalMode(SQLiteConfig.JournalMode.WAL)
    val source = new SQLiteDataSource(config)
    source.setUrl(s"jdbc:sqlite:${file.toAbsolutePath}")
    source

  def withConnection[T](f: Connection => T): T =
    val connection = ds.getConnection()
    try f(connection) finally connection.close()

  def runWithConnection[T](f: Connection => T): T = withConnection(f)

/** What the stores share: a connection from the pool, a transaction on one, and the helpers that
 *  encode embeddings and full-text queries (TextSearch's). */
trait DatabaseAccess:
  protected def getPool: ConnectionPool

  def withConnection[T](f: Connection => T): T = getPool.withConnection(f)
  def runWithConnection[T](f: Connection => T): T = getPool.withConnection(f)

  /** Runs the body as one transaction on the connection: commit, or roll back and rethrow. */
  def runInTransaction[T](connection: Connection)(body: => T): T =
    val autoCommit = connection.getAutoCommit
    connection.setAutoCommit(false)
    try
      val result = body
      connection.commit()
      result
    catch
      case e: Throwable =>
        connection.rollback()
        throw e
    finally connection.setAutoCommit(autoCommit)

  def runOn[T](connection: Connection, body: => T): T = runInTransaction(connection)(body)

  def encodeEmbedding(vector: Vector[Float]): Array[Byte] = TextSearch.floatsToBytes(vector)
  def decodeEmbedding(bytes: Array[Byte]): Vector[Float] = TextSearch.bytesToFloats(bytes)
  def toFtsQuery(query: String): String = TextSearch.buildSearchQuery(query)

/** Explains why a SQLite extension file may have failed to load. */
object SqliteExtensionLoader:
  def describe(path: String): String =
    val file = Path.of(path)
    if !Files.exists(file) then s"no file at $path"
    else if !Files.isReadable(file) then s"$path is not readable"
    else s"$path exists (${Files.size(file)} bytes) but is not a loadable extension for this platform"
