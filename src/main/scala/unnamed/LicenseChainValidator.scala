/*
 * Checks that a PEM bundle of X.509 certificates forms exactly one license chain ending at an
 * enabled trust anchor of the policy, and returns the license built from the chain's leaf.
 * validate is a for-comprehension over Either, so the first failing step's error is the result and
 * later steps never run. The anchors are first split into enabled and disabled ones. The bundle is
 * then parsed, deduplicated and stripped of copies of anchor roots, and its leaf candidates are
 * found. buildChain walks each candidate up to an anchor, and the chain found is checked for
 * leftover certificates, issuer capabilities, validity windows and the license's own constraints
 * before levelOf reads the level.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

import unnamed.IssuerChains.IssuerChain
import unnamed.ValidationError.{CommonErrorKind, ErrorKind}

/** Validation of a PEM bundle against a [[LicenseTrustAnchors]] policy, with the current time and the disabled root fingerprints passed
  * in explicitly.
  */
object LicenseChainValidator extends LazyLogging:

  /** Index of the `keyCertSign` bit in the key-usage array. */
  private val KeyCertSign = 5

  /** DER tag of ASN.1 `OCTET STRING`, the envelope of an X.509 extension value. */
  private val OctetStringTag: Byte = 0x04

  /** Validates `pem` against `policy` at time `now`, with `disabled` the root fingerprints to treat as disabled (compared lowercase);
    * returns the license carrying its level.
    */
  def validate(
      pem: String,
      policy: LicenseTrustAnchors,
      now: Instant,
      disabled: Set[String]
  ): Either[ValidationError, ValidLicense] =
    // The split depends only on the policy and the disabled set, so it is done once, before any
    // certificate is looked at.
    val (enabled, disabledAnchors) = partitionAnchors(policy, disabled)
    logger.debug("Trust anchors of this validation: enabled={}, disabled={}", describeAnchors(enabled), describeAnchors(disabledAnchors))
    for
      // A parse failure or an empty bundle ends the validation here, before any chain logic runs.
      certificates <- parsePem(pem)
      // identical copies of a certificate count once
      bundle    = certificates.distinctBy(LicenseRootVerifier.fingerprintOf)
      // A bundled copy of an anchor root is removed from the candidates. Otherwise the walk would
      // take that self-signed copy as an issuer, and the issuer checks would then apply to the
      // root.
      chainable = bundle.filterNot(isSetAside(policy.anchors.map(anchor => LicenseRootVerifier.fingerprintOf(anchor.root) -> anchor.role), _))
      // a leaf is a candidate that signs no other chainable certificate
      leaves = chainable.filter(leaf => !chainable.exists(other => (other ne leaf) && isSignedBy(leaf, other)))
      // With one leaf, its buildChain error is returned as is. With several leaves, their errors
      // are dropped. With no leaves, for example when every certificate was set aside, the result
      // is NoUniqueLicenseCertificate with "found 0 candidates".
      chain <- leaves match
        case List(leaf) => buildChain(leaf, chainable, enabled, disabledAnchors)
        case _          =>
          // of several candidates, the chain is taken only when exactly one of them reaches an enabled root
          leaves.map(buildChain(_, chainable, enabled, disabledAnchors)).collect { case Right(chain) => chain } match
            // Two leaves where only one reaches an enabled root give that chain; the other leaf is
            // then reported by the leftover check below.
            case List(chain) => Right(chain)
            case _           =>
              Left(
                ErrorFactory.create(
                  CommonErrorKind.NoUniqueLicenseCertificate,
                  s"found ${leaves.size} candidates for the license certificate, expected exactly one"
                )
              )
      _ <- {
        // Every chainable certificate must be the license or one of its issuers. The anchor root
        // is not listed because bundled copies of it were already removed.
        val unexpected = chainable.filterNot(chain.license :: chain.issuers contains _)
        Either.cond(unexpected.isEmpty, (), unexpectedCertificatesError(unexpected))
      }
      // An issuer passes when it is a CA and either has no key-usage extension or asserts
      // keyCertSign. Only the first unfit issuer is reported, and the root is not checked here.
      _ <- chain.issuers.filterNot(issuer => isCa(issuer) && (issuer.getKeyUsage == null || hasKeyCertSign(issuer))) match
        case Nil           => Right(())
        case unfit :: _    =>
          val reason = if !isCa(unfit) then "it is not a CA" else "its key usage does not assert keyCertSign"
          Left(ErrorFactory.create(CommonErrorKind.IssuerNotCa, s"issuer \"${subjectName(unfit)}\" cannot sign certificates: $reason"))
      // An issuer that carries the level extension, critical or not, is a license being used to
      // sign another certificate.
      _ <- chain.issuers.find(hasLevelExtension) match
        case None         => Right(())
        case Some(issuer) =>
          val reason = "a license is the final certificate of its chain"
          Left(
            ErrorFactory.create(
              CommonErrorKind.LicenseIsCa,
              s"license certificate \"${subjectName(issuer)}\" issues another certificate: $reason"
            )
          )
      // Certificates are checked in the order root, license, then issuers bottom-up, and notBefore
      // is tested before notAfter. isBefore and isAfter are strict, so a `now` equal to either
      // bound still counts as valid.
      _ <- (("root", chain.root) :: ("license", chain.license) :: chain.issuers.map("issuer" -> _))
        .collectFirst {
          case (role, certificate) if now.isBefore(certificate.getNotBefore.toInstant) =>
            validityError(CommonErrorKind.NotYetValid, role, certificate, now)
          case (role, certificate) if now.isAfter(certificate.getNotAfter.toInstant) =>
            validityError(CommonErrorKind.Expired, role, certificate, now)
        }
        .toLeft(())
      license = chain.license
      // The license is refused if it is a CA or if it asserts keyCertSign; either one alone is
      // enough.
      _ <- Either.cond(!isCa(license) && !hasKeyCertSign(license), (), licenseCanSignError(license))
      // The level is read last, so every structural error is reported before a level problem.
      level <- levelOf(license)
    yield level

  /** validate, with the outcome logged. */
  def validateAndLog(pem: String, policy: LicenseTrustAnchors, now: Instant, disabled: Set[String]): Either[Rejection, ValidLicense] =
    val result = validate(pem, policy, now, disabled)
    result.left.foreach(error => logger.debug("License validation failed: {} ({})", error.kind: Any, error.detail: Any))
    result

  /** Walks the chain from `leaf` up to a trust anchor: at each step the certificate must be issued by exactly one other chainable
    * certificate, and when none issues it the walk stops at an enabled anchor (Right) or a disabled one (Left, logged with its reason).
    * Several certificates issuing the same one make the bundle malformed.
    */
  private def buildChain(
      leaf: X509Certificate,
      chainable: List[X509Certificate],
      enabled: List[LicenseTrustAnchor],
      disabled: List[LicenseTrustAnchor]
  ): Either[ValidationError, IssuerChain] =
    // Each step removes the issuer it used from `rest`, so the walk takes at most as many steps as
    // there are chainable certificates, even when the certificates form a cycle.
    @tailrec def walk(issuers: List[X509Certificate], rest: List[X509Certificate], current: X509Certificate): Either[ValidationError, IssuerChain] =
      // Only certificates not yet used can issue `current`.
      rest.filter(isSignedBy(_, current)) match
        case Nil =>
          // an enabled anchor is looked for first, then a disabled one
          enabled.find(anchor => isSignedBy(anchor.root, current)) match
            case Some(anchor) =>
              // The root is the anchor's own certificate, never a bundled one, since bundled
              // copies of roots were set aside.
              Right(IssuerChain(license = leaf, issuers = issuers, root = anchor.root))
            case None =>
              disabled.find(anchor => isSignedBy(anchor.root, current)) match
                case Some(anchor) =>
                  val rejection = ErrorFactory.create(
                    CommonErrorKind.UntrustedRoot,
                    s"certificate \"${subjectName(current)}\" is issued by the ${anchor.role} license root, which this build does not trust"
                  )
                  // The refusal is logged here because, when several leaves are tried, validate
                  // drops this error.
                  logger.debug("License chain refused, it reaches the {} license root: {}", anchor.role: Any, rejection.detail: Any)
                  Left(rejection)
                case None =>
                  // `current` is issued by no remaining bundle certificate and by no anchor root,
                  // enabled or disabled.
                  Left(
                    ErrorFactory.create(
                      CommonErrorKind.UntrustedRoot,
                      s"certificate \"${subjectName(current)}\" is issued by neither a certificate of the file nor the license root"
                    )
                  )
        // Issuers are appended, so the list runs from the license's direct issuer up to the
        // certificate just below the root.
        case List(next) => walk(issuers :+ next, rest.filterNot(_ eq next), next)
        // Two remaining certificates issuing the same one would give two possible chains, so the
        // bundle is refused rather than one chain being picked.
        case several    =>
          Left(ErrorFactory.create(CommonErrorKind.Malformed, s"${several.size} certificates of the file issue \"${subjectName(current)}\""))
    walk(issuers = Nil, rest = chainable.filterNot(_ eq leaf), current = leaf)

  /** Reads the `level` extension of the license: it must be critical and hold exactly one DER UTF8String naming a level. */
  private def levelOf(certificate: X509Certificate): Either[ValidationError, ValidLicense] =
    (if isOidPresent(certificate.getCriticalExtensionOIDs, LevelExtension.oid) then
       val value = certificate.getExtensionValue(LevelExtension.oid)
       // X509Certificate.getExtensionValue hands the extnValue OCTET STRING's contents, the DER envelope is taken off here
       (if value != null && value.length >= 2 then
          val length = value(1) & 0xff
          if value(0) == OctetStringTag && length < 0x80 && length == value.length - 2 then Some(value.drop(2))
          else None
        else None) flatMap LevelExtension.parse match
         case Some(level) => Right(level)
         case None        =>
           Left(ErrorFactory.create(CommonErrorKind.InvalidLevel, s"level extension of \"${subjectName(certificate)}\" is not exactly one DER UTF8String naming a level"))
     else if isOidPresent(certificate.getNonCriticalExtensionOIDs, LevelExtension.oid) then
       Left(ErrorFactory.create(CommonErrorKind.LevelNotCritical, s"level extension of \"${subjectName(certificate)}\" is not critical"))
     else Left(ErrorFactory.create(CommonErrorKind.MissingLevel, s"license certificate \"${subjectName(certificate)}\" carries no level")))
      .map(LicenseFactory.create(_, certificate, LicenseRootVerifier.fingerprintOf(certificate)))

  /** Splits the policy's anchors into the enabled and disabled ones of this validation: an anchor whose root fingerprint is in the disabled
    * set is disabled.
    */
  private def partitionAnchors(policy: LicenseTrustAnchors, disabled: Set[String]): (List[LicenseTrustAnchor], List[LicenseTrustAnchor]) =
    // Locale.ROOT keeps the lowercasing independent of the default locale. The lowercased set is
    // then matched against fingerprintOf's output.
    val operator = disabled.map(_.toLowerCase(Locale.ROOT))
    // partition puts matching anchors first, so its result is swapped into the (enabled, disabled)
    // order that validate expects.
    val (newlyDisabled, enabled) = policy.anchors.partition(anchor => operator.contains(LicenseRootVerifier.fingerprintOf(anchor.root)))
    (enabled, newlyDisabled)

  /** The roles of `anchors`, for the log. */
  private def describeAnchors(anchors: List[LicenseTrustAnchor]): String = anchors.map(_.role).mkString("[", ", ", "]")

  /** Decodes the PEM bundle, a text that yields no certificate is `Malformed` when something was given and `NoCertificate` when it is
    * blank.
    */
  private def parsePem(pem: String): Either[ValidationError, List[X509Certificate]] =
    // Any exception from the parser is turned into Malformed, carrying its message.
    Try(PemParser.parse(pem)) match
      case Failure(cause) => Left(ErrorFactory.create(CommonErrorKind.Malformed, s"PEM text could not be parsed: ${messageOf(cause)}"))
      // An empty result is NoCertificate when the text is blank, for example "   ", and Malformed
      // otherwise, for example "hello".
      case Success(Nil)   =>
        if pem.isBlank then Left(ErrorFactory.create(CommonErrorKind.NoCertificate, "the text is blank"))
        else Left(ErrorFactory.create(CommonErrorKind.Malformed, "the text holds no PEM certificate"))
      case Success(certificates) => Right(certificates)

  /** Whether `oid` is present in a critical or non-critical OID set (a null set is the JDK's no-extensions answer). */
  private def isOidPresent(oids: java.util.Set[String], oid: String): Boolean = oids != null && oids.contains(oid)

  /** Whether a certificate is a CA: its basic constraints give a path length of zero or more. */
  private def isCa(certificate: X509Certificate): Boolean = certificate.getBasicConstraints >= 0

  /** Whether the certificate's key usage asserts key-cert-sign. */
  private def hasKeyCertSign(certificate: X509Certificate): Boolean =
    val keyUsage = certificate.getKeyUsage
    // Index 5 needs an array of at least six entries. A shorter array, or no key-usage extension
    // at all, counts as not asserting the bit.
    keyUsage != null && keyUsage.length > KeyCertSign && keyUsage(KeyCertSign)

  /** Whether a certificate carries the level extension, critically or not. */
  private def hasLevelExtension(certificate: X509Certificate): Boolean =
    // Presence in either set counts, so a non-critical level extension also marks the certificate.
    isOidPresent(certificate.getCriticalExtensionOIDs, LevelExtension.oid) || isOidPresent(certificate.getNonCriticalExtensionOIDs, LevelExtension.oid)

  /** Whether `certificate` is signed by `issuer`: the subject name of `issuer` is the issuer name of `certificate`, and the signature of
    * `certificate` verifies with the public key of `issuer`.
    */
  private def isSignedBy(issuer: X509Certificate, certificate: X509Certificate): Boolean =
    // The name comparison short-circuits before the signature check. Any exception thrown by
    // verify, such as a key mismatch, makes the result false instead of propagating.
    issuer.getSubjectX500Principal == certificate.getIssuerX500Principal &&
      Try(certificate.verify(issuer.getPublicKey)).isSuccess

  /** Whether `certificate` is an identical copy of one of the policy's license roots, which are set aside from the chain.
    */
  private def isSetAside(anchorRoots: List[(String, String)], certificate: X509Certificate): Boolean =
    val fingerprint = LicenseRootVerifier.fingerprintOf(certificate)
    // The first anchor with the same fingerprint supplies the role shown in the log line.
    anchorRoots.collectFirst { case (rootFingerprint, role) if rootFingerprint == fingerprint => role } match
      case Some(role) =>
        logger.debug("Certificate set aside as an identical copy of the {} license root: subject={}", role: Any, subjectName(certificate): Any)
        true
      case None => false

  /** A validity-window error for `certificate`. */
  private def validityError(kind: ErrorKind, role: String, certificate: X509Certificate, now: Instant): ValidationError =
    // The detail gives the role, the subject, both bounds of the validity window and the `now`
    // that falls outside it.
    ErrorFactory.create(
      kind,
      s"$role certificate \"${subjectName(certificate)}\" is valid from ${certificate.getNotBefore.toInstant} to ${certificate.getNotAfter.toInstant}, not at $now"
    )

  /** The subject name of a certificate, for error details. */
  private def subjectName(certificate: X509Certificate): String = certificate.getSubjectX500Principal.getName

  /** A throwable's message, or its string form when it carries none. */
  private def messageOf(throwable: Throwable): String =
    // Option turns a null message into the throwable's string form.
    Option(throwable.getMessage).getOrElse(throwable.toString)

  /** An error for certificates of the bundle that lie outside the chain found.
    */
  private def unexpectedCertificatesError(certificates: List[X509Certificate]): ValidationError =
    // Every leftover subject is listed, each in quotes and separated by commas.
    ErrorFactory
      .create(
        CommonErrorKind.UnexpectedCertificate,
        s"certificates outside the license chain: ${certificates.map(certificate => s"\"${subjectName(certificate)}\"").mkString(", ")}"
      )

  /** An error for a license certificate that can sign another certificate.
    */
  private def licenseCanSignError(certificate: X509Certificate): ValidationError =
    // This error covers both failing conditions of the license check, CA and keyCertSign alike.
    ErrorFactory.create(CommonErrorKind.LicenseIsCa, s"license certificate \"${subjectName(certificate)}\" can sign certificates")
