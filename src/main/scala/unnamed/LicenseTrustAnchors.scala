/*
 * Holds the pinned roots, rejecting an empty list at construction with IllegalArgumentException.
 */
package unnamed

/**
 * One or more pinned trust roots for license verification.
 */
final case class LicenseTrustAnchors(anchors: List[LicenseTrustAnchor]):
  require(anchors.nonEmpty, "LicenseTrustAnchors must hold at least one license trust anchor")
