/*
 * Build facts: the version (the pom's) and the SHA-256 fingerprints of licence roots this build
 * does not trust.
 */
package hefty.core

object BuildInfo:
  val version: String = "0.1.0"
  val licenseDisabledRoots: Seq[String] = Nil
