/*
 * The types the licence validator and loader are made of: the validation error and its kinds
 * (the loader's Rejection is the same thing), the accepted licence, the level extension, the PEM
 * parser and the loader's result.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Base64

final case class ValidationError(kind: ValidationError.ErrorKind, detail: String):
  def message: String = detail

object ValidationError:
  trait ErrorKind
  enum CommonErrorKind extends ErrorKind:
    case NoCertificate, Malformed, NoUniqueLicenseCertificate, UntrustedRoot, UnexpectedCertificate, IssuerNotCa,
      LicenseIsCa, NotYetValid, Expired, MissingLevel, LevelNotCritical, InvalidLevel

object ErrorFactory:
  def create(kind: ValidationError.ErrorKind, detail: String): ValidationError = ValidationError(kind, detail)

type Rejection = ValidationError
val Rejection = ValidationError
val RejectionKind = ValidationError.CommonErrorKind

type LicensePolicy = LicenseTrustAnchors

final case class ValidLicense(level: LicenseLevel, certificate: X509Certificate, fingerprint: String)

object LicenseFactory:
  def create(level: LicenseLevel, certificate: X509Certificate, fingerprint: String): ValidLicense =
    ValidLicense(level, certificate, fingerprint)

/** The critical extension of a licence certificate that names its level. */
object LevelExtension:
  /** The licence issuer's object identifier for the level; it is not part of this repository, so
   *  this value stands in for it. */
  val oid: String = "1.3.6.1.4.1.99999.1.1"

  private val Utf8StringTag: Byte = 0x0c

  private final class NamedLevel(slug: String) extends LicenseLevel(slug, 0):
    override def toString: String = slug

  /** Exactly one DER UTF8String (short form length) holding a non-blank slug. */
  def parse(bytes: Array[Byte]): Option[LicenseLevel] =
    if bytes.length >= 2 && bytes(0) == Utf8StringTag && (bytes(1) & 0xff) < 0x80 && (bytes(1) & 0xff) == bytes.length - 2 then
      Some(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_8)).filterNot(_.isBlank).map(NamedLevel(_))
    else None

object PemParser:
  private val Block = "(?s)-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----".r

  /** Every certificate block of the text, in order; Nil when it holds none. */
  def parse(text: String): List[X509Certificate] =
    val factory = CertificateFactory.getInstance("X.509")
    Block.findAllMatchIn(text).map { m =>
      val der = Base64.getMimeDecoder.decode(m.group(1).trim)
      factory.generateCertificate(new ByteArrayInputStream(der)).asInstanceOf[X509Certificate]
    }.toList

final case class RejectedLicense(file: Path, rejection: Rejection)

object RejectionMapper:
  def map(file: Path, rejection: Rejection): RejectedLicense = RejectedLicense(file, rejection)

/** The level is that of the highest-ranked accepted licence. */
final case class LicenseLoadResult(accepted: List[ValidLicense], rejected: List[RejectedLicense]):
  def level: Option[LicenseLevel] = accepted.map(_.level).maxByOption(_.rank)

object LicenseResultFactory:
  def of(accepted: List[ValidLicense], rejected: List[RejectedLicense]): LicenseLoadResult =
    LicenseLoadResult(accepted, rejected)
