package unnamed

import java.security.cert.X509Certificate

/**
 * One trust root for license verification, paired with the fingerprint it is pinned to.
 *
 * `role` is a human-readable label of the root used in diagnostics. The root certificate
 * is the trust anchor itself.
 */
final case class LicenseTrustAnchor(
  root: X509Certificate,
  expectedFingerprint: String,
  role: String
)
