/*
 * Looks for a license subfolder under the given path, lists its .crt files in file-name order,
 * reads each one as UTF-8 text and passes it to the chain validator. Each file ends as either an
 * accepted certificate or a rejection, and a read failure becomes a Malformed rejection. A missing
 * folder, or one that cannot be listed, gives the shared empty result instead of an exception.
 * Each outcome is logged per file before the results are split into the accepted and rejected
 * lists of the result.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.time.Instant
import scala.util.{Failure, Success, Try}
import scala.jdk.CollectionConverters._

/** Loads and validates the license certificates of the license folder of a given path.
  */
object LicenseLoader extends LazyLogging {
    private val FolderName = "license"
    /**
     * Compared against the lower-cased file name, so "A.CRT" also matches. This value must
     * therefore stay lower case itself.
     */
    private val Extension = ".crt"
    /**
     * Built once and returned on every path that loads nothing.
     */
    private val NoLicenses = LicenseResultFactory.of(Nil, Nil)

    /** Loads the folder <code>license/</code> of the given <i>path</i>, validating each found certificate (`*.crt`).
      *
      * A problem with the folder or with a particular certificate is logged; the rejected certificates are reported in the result.
      *
      * The folder absence, or a certificate invalidity, is not a fatal error.
      *
      * @param path
      *   the folder holding the <code>license/</code> folder
      * @param policy
      *   the policy against which each certificate is validated
      * @param now
      *   the moment at which the validations are performed
      * @param aliases
      *   the aliases passed to the validation
      * @return
      *   the accepted license certificates (possibly empty), as well as the rejected license certificates with their reasons for rejection
      *   (possibly empty also).
      */
    def loadLicenses(path: Path, policy: LicensePolicy, now: Instant, aliases: Set[String]): LicenseLoadResult = {
        val path1 = path.resolve(FolderName)
        if !Files.isDirectory(path1) then {
            logger.debug(s"License folder $path1 is missing or is not a directory: no certificate to load")
            NoLicenses
        } else {
            // Listing errors are caught here, so a folder that passed the directory check but then
            // fails to list still yields the empty result.
            Try(listCertFiles(path1)) match {
                case Failure(e) =>
                    logger.warn(s"License folder $path1 could not be listed, no certificate loaded: ${describeError(e)}")
                    NoLicenses
                case Success(files) =>
                    val results = files.map { file =>
                        // A read failure affects only this file, and the remaining files are still
                        // processed.
                        Try(Files.readString(file, StandardCharsets.UTF_8)) match {
                            case Failure(e) => (file, Left(Rejection(RejectionKind.Malformed, s"file could not be read: ${describeError(e)}")))
                            case Success(text) => (file, LicenseChainValidator.validateAndLog(text, policy, now, aliases))
                        }
                    }
                    results.foreach {
                        case (file, Right(cert)) => logger.debug(s"License certificate accepted: $file — level=${cert.level}")
                        case (file, Left(rejection)) => logger.warn(s"License certificate rejected: $file — ${rejection.message}")
                    }
                    // Both collects keep the sorted order of the file list, so the accepted and
                    // rejected entries each follow file-name order.
                    val result = LicenseResultFactory.of(
                        results.collect { case (_, Right(cert)) => cert },
                        results.collect { case (file, Left(rejection)) => RejectionMapper.map(file, rejection) }
                    )
                    logger.debug(
                        s"License folder $path1 loaded: accepted=${result.accepted.size}, " +
                            s"rejected=${result.rejected.size}, level=${result.level}"
                    )
                    result
            }
        }
    }

    /** Delegates to [[LicenseRootVerifier.disabledRootFingerprints]].
      */
    def allowedSubjects: Set[String] = LicenseRootVerifier.disabledRootFingerprints

    /** @param path
      *   an existing folder
      * @return
      *   the paths of all the regular files in <i>path</i> whose name ends with the <code>'.crt'</code> extension, sorted by file name
      */
    private def listCertFiles(path: Path): List[Path] =
        val stream = Files.list(path)
        // Files.list holds an open directory handle, which the finally block closes even when
        // filtering or iteration throws.
        try
            stream
                .iterator()
                .asScala
                .filter(p => Files.isRegularFile(p) && p.getFileName.toString.toLowerCase(java.util.Locale.ROOT).endsWith(Extension))
                .toList
                .sortBy(_.getFileName.toString)
        finally stream.close()

    /**
     * An exception with a null message gives only its simple class name, while a message "x" gives
     * "Name: x".
     */
    private def describeError(e: Throwable): String = e.getClass.getSimpleName + Option(e.getMessage).map(m => s": $m").getOrElse("")
}
