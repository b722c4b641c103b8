package unnamed

// A license level, with its slug and its rank
abstract class LicenseLevel(val slug: String, private[unnamed] val rank: Int)
