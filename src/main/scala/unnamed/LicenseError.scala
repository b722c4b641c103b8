/*
 * A closed set of failures for pinned trust roots, each building its own message from its fields.
 * Wrapped throwables are summarized through one shared helper. OfRoot nests another error under a
 * role label, so messages chain.
 */
package unnamed

/**
 * The ways an X.509 certificate or its pin can fail verification.
 *
 * These cover a root that cannot be found, read or parsed, a file that does not hold
 * exactly one certificate, or a pinned fingerprint the certificate does not carry.
 */
sealed trait LicenseError:

  /** Human-readable summary. */
  def message: String

object LicenseError:

  /**
   * Falls back to toString when getMessage is null, so the summary never prints the text null; an
   * exception with no message renders as its class name.
   */
  private def messageOf(e: Throwable): String =
    Option(e.getMessage).getOrElse(e.toString)

  /** A classpath resource giving the trust-anchor root could not be found. */
  final case class ResourceMissing(path: String) extends LicenseError:
    def message: String = s"resource $path is missing from the classpath"

  /** A classpath resource giving the trust-anchor root could not be read. */
  final case class ResourceUnreadable(cause: Throwable) extends LicenseError:
    def message: String = s"resource could not be read: ${messageOf(cause)}"

  /** A trust-anchor file did not hold exactly one certificate. */
  final case class NotExactlyOneCertificate(count: Int) extends LicenseError:
    def message: String = s"must hold exactly one certificate, found $count"

  /** PEM content could not be parsed into a certificate. */
  final case class Unparsable(cause: Throwable) extends LicenseError:
    def message: String = s"certificate could not be parsed: ${messageOf(cause)}"

  /** The certificate's fingerprint did not match the pinned expectation. */
  final case class FingerprintMismatch(expected: String, actual: String) extends LicenseError:
    def message: String = s"fingerprint mismatch: expected $expected, actual $actual"

  /** An error of a license trust-anchor root, tagged with which root. */
  final case class OfRoot(role: String, cause: LicenseError) extends LicenseError:
    /**
     * Nesting can go to any depth: OfRoot("primary", FingerprintMismatch("a", "b")) reads "primary
     * license root: fingerprint mismatch: expected a, actual b".
     */
    def message: String = s"$role license root: ${cause.message}"
end LicenseError
