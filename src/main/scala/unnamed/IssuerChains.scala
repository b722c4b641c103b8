package unnamed

import java.security.cert._

/** The types describing a chain of trust.
  */
object IssuerChains {

    /** The chain of trust of a license certificate: its issuing certificates and its root.
      */
    final case class IssuerChain(
        license: X509Certificate,
        issuers: List[X509Certificate],
        root: X509Certificate
    )
}
