/*
 * Reads two PEM certificate resources from the classpath, parses each into exactly one X.509
 * certificate, and accepts it only if the SHA-256 of its DER encoding matches a pinned hex value.
 * loadEmbeddedChain checks the production root first and then the development root, stops at the
 * first Left, and returns both anchors in that order. Any failure from reading, parsing or pin
 * comparison is logged at debug level and wrapped with the role it happened for.
 */
package unnamed

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.HexFormat

import scala.util.{ Failure, Success, Try }

import java.security.cert.X509Certificate

import com.typesafe.scalalogging.LazyLogging

import hefty.core.BuildInfo

/** Verifies the license root certificates shipped as classpath resources
  * against SHA-256 fingerprints pinned in this object.
  */
object LicenseRootVerifier extends LazyLogging {

  /**
   * Role labels stored on each anchor and used to tag wrapped errors.
   */
  private val ProductionRole  = "production"
  private val DevelopmentRole = "development"
  private val DefaultRole     = "injected"

  private val ResourcePath:                String = "license/license-root.pem"
  private val DevelopmentRootResourcePath: String =
    "license/license-root-development.pem"

  /** SHA-256 pin of the production root certificate resource. */
  private val embeddedFingerprint: String =
    "090427f6b075eda309dd8581b95f5b06c288eccc0fd2505c4301dbcb51a342a1"

  /** SHA-256 pin of the development root certificate resource. */
  private val developmentRootFingerprint: String =
    "d05e045d99e642311e0857a5b1b8711c59c5e02fab159e6c3e04fb7e8b8be624"

  /** SHA-256 fingerprints of disabled roots, taken from
    * [[BuildInfo.licenseDisabledRoots]].
    */
  val disabledRootFingerprints: Set[String] =
    // Converting to a Set drops duplicate entries; membership is an exact string match, so letter
    // case matters here, unlike in checkRoot.
    BuildInfo.licenseDisabledRoots.toSet

  /** Compute the SHA-256 fingerprint of the certificate's DER encoding
    * as lower-case hex without separators.
    */
  def fingerprintOf(cert: X509Certificate): String = {
    // getEncoded yields the DER bytes, so the same certificate gives the same digest however its
    // PEM text is wrapped; the 32 digest bytes become 64 hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded)
    HexFormat.of().formatHex(digest)
  }

  /** Check that the anchor's root hashes to its expected fingerprint
    * (compared case-insensitively). Returns the root certificate on
    * success; returns Left otherwise.
    */
  def checkRoot(anchor: LicenseTrustAnchor): Either[LicenseError, X509Certificate] = {
    val actual = fingerprintOf(anchor.root)
    // equalsIgnoreCase lets an upper-case pin match the lower-case output of fingerprintOf.
    if (actual.equalsIgnoreCase(anchor.expectedFingerprint)) Right(anchor.root)
    else
      Left(
        LicenseError.FingerprintMismatch(
          expected = anchor.expectedFingerprint,
          actual   = actual
        )
      )
  }

  /** Loads and verifies the production root and the development root;
    * fails if either of them fails verification.
    */
  def loadEmbeddedChain(): Either[LicenseError, LicenseTrustAnchors] =
    for {
      // Either short-circuits: if the production root fails, the development resource is never
      // read, and the error carries the production role.
      prod <- verifyEmbeddedRoot(ResourcePath, embeddedFingerprint, ProductionRole)
      dev  <- verifyEmbeddedRoot(
                DevelopmentRootResourcePath,
                developmentRootFingerprint,
                DevelopmentRole
              )
    } yield LicenseTrustAnchors(List(prod, dev))

  /** Verify a single embedded root cert (resource → single certificate →
    * fingerprint pin). Any failure is wrapped with the role it occurred for.
    */
  private def verifyEmbeddedRoot(
      resourcePath: String,
      fingerprint:  String,
      role:         String
  ): Either[LicenseError, LicenseTrustAnchor] = {
    val verified: Either[LicenseError, LicenseTrustAnchor] = for {
      // 1. Read the PEM text from the classpath resource.
      certPem <- readResource(resourcePath)
      // 2. Parse it; exactly one certificate is expected.
      rootCert <- Try(PemParser.parse(certPem)) match {
                    // An exception thrown by PemParser becomes Unparsable instead of propagating
                    // to the caller.
                    case Failure(e)     => Left(LicenseError.Unparsable(e))
                    case Success(List(c)) => Right(c)
                    // Covers both an empty result (size 0) and a bundle of two or more
                    // certificates.
                    case Success(other) => Left(LicenseError.NotExactlyOneCertificate(other.size))
                  }
      // 3. Compare its SHA-256 against the pinned fingerprint.
      anchor = LicenseTrustAnchor(rootCert, fingerprint, role)
      // The returned certificate is discarded; only a Left matters, because it stops the chain.
      _ <- checkRoot(anchor)
    } yield anchor

    verified match {
      case Right(anchor) =>
        logger.debug(
          "Embedded license root passed the integrity gate: role={}, sha256={}",
          role: Any,
          fingerprint: Any
        )
        Right(anchor)
      case Left(err) =>
        logger.debug(
          "Embedded license root failed the integrity gate: role={}, sha256={}, reason={}",
          role: Any,
          fingerprint: Any,
          err.message: Any
        )
        // Wraps the inner error with the role so the caller knows which root failed; the debug
        // logs record the pinned value, not the computed one.
        Left(LicenseError.OfRoot(role, err))
    }
  }

  private def readResource(path: String): Either[LicenseError, String] = {
    // The class loader resolves the path from the classpath root, so it has no leading slash; a
    // missing resource gives null rather than an exception.
    val stream = getClass.getClassLoader.getResourceAsStream(path)
    if (stream == null) Left(LicenseError.ResourceMissing(path))
    else
      Try {
        // The finally block closes the stream even when reading throws, and the outer Try turns
        // that exception into ResourceUnreadable.
        try {
          val bytes = stream.readAllBytes()
          new String(bytes, StandardCharsets.UTF_8)
        } finally stream.close()
      } match {
        case Success(text) => Right(text)
        case Failure(e)    => Left(LicenseError.ResourceUnreadable(e))
      }
  }
}
