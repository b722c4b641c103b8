/*
 * Checks licence certificate handling with throwaway EC certificates built by Bouncy Castle. A
 * self-signed CA root is the only trust anchor. Leaves are signed by that root or by an unrelated
 * key, with chosen validity windows and CA flags. The tests check which error kind the chain
 * validator reports, that the loader rejects a malformed file, and that a server start with no
 * verifiable licence logs the expected warnings.
 */
package unnamed

import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.{BasicConstraints, Extension}
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import java.math.BigInteger
import java.nio.file.Files
import java.security.{KeyPair, KeyPairGenerator}
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.util.{Base64, Date}
import scala.jdk.CollectionConverters.*
import unnamed.ValidationError.CommonErrorKind

class LicenseTest:

  /**
   * Each call makes a fresh 256-bit EC key pair.
   */
  private def keys(): KeyPair =
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(256)
    generator.generateKeyPair()

  /**
   * The issuer name and the signing key are separate, so a certificate can name "test root" yet be
   * signed by another key. Validity defaults to one day on each side of now, and basic constraints
   * are marked critical with the given CA flag.
   */
  private def cert(subject: String, own: KeyPair, issuer: String, signer: KeyPair, ca: Boolean,
                   from: Instant = Instant.now().minus(1, DAYS), to: Instant = Instant.now().plus(1, DAYS)): X509Certificate =
    // nanoTime supplies the serial, so certificates made in one run get different serials.
    val builder = new JcaX509v3CertificateBuilder(new X500Name(s"CN=$issuer"), BigInteger.valueOf(System.nanoTime()),
      Date.from(from), Date.from(to), new X500Name(s"CN=$subject"), own.getPublic)
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
    new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate)))

  private def pem(certs: X509Certificate*): String =
    // The MIME encoder wraps the base64 text in lines, as PEM expects. Several certificates are
    // joined into one bundle.
    certs.map(c => "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder.encodeToString(c.getEncoded) + "\n-----END CERTIFICATE-----\n").mkString

  private val rootKeys = keys()
  private val root = cert("test root", rootKeys, "test root", rootKeys, ca = true)
  private val anchors = LicenseTrustAnchors(List(LicenseTrustAnchor(root, LicenseRootVerifier.fingerprintOf(root), "test")))

  private def kindOf(text: String): Any =
    // Yields the error kind when validation fails and null when it succeeds. Left(err) becomes
    // Left(kind), which swap turns into Right(kind) and toOption into Some(kind). A Right becomes
    // None, which orNull turns into null.
    LicenseChainValidator.validate(text, anchors, Instant.now(), Set.empty).left.map(_.kind).swap.toOption.orNull

  @Test def startRefusesEveryLicenceWithoutRoots(): Unit =
    val dir = TestServer.dataDir()
    Files.createDirectories(dir.resolve("license"))
    // The leaf is signed by the test root, but a started server trusts only the embedded chain.
    // The next line asserts that this chain fails to load, so the file is counted yet none can be
    // verified.
    Files.writeString(dir.resolve("license/a.crt"), pem(cert("licence", keys(), "test root", rootKeys, ca = false)))
    assertTrue(LicenseRootVerifier.loadEmbeddedChain().isLeft)
    // Server warnings are captured by attaching a list appender to the server object's logger.
    val logger = LoggerFactory.getLogger("unnamed.Server$").asInstanceOf[Logger]
    val appender = new ListAppender[ILoggingEvent]()
    appender.start()
    logger.addAppender(appender)
    val running = TestServer.start(TestServer.config(dir))
    try
      val warnings = appender.list.asScala.toList.filter(_.getLevel == Level.WARN).map(_.getFormattedMessage)
      assertTrue(warnings.contains(s"Licence folder ${dir.resolve("license")}: 1 certificate file(s), none verifiable"), warnings.toString)
      assertTrue(warnings.contains("No licence is in force"), warnings.toString)
    finally
      // The appender is detached so that later logging is not collected into this list.
      logger.detachAppender(appender)
      running.stop()

  @Test def loaderRejectsAnUntrustedFile(): Unit =
    val dir = TestServer.dataDir()
    Files.createDirectories(dir.resolve("license"))
    // The upper-case extension is still picked up, and the file is rejected as Malformed.
    Files.writeString(dir.resolve("license/B.CRT"), "hello")
    val result = LicenseLoader.loadLicenses(dir, anchors, Instant.now(), Set.empty)
    assertEquals(List(CommonErrorKind.Malformed), result.rejected.map(_.rejection.kind))

  @Test def validatorRefusesBrokenBundles(): Unit =
    // Whitespace alone gives NoCertificate. A leaf signed by an unknown key, though it names a
    // root, gives UntrustedRoot.
    assertEquals(CommonErrorKind.NoCertificate, kindOf("   "))
    val stranger = keys()
    assertEquals(CommonErrorKind.UntrustedRoot, kindOf(pem(cert("licence", keys(), "other root", stranger, ca = false))))

  @Test def validatorRefusesChainsOutsideTheirValidityOrSigningLicences(): Unit =
    // The window ended a day ago, so the kind is Expired. One that starts tomorrow gives
    // NotYetValid.
    val old = cert("licence", keys(), "test root", rootKeys, ca = false, to = Instant.now().minus(1, DAYS), from = Instant.now().minus(9, DAYS))
    assertEquals(CommonErrorKind.Expired, kindOf(pem(old)))
    val early = cert("licence", keys(), "test root", rootKeys, ca = false, from = Instant.now().plus(1, DAYS), to = Instant.now().plus(9, DAYS))
    assertEquals(CommonErrorKind.NotYetValid, kindOf(pem(early)))
    // A leaf marked as a CA is refused. A valid leaf without a licence level gives MissingLevel.
    assertEquals(CommonErrorKind.LicenseIsCa, kindOf(pem(cert("licence", keys(), "test root", rootKeys, ca = true))))
    assertEquals(CommonErrorKind.MissingLevel, kindOf(pem(cert("licence", keys(), "test root", rootKeys, ca = false))))
